/*
 * Caches a color source for each biome id in the current dimension and counts a revision that
 * moves whenever any of them changes, so callers can compare revisions to decide when to redraw.
 * refresh re-resolves every given id, compares each Color's signature with the stored one, and
 * bumps the revision on a dimension change or any differing signature. resolve uses JourneyMap
 * biome metadata when the client level's registry knows the id, and a BiomePalette color
 * otherwise.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.client.render.ReferenceBiomeColors;
import de.quavarix.jmqol.map.BiomePalette;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import journeymap.client.model.block.BiomeMD;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;

public final class NativeBiomeTheme {
    /**
     * kind 1 reads the water color, 2 the fog color, and anything else the grass color at chunk
     * coordinates; floorDiv maps x = -1 to chunk -1, not 0, and alpha is forced opaque.
     */
    public record Color(BiomeMD metadata, int kind, int fallback) {
        public int at(int x, int z) {
            if (metadata == null) return fallback;
            int rgb = switch (kind) {
                case 1 -> metadata.getWaterColor();
                case 2 -> metadata.getFogColor();
                default -> metadata.getGrassColor(
                    Math.floorDiv(x, 16),
                    Math.floorDiv(z, 16)
                );
            };
            return 0xFF000000 | rgb;
        }

        /**
         * Mixes the metadata identity with all its colors and the kind, so a new metadata object
         * or any changed color yields a different value in practice.
         */
        long signature() {
            return metadata == null
                ? fallback
                : Objects.hash(
                    System.identityHashCode(metadata),
                    metadata.getGrassColor(),
                    metadata.getWaterColor(),
                    metadata.getFogColor(),
                    metadata.getFoliageColor(),
                    kind
                );
        }
    }

    private final Map<String, Color> colors = new HashMap<>();
    private final Map<String, Long> signatures = new HashMap<>();
    private String dimension = "";
    private long revision;

    public long revision() {
        return revision;
    }

    public void refresh(String dimension,
                        Collection<String> ids) {
        boolean changed = !this.dimension.equals(dimension);
        // Clearing on a dimension change or past 4096 entries bounds the map; cleared ids have no
        // old value, so they alone never mark a change.
        if (changed || signatures.size() > 4096) signatures.clear();
        colors.clear();
        for (String id : ids) {
            Color color = resolve(id, dimension);
            colors.put(id, color);
            Long old = signatures.put(id, color.signature());
            if (old != null && old != color.signature()) changed = true;
        }
        if (changed) revision++;
        this.dimension = dimension;
    }

    public Color color(String id) {
        Color color = colors.get(id);
        // Ids missing from the cache are resolved on the fly but not stored.
        return color == null ? resolve(id, dimension) : color;
    }

    public static int referenceColor(String id, String dimension) {
        // "jmqol:" ids yield 0, a fully transparent color; ids in the registry go through
        // ReferenceBiomeColors, and the rest use the resolved color at 0,0.
        if (id.startsWith("jmqol:")) return 0;

        ClientLevel level = Minecraft.getInstance().level;
        // A malformed id falls through to the resolved color, as in resolve.
        Identifier parsed = Identifier.tryParse(id);
        if (level != null && parsed != null) {
            ResourceKey<Biome> key = ResourceKey.create(
                Registries.BIOME, parsed);
            Holder.Reference<Biome> biome = level.registryAccess()
                .lookupOrThrow(Registries.BIOME)
                .get(key)
                .orElse(null);
            if (biome != null) {
                return 0xFF000000 | ReferenceBiomeColors.computeDisplayColor(
                    key.identifier(), biome.value());
            }
        }
        return resolve(id, dimension).at(0, 0);
    }

    public static Color resolve(String id, String dimension) {
        if (id.startsWith("jmqol:")) return new Color(null, 0, 0);

        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Any runtime failure, such as a malformed id, falls through to the palette color.
            try {
                ResourceKey<Biome> key = ResourceKey.create(
                    Registries.BIOME, Identifier.parse(id));
                Holder.Reference<Biome> holder = level.registryAccess()
                    .lookupOrThrow(Registries.BIOME).get(key)
                    .orElse(null);
                if (holder != null) {
                    // Water biomes use the water color, nether biomes the fog color, the rest grass.
                    int kind = holder.is(BiomeTags.IS_OCEAN) ||
                        holder.is(BiomeTags.IS_RIVER) ? 1 :
                        dimension.equals("minecraft:the_nether") ? 2 : 0;
                    return new Color(BiomeMD.get(key), kind, 0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return new Color(null, 0, BiomePalette.color(id));
    }

    public void clear() {
        colors.clear();
        signatures.clear();
        dimension = "";
        // Bumping revision makes callers comparing revisions redraw after a reset.
        revision++;
    }
}
