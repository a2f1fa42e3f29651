/*
 * The mod's own opaque colour for a biome id, used where no registry colour is at hand: the
 * server's tile results and the client's fallback. Common vanilla biomes have fixed colours; any
 * other id gets a stable colour derived from its text. Ids in the jmqol namespace are placeholders
 * and get 0, fully transparent.
 */
package de.quavarix.jmqol.map;

import java.util.Map;

public final class BiomePalette {
    private static final Map<String, Integer> KNOWN = Map.ofEntries(
        Map.entry("plains", 0x8DB360), Map.entry("sunflower_plains", 0xB5DB88), Map.entry("meadow", 0x83BB6D),
        Map.entry("forest", 0x056621), Map.entry("flower_forest", 0x2D8E49), Map.entry("birch_forest", 0x307444),
        Map.entry("old_growth_birch_forest", 0x589C6C), Map.entry("dark_forest", 0x40511A), Map.entry("cherry_grove", 0xF28BB8),
        Map.entry("taiga", 0x0B6659), Map.entry("snowy_taiga", 0x31554A), Map.entry("old_growth_pine_taiga", 0x596651),
        Map.entry("old_growth_spruce_taiga", 0x818E79), Map.entry("grove", 0x8AA39B), Map.entry("snowy_plains", 0xFFFFFF),
        Map.entry("ice_spikes", 0xB4DCDC), Map.entry("snowy_slopes", 0xE0E0F0), Map.entry("frozen_peaks", 0xA0A0DC),
        Map.entry("jagged_peaks", 0xC8C8D8), Map.entry("stony_peaks", 0x9A9A9A), Map.entry("windswept_hills", 0x606060),
        Map.entry("windswept_forest", 0x507050), Map.entry("windswept_gravelly_hills", 0x888888), Map.entry("windswept_savanna", 0xE5DA87),
        Map.entry("savanna", 0xBDB25F), Map.entry("savanna_plateau", 0xA79D64), Map.entry("desert", 0xFA9418),
        Map.entry("badlands", 0xD94515), Map.entry("eroded_badlands", 0xFF6D3D), Map.entry("wooded_badlands", 0xB09765),
        Map.entry("jungle", 0x537B09), Map.entry("sparse_jungle", 0x628B17), Map.entry("bamboo_jungle", 0x768E14),
        Map.entry("swamp", 0x07F9B2), Map.entry("mangrove_swamp", 0x67C36A), Map.entry("mushroom_fields", 0xFF00FF),
        Map.entry("river", 0x0000FF), Map.entry("frozen_river", 0xA0A0FF), Map.entry("beach", 0xFADE55),
        Map.entry("snowy_beach", 0xFAF0C0), Map.entry("stony_shore", 0xA2A284), Map.entry("ocean", 0x000070),
        Map.entry("deep_ocean", 0x000030), Map.entry("warm_ocean", 0x0000AC), Map.entry("lukewarm_ocean", 0x000090),
        Map.entry("deep_lukewarm_ocean", 0x000040), Map.entry("cold_ocean", 0x202070), Map.entry("deep_cold_ocean", 0x202038),
        Map.entry("frozen_ocean", 0x7070D6), Map.entry("deep_frozen_ocean", 0x404090), Map.entry("dripstone_caves", 0x8F7258),
        Map.entry("lush_caves", 0x70C656), Map.entry("deep_dark", 0x0B2530), Map.entry("pale_garden", 0xB9C0B4),
        Map.entry("nether_wastes", 0xBF3B3B), Map.entry("soul_sand_valley", 0x5E3830), Map.entry("crimson_forest", 0xDD0808),
        Map.entry("warped_forest", 0x49907B), Map.entry("basalt_deltas", 0x403636), Map.entry("the_end", 0x8080FF),
        Map.entry("small_end_islands", 0x9090E0), Map.entry("end_midlands", 0xA0A0E8), Map.entry("end_highlands", 0xB0B0F0),
        Map.entry("end_barrens", 0x7070C0), Map.entry("the_void", 0x000000));

    private BiomePalette() {}

    public static int color(String biomeId) {
        if (biomeId == null || biomeId.startsWith("jmqol:")) return 0;
        Integer known = biomeId.startsWith("minecraft:") ? KNOWN.get(biomeId.substring(10)) : null;
        if (known != null) return 0xFF000000 | known;
        // Spreads the id's hash over the three channels and keeps each in 48..207, so the colour
        // is neither black nor white.
        int h = biomeId.hashCode() * 0x9E3779B1;
        h ^= h >>> 15;
        int r = 48 + (h & 0xFF) * 160 / 256, g = 48 + (h >>> 8 & 0xFF) * 160 / 256, b = 48 + (h >>> 16 & 0xFF) * 160 / 256;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
