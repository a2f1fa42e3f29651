// Stand-in for JourneyMap's right-click popup menu on the fullscreen map.
package journeymap.client.ui.fullscreen;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.fullscreen.ModPopupMenu;
import net.minecraft.core.BlockPos;

public class PopupMenu implements ModPopupMenu {
    /** One menu line. */
    public record Item(String label, Action action) {
    }

    private final BlockPos pos;
    private final List<Item> items = new ArrayList<>();

    public PopupMenu(BlockPos pos) {
        this.pos = pos;
    }

    @Override
    public ModPopupMenu addMenuItem(String label, Action action) {
        items.add(new Item(label, action));
        return this;
    }

    public BlockPos pos() {
        return pos;
    }

    public List<Item> items() {
        return items;
    }
}
