// Stand-in for JourneyMap's toolbar button on the fullscreen map (plain or toggle).
package journeymap.client.ui.fullscreen;

import journeymap.api.v2.client.fullscreen.IThemeButton;
import journeymap.client.ui.component.buttons.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class ThemeButton extends Button implements IThemeButton {
    private final Identifier icon;
    private final boolean toggle;
    private String labelOn;
    private String labelOff;
    private boolean toggled;

    public ThemeButton(String labelOn, String labelOff, Identifier icon, boolean toggle, boolean toggled, IThemeButton.Action action) {
        // This button shows its label text only and keeps the icon without drawing it, unlike
        // JourneyMap, whose toolbar buttons draw their icon.
        super(20, 20, labelOn, button -> action.doAction((IThemeButton) button));
        this.icon = icon;
        this.toggle = toggle;
        this.labelOn = labelOn;
        this.labelOff = labelOff;
        setToggled(toggled);
    }

    public Identifier getIcon() {
        return icon;
    }

    public boolean isToggle() {
        return toggle;
    }

    public boolean isToggled() {
        return toggled;
    }

    @Override
    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        setMessage(Component.literal(toggled || !toggle ? labelOn : labelOff));
    }

    @Override
    public void setLabels(String on, String off) {
        labelOn = on;
        labelOff = off;
        setToggled(toggled);
    }
}
