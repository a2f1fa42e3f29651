// Stand-in for JourneyMap's option category slot: a category heading and its option rows.
package journeymap.client.ui.option;

import java.util.ArrayList;
import java.util.List;

import journeymap.common.properties.catagory.Category;

public class CategorySlot {
    private Category category;
    private final List<SlotMetadata> children = new ArrayList<>();

    public CategorySlot(Category category, List<SlotMetadata> children) {
        this.category = category;
        this.children.addAll(children);
    }

    public Category getCategory() {
        return category;
    }

    public List<SlotMetadata> getAllChildMetadata() {
        return children;
    }

    /** Lays the rows out in columns of the given width inside a list that wide. */
    public List<SlotMetadata> getChildSlots(int listWidth, int columnWidth) {
        for (SlotMetadata child : children) {
            child.getButton().setWidth(columnWidth);
        }
        return children;
    }
}
