// Stand-in for JourneyMap's scrolling list of option category slots.
package journeymap.client.ui.option;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a fixed width and a copied list of root slots.
 */
public class OptionsScrollListPane<T> {
    private List<T> rootSlots = new ArrayList<>();
    private final int width;

    public OptionsScrollListPane(int width) {
        this.width = width;
    }

    public List<T> getRootSlots() {
        return rootSlots;
    }

    public void setSlots(List<T> slots) {
        this.rootSlots = new ArrayList<>(slots);
    }

    public int getWidth() {
        return width;
    }
}
