// Stand-in for JourneyMap's addon button area of the fullscreen map's toolbar.
package journeymap.client.ui.fullscreen;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;
import net.minecraft.resources.Identifier;

public class Toolbar implements ThemeButtonDisplay {
    private final List<ThemeButton> buttons = new ArrayList<>();

    @Override
    public IThemeButton addThemeToggleButton(String labelOn, String labelOff, Identifier icon, boolean toggled, IThemeButton.Action action) {
        ThemeButton button = new ThemeButton(labelOn, labelOff, icon, true, toggled, action);
        buttons.add(button);
        return button;
    }

    @Override
    public IThemeButton addThemeButton(String label, Identifier icon, IThemeButton.Action action) {
        ThemeButton button = new ThemeButton(label, label, icon, false, false, action);
        buttons.add(button);
        return button;
    }

    public List<ThemeButton> buttons() {
        return buttons;
    }
}
