// Stand-in for JourneyMap's block info under the map cursor.
package journeymap.api.v2.client.fullscreen;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public interface IBlockInfo {
    BlockState getBlockState();

    Biome getBiome();
}
