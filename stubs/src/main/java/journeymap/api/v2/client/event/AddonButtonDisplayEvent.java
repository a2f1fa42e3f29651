// Stand-in for JourneyMap's event that lets addons add toolbar buttons to the fullscreen map.
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.ThemeButtonDisplay;

public class AddonButtonDisplayEvent {
    private final ThemeButtonDisplay display;

    public AddonButtonDisplayEvent(ThemeButtonDisplay display) {
        this.display = display;
    }

    public ThemeButtonDisplay getThemeButtonDisplay() {
        return display;
    }
}
