/*
 * The player's own biome colours and favourites, and the colour a biome gets on the atlas. Ids
 * are lowercase namespaced ids of at most 256 characters; both lists hold at most 64 entries and
 * custom colours are plain 24-bit RGB. Colours are written and read as "#RRGGBB".
 */
package de.quavarix.jmqol.map;

import de.quavarix.jmqol.config.ClientPreferences.Palette;

import java.awt.Color;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class BiomeCustomization {
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    private static final Pattern HEX = Pattern.compile("#?[0-9a-fA-F]{6}");
    private static final int LIMIT = 64;

    private BiomeCustomization() {}

    public static void validateId(String id) {
        if (id == null || id.length() > 256 || !ID.matcher(id).matches()) throw new IllegalArgumentException("Invalid biome id: " + id);
    }

    public static Map<String, Integer> colors(Map<String, Integer> colors) {
        if (colors == null) return Map.of();
        if (colors.size() > LIMIT) throw new IllegalArgumentException("At most " + LIMIT + " custom biome colors");
        colors.forEach((id, rgb) -> {
            validateId(id);
            if (rgb == null || rgb < 0 || rgb > 0xFFFFFF) throw new IllegalArgumentException("Invalid color for " + id);
        });
        return Map.copyOf(colors);
    }

    public static Set<String> favorites(Set<String> favorites) {
        if (favorites == null) return Set.of();
        if (favorites.size() > LIMIT) throw new IllegalArgumentException("At most " + LIMIT + " favorite biomes");
        favorites.forEach(BiomeCustomization::validateId);
        return Set.copyOf(favorites);
    }

    /**
     * ARGB for the atlas: placeholders are transparent, a custom colour wins where the server
     * allows it, otherwise the palette decides. CLASSIC rounds the natural colour to a few tones
     * per channel; HIGH_CONTRAST gives each id a saturated hue of its own.
     */
    public static int resolve(String biome, Palette palette, Map<String, Integer> custom, boolean customAllowed) {
        if (biome.startsWith("jmqol:")) return 0;
        Integer own = customAllowed ? custom.get(biome) : null;
        if (own != null) return 0xFF000000 | own;
        int natural = BiomePalette.color(biome);
        return switch (palette) {
            case NATURAL -> natural;
            case CLASSIC -> 0xFF000000 | (natural & 0xC0C0C0) | (natural >>> 2 & 0x303030);
            case HIGH_CONTRAST -> 0xFF000000 | Color.HSBtoRGB(Math.floorMod(biome.hashCode() * 0x9E3779B1, 360) / 360f, 0.9f, 1f);
        };
    }

    public static String hex(int rgb) { return String.format("#%06X", rgb & 0xFFFFFF); }

    public static int parseHex(String text) {
        if (text == null || !HEX.matcher(text).matches()) throw new IllegalArgumentException("Color must be #RRGGBB");
        return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16);
    }
}
