// Stand-in for JourneyMap's fullscreen popup (right-click) menu event.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import journeymap.api.v2.client.fullscreen.ModPopupMenu;

public class FullscreenPopupMenuEvent {
    private final ModPopupMenu popupMenu;
    private final IFullscreen fullscreen;

    public FullscreenPopupMenuEvent(ModPopupMenu popupMenu, IFullscreen fullscreen) {
        this.popupMenu = popupMenu;
        this.fullscreen = fullscreen;
    }

    public ModPopupMenu getPopupMenu() {
        return popupMenu;
    }

    public IFullscreen getFullscreen() {
        return fullscreen;
    }
}
