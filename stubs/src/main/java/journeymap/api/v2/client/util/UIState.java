// Stand-in for JourneyMap's UIState: what a map UI shows right now.
package journeymap.api.v2.client.util;

import journeymap.api.v2.common.Context;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class UIState {
    public final Context.UI ui;
    public final boolean active;
    public final ResourceKey<Level> dimension;
    public final Context.MapType mapType;
    public final Integer chunkY;
    public final BlockPos mapCenter;
    public final AABB blockBounds;
    /** Screen pixels per block. */
    public final double blockSize;

    public UIState(Context.UI ui, boolean active, ResourceKey<Level> dimension, Context.MapType mapType,
                   Integer chunkY, BlockPos mapCenter, AABB blockBounds, double blockSize) {
        this.ui = ui;
        this.active = active;
        this.dimension = dimension;
        this.mapType = mapType;
        this.chunkY = chunkY;
        this.mapCenter = mapCenter;
        this.blockBounds = blockBounds;
        this.blockSize = blockSize;
    }
}
