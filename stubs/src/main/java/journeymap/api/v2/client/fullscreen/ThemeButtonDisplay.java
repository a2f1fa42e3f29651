// Stand-in for JourneyMap's toolbar into which addons add their buttons.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.resources.Identifier;

public interface ThemeButtonDisplay {
    IThemeButton addThemeToggleButton(String labelOn, String labelOff, Identifier icon, boolean toggled, IThemeButton.Action action);

    IThemeButton addThemeButton(String label, Identifier icon, IThemeButton.Action action);
}
