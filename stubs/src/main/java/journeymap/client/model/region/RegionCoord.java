// Stand-in for JourneyMap's region coordinate: a 512x512-block region of a world's dimension.
package journeymap.client.model.region;

import java.io.File;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RegionCoord {
    public final File worldDir;
    public final int regionX;
    public final int regionZ;
    public final ResourceKey<Level> dimension;

    public RegionCoord(File worldDir, int regionX, int regionZ, ResourceKey<Level> dimension) {
        this.worldDir = worldDir;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.dimension = dimension;
    }

    public static RegionCoord fromChunkPos(File worldDir, int chunkX, int chunkZ, ResourceKey<Level> dimension) {
        return new RegionCoord(worldDir, chunkX >> 5, chunkZ >> 5, dimension);
    }

    /** The dimension's folder under the world folder: "overworld", or "mod~realm". */
    public String dimensionFolder() {
        String id = dimension.identifier().toString();
        return id.startsWith("minecraft:") ? id.substring(10) : id.replace(':', '~');
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegionCoord coord && regionX == coord.regionX && regionZ == coord.regionZ
                && Objects.equals(worldDir, coord.worldDir) && Objects.equals(dimension, coord.dimension);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldDir, regionX, regionZ, dimension);
    }

    @Override
    public String toString() {
        return "RegionCoord(" + regionX + "," + regionZ + " " + dimension.identifier() + ")";
    }
}
