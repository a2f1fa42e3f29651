// Stand-in for JourneyMap's fullscreen map event registry.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.AddonButtonDisplayEvent;
import journeymap.api.v2.client.event.FullscreenMapEvent;
import journeymap.api.v2.client.event.FullscreenPopupMenuEvent;
import journeymap.api.v2.client.event.FullscreenRenderEvent;

public final class FullscreenEventRegistry {
    public static final Event<FullscreenPopupMenuEvent> FULLSCREEN_POPUP_MENU_EVENT = new Event<>();
    public static final Event<FullscreenMapEvent.ClickEvent> FULLSCREEN_MAP_CLICK_EVENT = new Event<>();
    public static final Event<FullscreenMapEvent.MouseMoveEvent> FULLSCREEN_MAP_MOVE_EVENT = new Event<>();
    public static final Event<AddonButtonDisplayEvent> ADDON_BUTTON_DISPLAY_EVENT = new Event<>();
    public static final Event<FullscreenRenderEvent> FULLSCREEN_RENDER_EVENT = new Event<>();

    private FullscreenEventRegistry() {
    }
}
