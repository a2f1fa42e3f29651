/*
 * Holds one AccessLevel per map feature and resolves these for a given permission level. Feature
 * names each record component, and get reads it. forLevel collapses every level to EVERYONE or OFF
 * for one player, so callers can test a result with plain equality. complete fills levels missing
 * from a config using older per-feature booleans.
 */
package de.quavarix.jmqol.config;

import java.util.Locale;

public record AccessLevels(
        AccessLevel fullMap,
        AccessLevel fogBand,
        AccessLevel fogFull,
        AccessLevel relief,
        AccessLevel search,
        AccessLevel slimeChunks,
        AccessLevel structures,
        AccessLevel mapPings,
        AccessLevel broadcastPings
) {
    /**
     * Constant order must match the record's component order, because forLevel fills its output
     * array by ordinal.
     */
    public enum Feature {
        FULL_MAP(true),
        FOG_BAND(true),
        FOG_FULL(true),
        RELIEF(true),
        SEARCH(true),
        SLIME_CHUNKS(true),
        STRUCTURES(true),
        MAP_PINGS(false),
        BROADCAST_PINGS(false);

        /**
         * True for features that forLevel raises to at least OPERATORS when worldgen is disabled,
         * and that the worldgen command argument targets.
         */
        public final boolean worldgen;

        Feature(boolean worldgen) {
            this.worldgen = worldgen;
        }

        // Config key of this feature, with the constant name turned into camelCase.
        public String key() {
            String[] parts = name().toLowerCase(Locale.ROOT).split("_");
            StringBuilder field = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                field.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
            }
            // E.g. SLIME_CHUNKS gives rules.levels.slimeChunks.
            return "rules.levels." + field;
        }
    }

    public static AccessLevels defaults() {
        return new AccessLevels(AccessLevel.EVERYONE, AccessLevel.EVERYONE, AccessLevel.EVERYONE, AccessLevel.EVERYONE,
                AccessLevel.EVERYONE, AccessLevel.OPERATORS, AccessLevel.OPERATORS, AccessLevel.EVERYONE,
                AccessLevel.EVERYONE);
    }

    static AccessLevels complete(AccessLevels levels, boolean fullMap, boolean fogBand, boolean fogFull,
                                 boolean relief, boolean slimeChunks, boolean structures, boolean mapPings) {
        // A null record means no levels were given, so every level comes from the booleans. search
        // follows the fullMap flag and broadcastPings follows mapPings, since neither has a
        // boolean of its own.
        AccessLevels l = levels == null ? new AccessLevels(null, null, null, null, null, null, null, null, null) : levels;
        return new AccessLevels(
                or(l.fullMap, fullMap),
                or(l.fogBand, fogBand),
                or(l.fogFull, fogFull),
                or(l.relief, relief),
                or(l.search, fullMap),
                or(l.slimeChunks, slimeChunks),
                or(l.structures, structures),
                or(l.mapPings, mapPings),
                or(l.broadcastPings, mapPings));
    }

    /**
     * A set level wins; otherwise true means EVERYONE and false means OFF.
     */
    private static AccessLevel or(AccessLevel level, boolean granted) {
        return level != null ? level : AccessLevel.granted(granted);
    }

    public AccessLevel get(Feature feature) {
        return switch (feature) {
            case FULL_MAP -> fullMap;
            case FOG_BAND -> fogBand;
            case FOG_FULL -> fogFull;
            case RELIEF -> relief;
            case SEARCH -> search;
            case SLIME_CHUNKS -> slimeChunks;
            case STRUCTURES -> structures;
            case MAP_PINGS -> mapPings;
            case BROADCAST_PINGS -> broadcastPings;
        };
    }

    public AccessLevels forLevel(int level, boolean worldgenEnabled) {
        AccessLevel[] out = new AccessLevel[Feature.values().length];
        for (Feature f : Feature.values()) {
            AccessLevel required = get(f);
            // E.g. SLIME_CHUNKS at OPERATORS gives OFF for level 1 and EVERYONE for level 2.
            // RELIEF at EVERYONE with worldgen off is raised to OPERATORS, so level 0 loses it.
            if (f.worldgen && !worldgenEnabled) required = required.atLeast(AccessLevel.OPERATORS);
            out[f.ordinal()] = AccessLevel.granted(required.allows(level));
        }
        return new AccessLevels(out[0], out[1], out[2], out[3], out[4], out[5], out[6], out[7], out[8]);
    }
}
