/*
 * Immutable map rules covering feature switches, forced display settings, fog distance, dimension
 * and structure blocklists, ping timing and per-feature access levels. The constructor normalises
 * and validates every value, so every instance already satisfies its ranges. Access levels are the
 * source of truth: the feature booleans are always recomputed from them. forLevel swaps in levels
 * resolved for one player, after which the booleans mean what that player may use.
 */
package de.quavarix.jmqol.config;

import de.quavarix.jmqol.config.ClientPreferences.Palette;
import de.quavarix.jmqol.config.ClientPreferences.RenderStyle;
import de.quavarix.jmqol.map.MapPings;

import java.util.Set;

public record BiomeMapRules(
        boolean fullMap,
        boolean fogBand,
        boolean fogFull,
        boolean relief,
        boolean customY,
        int fixedY,
        boolean customOpacity,
        float fixedOpacity,
        boolean customPalette,
        Palette palette,
        boolean customStyle,
        RenderStyle style,
        int maxFogDistance,
        Set<String> blockedDimensions,
        boolean slimeChunks,
        boolean structures,
        Set<String> blockedStructures,
        boolean mapPings,
        boolean mapPingsWithoutTeam,
        int pingSeconds,
        int pingCooldownSeconds,
        AccessLevels levels
) {
    public BiomeMapRules(boolean fullMap, boolean fogBand, boolean fogFull, boolean relief, boolean customY,
                         int fixedY, boolean customOpacity, float fixedOpacity, boolean customPalette,
                         Palette palette, boolean customStyle, RenderStyle style, int maxFogDistance,
                         Set<String> blockedDimensions, boolean slimeChunks, boolean structures,
                         Set<String> blockedStructures, boolean mapPings, boolean mapPingsWithoutTeam,
                         int pingSeconds, int pingCooldownSeconds, AccessLevels levels) {
        // The booleans only fill gaps in the levels. Afterwards each flag is true just when its
        // feature is open to EVERYONE, so a feature at OPERATORS reads false here until forLevel
        // resolves it for a player.
        levels = AccessLevels.complete(levels, fullMap, fogBand, fogFull, relief, slimeChunks, structures, mapPings);
        fullMap = levels.fullMap() == AccessLevel.EVERYONE;
        fogBand = levels.fogBand() == AccessLevel.EVERYONE;
        fogFull = levels.fogFull() == AccessLevel.EVERYONE;
        relief = levels.relief() == AccessLevel.EVERYONE;
        slimeChunks = levels.slimeChunks() == AccessLevel.EVERYONE;
        structures = levels.structures() == AccessLevel.EVERYONE;
        mapPings = levels.mapPings() == AccessLevel.EVERYONE;
        // Zero is treated as unset and replaced with a default before the range checks, so 0
        // passes but e.g. 3 seconds fails.
        if (pingSeconds == 0) pingSeconds = MapPings.DEFAULT_SECONDS;
        if (pingCooldownSeconds == 0) pingCooldownSeconds = MapPings.DEFAULT_COOLDOWN;
        if (pingSeconds < MapPings.MIN_SECONDS || pingSeconds > MapPings.MAX_SECONDS) throw new IllegalArgumentException("Ping lifetime must be 5..120 s");
        if (pingCooldownSeconds < MapPings.MIN_COOLDOWN || pingCooldownSeconds > MapPings.MAX_COOLDOWN) throw new IllegalArgumentException("Ping cooldown must be 1..10 s");
        if (fixedY < -2032 || fixedY > 2031) throw new IllegalArgumentException("Invalid forced Y");
        if (!Float.isFinite(fixedOpacity) || fixedOpacity < 0F || fixedOpacity > 1F) {
            throw new IllegalArgumentException("Invalid forced opacity");
        }
        if (palette == null || style == null) throw new IllegalArgumentException("Missing palette/style");
        if (maxFogDistance < 0 || maxFogDistance > 2048) throw new IllegalArgumentException("Fog distance must be 0..2048");
        // Copied into an unmodifiable set, so later changes to the caller's set don't alter the
        // rules. Entries must be lowercase namespace:path ids, e.g. minecraft:the_nether, of at
        // most 256 characters, with at most 64 entries.
        blockedDimensions = Set.copyOf(blockedDimensions);
        if (blockedDimensions.size() > 64 || blockedDimensions.stream().anyMatch(
                s -> s.length() > 256 || !s.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))) {
            throw new IllegalArgumentException("Invalid dimension blacklist");
        }
        // A null structure list becomes an empty set. The limit is 256 entries, with the same id
        // pattern and length cap.
        blockedStructures = blockedStructures == null ? Set.of() : Set.copyOf(blockedStructures);
        if (blockedStructures.size() > 256 || blockedStructures.stream().anyMatch(
                s -> s.length() > 256 || !s.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"))) {
            throw new IllegalArgumentException("Invalid structure blacklist");
        }
        this.fullMap = fullMap;
        this.fogBand = fogBand;
        this.fogFull = fogFull;
        this.relief = relief;
        this.customY = customY;
        this.fixedY = fixedY;
        this.customOpacity = customOpacity;
        this.fixedOpacity = fixedOpacity;
        this.customPalette = customPalette;
        this.palette = palette;
        this.customStyle = customStyle;
        this.style = style;
        this.maxFogDistance = maxFogDistance;
        this.blockedDimensions = blockedDimensions;
        this.slimeChunks = slimeChunks;
        this.structures = structures;
        this.blockedStructures = blockedStructures;
        this.mapPings = mapPings;
        this.mapPingsWithoutTeam = mapPingsWithoutTeam;
        this.pingSeconds = pingSeconds;
        this.pingCooldownSeconds = pingCooldownSeconds;
        this.levels = levels;
    }

    /**
     * The true passed for fullMap, fogBand, fogFull and relief, and the false for slimeChunks and
     * structures, are overridden by AccessLevels.defaults(). Under those defaults slime chunks and
     * structures need OPERATORS, so both start false.
     */
    public static BiomeMapRules defaults() {
        return new BiomeMapRules(true, true, true, true, true, 64, true, 1F, true,
                Palette.NATURAL, true, RenderStyle.RELIEF, 512, Set.of(), false, false,
                Set.of(), true, false, MapPings.DEFAULT_SECONDS, MapPings.DEFAULT_COOLDOWN, AccessLevels.defaults());
    }

    /**
     * The result's booleans say what a player at that level may use, with worldgen features
     * needing OPERATORS when worldgen is disabled.
     */
    public BiomeMapRules forLevel(int level, boolean worldgenEnabled) {
        return withLevels(levels.forLevel(level, worldgenEnabled));
    }

    /**
     * Same resolution as forLevel, for a single feature, without building a new rules object.
     */
    public boolean allows(AccessLevels.Feature feature, int level, boolean worldgenEnabled) {
        return levels.forLevel(level, worldgenEnabled).get(feature) == AccessLevel.EVERYONE;
    }

    /**
     * When next has no null entries, the copied booleans are ignored and recomputed from next by
     * the constructor. All other values go through validation again.
     */
    public BiomeMapRules withLevels(AccessLevels next) {
        return new BiomeMapRules(fullMap, fogBand, fogFull, relief, customY, fixedY, customOpacity, fixedOpacity,
                customPalette, palette, customStyle, style, maxFogDistance, blockedDimensions, slimeChunks,
                structures, blockedStructures, mapPings, mapPingsWithoutTeam, pingSeconds, pingCooldownSeconds, next);
    }

    /**
     * An id is blocked only by an exact match with a listed entry.
     */
    public boolean dimensionAllowed(String id) {
        return !blockedDimensions.contains(id);
    }

    public boolean structureAllowed(String id) {
        return !blockedStructures.contains(id);
    }
}
