// Stand-in for JourneyMap's addon popup menu on the fullscreen map.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.core.BlockPos;

public interface ModPopupMenu {
    /** A menu item's action, given the block the menu was opened on. */
    interface Action {
        void doAction(BlockPos pos);
    }

    ModPopupMenu addMenuItem(String label, Action action);
}
