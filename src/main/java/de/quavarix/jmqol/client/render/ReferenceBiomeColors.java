/*
 * Derives one opaque 24-bit RGB display color per biome from its resource id and its climate and
 * color data. computeDisplayColor reads grass, foliage and water colors through the safe getters,
 * which catch runtime failures and fall back to overrides or fixed values. It then walks an
 * ordered chain of substring tests on the lowercased id, where the first match wins. A match
 * returns a fixed color, a special-effects override, or a fixed tone mixed with a biome color and
 * then jittered per id. Ids matching nothing use the first available override, or else a
 * grass/foliage mix, jittered the same way.
 */
package de.quavarix.jmqol.client.render;

import java.awt.Color;
import java.util.Locale;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

/**
 * Reference biome colors. Uses the biome's specialEffects grass/foliage overrides in some
 * cases, plus keyword inference on the biome id path. Biomes that match no keyword fall back
 * to their overrides (or a grass/foliage mix), enriched with deterministic HSB variation.
 */
public final class ReferenceBiomeColors {

    private ReferenceBiomeColors() {}

    /**
     * All biome colors are read up front, whichever branch returns. Almost every test looks only
     * at the path, without the namespace. The nether test also checks the full id, so an id whose
     * namespace contains "nether" lands there too.
     */
    public static int computeDisplayColor(Identifier id, Biome biome) {
        String path = id.getPath().toLowerCase(Locale.ROOT);
        String full = id.toString().toLowerCase(Locale.ROOT);
        int grass = safeGrassColor(biome);
        int foliage = safeFoliageColor(biome, grass);
        int water = safeWaterColor(biome);
        float temp = biome.getBaseTemperature();
        BiomeSpecialEffects effects = biome.getSpecialEffects();

        // Keyword checks run in order; the first match wins.
        if (path.contains("deep_dark") || path.contains("sculk")) {
            return 0x0B2530;
        }
        if (path.contains("cherry") || path.contains("sakura") || path.contains("blossom")) {
            // Returns the biome's grass override when one is set, otherwise the fixed color.
            // Override values come back unmasked and without jitter, as in the later lavender and
            // autumn branches.
            return effects.grassColorOverride().orElse(0xF28BB8);
        }
        if (path.contains("mushroom") || path.contains("fungi") || path.contains("mycelium")) {
            return 0x9E6B9E;
        }
        if (path.contains("lush_cave") || path.contains("glow_cave")) {
            return 0x70C656;
        }
        if (path.contains("dripstone")) {
            return 0x8F7258;
        }
        if (path.contains("pale_garden") || path.contains("pale_")) {
            return 0x7F868D;
        }
        if (path.contains("crimson")) {
            return 0xA82828;
        }
        if (path.contains("warped")) {
            return 0x168E86;
        }
        // Tested before the desert group, whose "sand" keyword would otherwise claim this path.
        if (path.contains("soul_sand")) {
            return 0x5E4738;
        }
        if (path.contains("basalt")) {
            return 0x565661;
        }

        if (path.contains("nether_wastes") || full.contains("nether")) {
            // Mixes 25% of the biome grass color into a fixed tone before the per-id jitter.
            return blendRgb(0x8A3324, grass, 0.25f, id);
        }
        // End ids are recognised by prefix, and sub-zones are then chosen by keyword, with a fixed
        // tone for anything else.
        if (path.startsWith("the_end") || path.startsWith("end_") || path.contains("small_end")) {
            if (path.contains("highlands")) {
                return 0xD5CE8C;
            }
            if (path.contains("midlands")) {
                return 0xBFB878;
            }
            if (path.contains("barrens")) {
                return 0x9C9660;
            }
            return 0xACA672;
        }

        if (path.contains("ocean") || (path.contains("sea") && !path.contains("seasonal")) || path.contains("trench")) {
            if (path.contains("frozen")) {
                return 0x4E70B5;
            }
            if (path.contains("cold")) {
                return path.contains("deep") ? 0x1E336E : 0x2B4894;
            }
            // Must come before the "warm" test, since every path containing "lukewarm" also
            // contains "warm".
            if (path.contains("lukewarm")) {
                return path.contains("deep") ? 0x145B82 : 0x1D78A8;
            }
            if (path.contains("warm")) {
                return 0x23A8C8;
            }
            if (path.contains("deep")) {
                // Unnamed deep and shallow oceans lean 35% and 45% toward the biome water color,
                // so each biome's water tint still shows through.
                return blendRgb(0x183075, water, 0.35f, id);
            }
            return blendRgb(0x2552A8, water, 0.45f, id);
        }
        if (path.contains("river") || path.contains("stream") || path.contains("fjord")) {
            if (path.contains("frozen")) {
                return 0x7499D6;
            }
            return blendRgb(0x3672C4, water, 0.4f, id);
        }

        if (path.contains("beach") || path.contains("shore") || path.contains("coast")) {
            if (path.contains("snowy")) {
                return 0xE6DFC5;
            }
            if (path.contains("stony") || path.contains("rocky") || path.contains("cliff")) {
                return 0x96968C;
            }
            return 0xEBD98F;
        }

        if (path.contains("badlands") || path.contains("mesa") || path.contains("bryce") || path.contains("canyon")) {
            if (path.contains("wooded")) {
                return 0xA8854C;
            }
            if (path.contains("eroded")) {
                return 0xE06E38;
            }
            return 0xC9632B;
        }
        if (path.contains("desert") || path.contains("dune") || path.contains("sahara") || path.contains("sand")) {
            if (path.contains("oasis") || path.contains("lush")) {
                return 0x82C864;
            }
            if (path.contains("red")) {
                return 0xD67A40;
            }
            return 0xE8CE7A;
        }

        if (path.contains("ice_spikes") || path.contains("glacier") || path.contains("icy")) {
            return 0x9CD4E8;
        }
        if (path.contains("frozen_peaks") || path.contains("snowy_slopes") || path.contains("snowy_peaks") || path.contains("alpine_peaks")) {
            return 0xDCEAF0;
        }
        if (path.contains("jagged_peaks") || path.contains("stony_peaks") || path.contains("crag")
                || path.contains("caldera") || path.contains("volcan")) {
            return path.contains("volcan") || path.contains("lava") ? 0x4A3A3A : 0xA4A8AD;
        }
        // && binds tighter than ||, so a biome with base temperature at or below 0.05 and
        // precipitation counts as snowy even without a keyword. Conifer-named ones get a darker
        // tone than the rest.
        if (path.contains("snowy") || path.contains("tundra") || path.contains("arctic") || temp <= 0.05f && biome.hasPrecipitation()) {
            return path.contains("taiga") || path.contains("spruce") || path.contains("pine") ? 0x4E7D6B : 0xD5E3E6;
        }

        if (path.contains("mangrove")) {
            return 0x4A7A3A;
        }
        if (path.contains("swamp") || path.contains("marsh") || path.contains("bog")
                || path.contains("bayou") || path.contains("fen")) {
            return blendRgb(0x4F6E44, grass, 0.5f, id);
        }
        if (path.contains("jungle") || path.contains("rainforest") || path.contains("tropical")) {
            if (path.contains("bamboo")) {
                return 0x62B830;
            }
            if (path.contains("sparse")) {
                return 0x52A336;
            }
            return 0x2F8C22;
        }
        if (path.contains("savanna") || path.contains("steppe") || path.contains("shrub") || path.contains("outback")) {
            return blendRgb(0xAEA44B, grass, 0.45f, id);
        }
        if (path.contains("old_growth") || path.contains("redwood") || path.contains("sequoia")) {
            return blendRgb(0x4D7043, foliage, 0.45f, id);
        }
        if (path.contains("taiga") || path.contains("boreal") || path.contains("conifer") || path.contains("fir") || path.contains("pine")) {
            return blendRgb(0x3B6E52, foliage, 0.5f, id);
        }
        if (path.contains("dark_forest") || path.contains("roof") || path.contains("ominous") || path.contains("dead")) {
            return blendRgb(0x2E5223, grass, 0.45f, id);
        }
        if (path.contains("lavender") || path.contains("jacaranda") || path.contains("amethyst")) {
            return effects.grassColorOverride().orElse(0x9C6ADE);
        }
        if (path.contains("autumn") || path.contains("maple") || path.contains("seasonal")) {
            return effects.foliageColorOverride().orElse(0xD97B29);
        }
        if (path.contains("flower") || path.contains("meadow") || path.contains("bloom") || path.contains("grove")) {
            return blendRgb(0x6DC454, grass, 0.6f, id);
        }
        if (path.contains("birch")) {
            return blendRgb(0x63A649, foliage, 0.45f, id);
        }
        if (path.contains("windswept") || path.contains("highland") || path.contains("moor")) {
            if (path.contains("gravel")) {
                return 0x8A8A86;
            }
            return blendRgb(0x688A60, grass, 0.5f, id);
        }

        // Taken only when no keyword matched. It tries the grass override, then the foliage
        // override, then the dry-foliage override, each only if the previous is empty; with none
        // set, it mixes 65% foliage into grass.
        int baseColor = effects.grassColorOverride().or(() -> effects.foliageColorOverride())
                .or(() -> effects.dryFoliageColorOverride())
                .orElseGet(() -> mixColors(grass, foliage, 0.65f));
        return enrichWithDeterministicVariation(baseColor, id);
    }

    /**
     * Samples the grass color at position (0, 0) and strips the alpha byte. If the call throws a
     * RuntimeException, the grass override or a fixed default is used instead.
     */
    public static int safeGrassColor(Biome biome) {
        try {
            return biome.getGrassColor(0.0, 0.0) & 0xFFFFFF;
        } catch (RuntimeException t) {
            return biome.getSpecialEffects().grassColorOverride().orElse(0x79C05A) & 0xFFFFFF;
        }
    }

    /**
     * Falls back to the caller's grass color when both the lookup and the override fail, so grass
     * must be resolved first.
     */
    public static int safeFoliageColor(Biome biome, int fallbackGrass) {
        try {
            return biome.getFoliageColor() & 0xFFFFFF;
        } catch (RuntimeException t) {
            return biome.getSpecialEffects().foliageColorOverride().orElse(fallbackGrass) & 0xFFFFFF;
        }
    }

    /**
     * There is no override fallback here; a failing lookup yields a fixed constant.
     */
    public static int safeWaterColor(Biome biome) {
        try {
            return biome.getWaterColor() & 0xFFFFFF;
        } catch (RuntimeException t) {
            return 0x3F76E4;
        }
    }

    /**
     * Mixes biomeWeight of the biome color into the fixed target, then applies the id-based
     * jitter.
     */
    private static int blendRgb(int targetRgb, int biomeRgb, float biomeWeight, Identifier id) {
        int mixed = mixColors(targetRgb, biomeRgb, biomeWeight);
        return enrichWithDeterministicVariation(mixed, id);
    }

    /**
     * Channel-wise linear interpolation in which weight2 is c2's share: mixing 0x000000 with
     * 0xC8C8C8 at 0.5 gives 100 per channel, 0x646464. Alpha bytes are ignored. The clamps stop
     * weights outside 0..1 from spilling into neighbouring channels.
     */
    public static int mixColors(int c1, int c2, float weight2) {
        float w1 = 1.0f - weight2;
        int r = Math.clamp(Math.round(((c1 >> 16) & 0xFF) * w1 + ((c2 >> 16) & 0xFF) * weight2), 0, 255);
        int g = Math.clamp(Math.round(((c1 >> 8) & 0xFF) * w1 + ((c2 >> 8) & 0xFF) * weight2), 0, 255);
        int b = Math.clamp(Math.round((c1 & 0xFF) * w1 + (c2 & 0xFF) * weight2), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Applies stable pseudo-random hue/sat/brightness jitter derived from the biome id so
     * different biomes with similar base colors still vary visually.
     */
    private static int enrichWithDeterministicVariation(int rgb, Identifier id) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        float[] hsb = Color.RGBtoHSB(r, g, b, null);
        // String.hashCode is fixed by the Java spec, so an id gets the same shifts on every run;
        // separate hash bytes drive hue, saturation and brightness.
        int hash = id.toString().hashCode();
        // Hue moves at most ±0.0225 of the wheel, saturation −0.035 to +0.065 (the 0.35 offset
        // biases it upward), and brightness ±0.04.
        float hueShift = (((hash & 0xFF) / 255f) - 0.5f) * 0.045f;
        float satBoost = (((hash >> 8) & 0xFF) / 255f - 0.35f) * 0.1f;
        float briShift = (((hash >> 16) & 0xFF) / 255f - 0.5f) * 0.08f;
        // Adding 1 before the modulo keeps hue non-negative: 0.01 shifted by −0.02 wraps to 0.99.
        float h = (hsb[0] + hueShift + 1f) % 1f;
        // The clamps also pull grey, black or white bases into range, so any output has at least
        // 18% saturation and 22% brightness.
        float s = Math.clamp(hsb[1] + satBoost, 0.18f, 0.88f);
        float v = Math.clamp(hsb[2] + briShift, 0.22f, 0.92f);
        return Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }
}
