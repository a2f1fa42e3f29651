// Stand-in for JourneyMap's internal map type (kind, vertical slice, dimension).
package journeymap.client.model.map;

import java.util.Objects;

import journeymap.api.v2.common.Context;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MapType {
    public final Context.MapType name;
    public final Integer vSlice;
    public final ResourceKey<Level> dimension;

    public MapType(Context.MapType name, Integer vSlice, ResourceKey<Level> dimension) {
        this.name = name;
        // Only the underground map has a slice.
        this.vSlice = name == Context.MapType.Underground ? vSlice : null;
        this.dimension = dimension;
    }

    public static MapType fromApiContextMapType(Context.MapType type, Integer vSlice, ResourceKey<Level> dimension) {
        return new MapType(type == null ? Context.MapType.Day : type, vSlice, dimension);
    }

    public String toCacheKey() {
        return name + ":" + vSlice + ":" + (dimension == null ? "" : dimension.identifier());
    }

    /** The folder name of this map type's region images ("day", "biome", ...). */
    public String folder() {
        return name.name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MapType type && name == type.name && Objects.equals(vSlice, type.vSlice)
                && Objects.equals(dimension, type.dimension);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, vSlice, dimension);
    }

    @Override
    public String toString() {
        return toCacheKey();
    }
}
