// Stand-in for JourneyMap's toolbar button handle.
package journeymap.api.v2.client.fullscreen;

public interface IThemeButton {
    /** A toolbar button's action. */
    interface Action {
        void doAction(IThemeButton button);
    }

    void setToggled(boolean toggled);

    void setEnabled(boolean enabled);

    void setTooltip(String... lines);

    void setLabels(String on, String off);
}
