// Stand-in for JourneyMap's per-frame fullscreen render event.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.IFullscreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class FullscreenRenderEvent {
    private final IFullscreen fullscreen;
    private final GuiGraphicsExtractor graphics;

    public FullscreenRenderEvent(IFullscreen fullscreen, GuiGraphicsExtractor graphics) {
        this.fullscreen = fullscreen;
        this.graphics = graphics;
    }

    public IFullscreen getFullscreen() {
        return fullscreen;
    }

    public GuiGraphicsExtractor getGraphics() {
        return graphics;
    }
}
