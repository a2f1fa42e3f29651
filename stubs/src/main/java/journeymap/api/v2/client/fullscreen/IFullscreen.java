// Stand-in for JourneyMap's handle on the fullscreen map.
package journeymap.api.v2.client.fullscreen;

import journeymap.api.v2.client.util.UIState;
import net.minecraft.client.gui.screens.Screen;

public interface IFullscreen {
    Screen getScreen();

    UIState getUiState();

    void centerOn(double x, double z);

    double getCenterBlockX(boolean exact);

    double getCenterBlockZ(boolean exact);
}
