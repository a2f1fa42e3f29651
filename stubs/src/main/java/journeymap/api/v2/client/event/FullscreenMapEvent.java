// Stand-in for JourneyMap's fullscreen map events (clicks, cursor moves).
package journeymap.api.v2.client.event;

import journeymap.api.v2.client.fullscreen.IBlockInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class FullscreenMapEvent {
    public enum Stage { PRE, POST }

    private final BlockPos location;
    private final ResourceKey<Level> level;

    protected FullscreenMapEvent(BlockPos location, ResourceKey<Level> level) {
        this.location = location;
        this.level = level;
    }

    public BlockPos getLocation() {
        return location;
    }

    public ResourceKey<Level> getLevel() {
        return level;
    }

    /** A mouse click on the map; a PRE event can be cancelled to skip the map's own handling. */
    public static class ClickEvent extends FullscreenMapEvent {
        private final Stage stage;
        private final int button;
        private boolean cancelled;

        public ClickEvent(Stage stage, BlockPos location, ResourceKey<Level> level, int button) {
            super(location, level);
            this.stage = stage;
            this.button = button;
        }

        public Stage getStage() {
            return stage;
        }

        public int getButton() {
            return button;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** The cursor moved over a block of the map. */
    public static class MouseMoveEvent extends FullscreenMapEvent {
        private final IBlockInfo info;

        public MouseMoveEvent(BlockPos location, ResourceKey<Level> level, IBlockInfo info) {
            super(location, level);
            this.info = info;
        }

        public IBlockInfo getInfo() {
            return info;
        }
    }
}
