/*
 * Immutable set of client map, fog and HUD settings. The compact constructor first normalizes the
 * nullable parts and then checks every range, throwing IllegalArgumentException on the first value
 * that is out of bounds. Every other way to build an instance passes through that constructor: the
 * shorter legacy constructor, defaults() and map(). So any instance that exists already meets the
 * rules below, and callers never need to check it again.
 */
package de.quavarix.jmqol.config;

import de.quavarix.jmqol.map.BiomeCustomization;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record ClientPreferences(
    int schemaVersion,
    boolean biomeMapEnabled,
    boolean minimapEnabled,
    float opacity,
    int sampleY,
    int tileCacheMiB,
    RenderStyle renderStyle,
    WarFogStyle warFogStyle,
    FogMode fogMode,
    boolean fogAnimated,
    int fogDistance,
    Palette palette,
    boolean infoSlot,
    int contourInterval,
    MapTheme mapTheme,
    int fogMinOpacity,
    int fogMaxOpacity,
    Map<String, Integer> biomeColors,
    Set<String> favoriteBiomes,
    boolean slimeChunks,
    boolean structures,
    Set<String> hiddenStructures,
    boolean hideMapHud,
    boolean mutePingSound,
    boolean hidePingChat,
    boolean hideMinimapPings,
    Set<String> hiddenButtons,
    boolean hideWorldPings,
    HudCorner hudCorner
) {
    public static final int CURRENT_SCHEMA = 6;
    public static final Set<String> DEFAULT_HIDDEN_STRUCTURES = Set.of(
        "minecraft:mineshaft",
        "minecraft:mineshaft_mesa",
        "minecraft:buried_treasure",
        "minecraft:nether_fossil"
    );
    public static final List<String> SIDEBAR_BUTTONS = List.of("map", "fog", "tools", "legend", "settings");

    /**
     * Normalizing comes before checking, so the button and structure checks always see non-null
     * sets. Set.copyOf rejects null elements with a NullPointerException rather than an
     * IllegalArgumentException.
     */
    public ClientPreferences {
        if (hudCorner == null) hudCorner = HudCorner.BOTTOM_LEFT;
        hiddenButtons = hiddenButtons == null ? Set.of() : Set.copyOf(hiddenButtons);
        // Only the names in SIDEBAR_BUTTONS may be hidden. For example, {"fog"} passes, while
        // {"chat"} throws.
        if (!SIDEBAR_BUTTONS.containsAll(hiddenButtons)) throw new IllegalArgumentException("Unknown sidebar button");
        biomeColors = BiomeCustomization.colors(biomeColors);
        favoriteBiomes = BiomeCustomization.favorites(favoriteBiomes);
        // A null list means the default hidden structures, while an empty set means nothing is
        // hidden.
        hiddenStructures = hiddenStructures == null ? DEFAULT_HIDDEN_STRUCTURES : Set.copyOf(hiddenStructures);
        // The length test runs before the regex. Each id must be a lowercase namespaced id:
        // "minecraft:mineshaft" passes, while "Minecraft:Mine" or an id with no colon throws.
        if (hiddenStructures.size() > 256 || hiddenStructures.stream().anyMatch(id -> id.length() > 256 || !id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))) throw new IllegalArgumentException("Invalid hidden structure list");
        // After legacy() has run, this always holds for the legacy constructor. Direct callers
        // must pass CURRENT_SCHEMA exactly.
        if (schemaVersion != CURRENT_SCHEMA) throw new IllegalArgumentException("Unsupported client config schema");
        // isFinite rejects NaN, which would otherwise pass both comparisons.
        if (!Float.isFinite(opacity) || opacity < 0 || opacity > 1) throw new IllegalArgumentException("Opacity must be 0..1");
        if (sampleY < -2032 || sampleY > 2031) throw new IllegalArgumentException("Invalid sample Y");
        if (tileCacheMiB < 16 || tileCacheMiB > 512) throw new IllegalArgumentException("Cache must be 16..512 MiB");
        if (renderStyle == null || warFogStyle == null || fogMode == null || palette == null || mapTheme == null) throw new IllegalArgumentException("Missing visual setting");
        if (fogDistance < 0 || fogDistance > 2048) throw new IllegalArgumentException("Fog distance must be 0..2048");
        // The bounds are inclusive: 50/100 passes and 10/10 passes, but 60/40 throws.
        if (fogMinOpacity < 10 || fogMaxOpacity > 100 || fogMinOpacity > fogMaxOpacity) throw new IllegalArgumentException("Fog opacity must satisfy 10 <= minimum <= maximum <= 100");
        if (contourInterval < 5 || contourInterval > 100) throw new IllegalArgumentException("Contour interval must be 5..100");
    }

    /**
     * Every field newer than the eight parameters gets a fixed value. mapTheme here is ATLAS,
     * while defaults() uses PIXEL.
     */
    public ClientPreferences(int version, boolean biome, boolean mini, float opacity, int y, int cache,
            RenderStyle style, WarFogStyle fog) {
        this(legacy(version), biome, mini, opacity, y, cache, style, fog, FogMode.OFF, true, 256, Palette.NATURAL, true, 20,
                MapTheme.ATLAS,
                50, 100,
                Map.of(), Set.of(), false, false, DEFAULT_HIDDEN_STRUCTURES, false, false, false, false, Set.of(), false,
                HudCorner.BOTTOM_LEFT);
    }

    /**
     * Any version from 1 to CURRENT_SCHEMA is accepted and raised to CURRENT_SCHEMA. For example,
     * 3 becomes 6, while 0 or 7 throws.
     */
    private static int legacy(int version) {
        if (version < 1 || version > CURRENT_SCHEMA) throw new IllegalArgumentException("Unsupported client config schema");
        return CURRENT_SCHEMA;
    }

    public static ClientPreferences defaults() {
        return new ClientPreferences(CURRENT_SCHEMA, false, false, 1F, 64, 64, RenderStyle.RELIEF, WarFogStyle.SUBTLE, FogMode.OFF,
                true, 256, Palette.NATURAL, true, 20, MapTheme.PIXEL,
                50, 100, Map.of(), Set.of(), false,
                false, DEFAULT_HIDDEN_STRUCTURES, false, false, false, false, Set.of(), false, HudCorner.BOTTOM_LEFT);
    }

    /**
     * Copies every field except the biome flag, sample Y and opacity. Because it goes through the
     * constructor, a bad opacity such as 1.5 throws here.
     */
    public ClientPreferences map(boolean biome, int y, float opacity) {
        return new ClientPreferences(schemaVersion, biome, minimapEnabled, opacity, y, tileCacheMiB, renderStyle, warFogStyle,
                fogMode, fogAnimated, fogDistance, palette, infoSlot, contourInterval, mapTheme,
                fogMinOpacity, fogMaxOpacity, biomeColors, favoriteBiomes, slimeChunks, structures, hiddenStructures,
                hideMapHud, mutePingSound, hidePingChat, hideMinimapPings, hiddenButtons, hideWorldPings, hudCorner);
    }

    public enum RenderStyle { ATLAS, RELIEF, CONTOURS, FLAT_CLASSIC, BIOME_EDGES, VIBRANT_CONTOUR, CRISP_OUTLINES, SMOOTH_BLEND }
    public enum WarFogStyle { SUBTLE, FANTASY, MYSTIC_BIOME, CLOUD_MIST, PARCHMENT, BLUEPRINT, OFF }
    public enum FogMode { OFF, OPAQUE, BAND, FULL }
    public enum Palette { NATURAL, CLASSIC, HIGH_CONTRAST }
    public enum MapTheme { JOURNEYMAP, PIXEL, FLAT, OUTLINES, SMOOTH, ATLAS }
    public enum HudCorner { BOTTOM_LEFT, BOTTOM_RIGHT, TOP_RIGHT }
}
