// Stand-in for JourneyMap's biome metadata: the colours the map paints a biome with.
package journeymap.client.model.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public class BiomeMD {
    private static final Map<ResourceKey<Biome>, BiomeMD> CACHE = new HashMap<>();

    private final Biome biome;

    private BiomeMD(Biome biome) {
        this.biome = biome;
    }

    /** The cached metadata of a biome of the client level, or null when the level lacks it. */
    public static synchronized BiomeMD get(ResourceKey<Biome> key) {
        BiomeMD cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        Biome biome = level.registryAccess().lookupOrThrow(Registries.BIOME).get(key)
                .map(holder -> holder.value()).orElse(null);
        if (biome == null) {
            return null;
        }
        BiomeMD made = new BiomeMD(biome);
        CACHE.put(key, made);
        return made;
    }

    public int getGrassColor() {
        return biome.getGrassColor(0.0, 0.0) & 0xFFFFFF;
    }

    /** The grass colour at a chunk (JourneyMap varies it by position). */
    public int getGrassColor(int chunkX, int chunkZ) {
        return biome.getGrassColor(chunkX * 16.0, chunkZ * 16.0) & 0xFFFFFF;
    }

    public int getFoliageColor() {
        return biome.getFoliageColor() & 0xFFFFFF;
    }

    public int getWaterColor() {
        return biome.getWaterColor() & 0xFFFFFF;
    }

    /** The stand-in's biomes carry no fog colour of their own, so the foliage colour stands in. */
    public int getFogColor() {
        return biome.getFoliageColor() & 0xFFFFFF;
    }
}
