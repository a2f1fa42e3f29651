/*
 * Maps each map request purpose to its rule flag, and the fog band purpose also checks the
 * requested distance.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.config.BiomeMapRules;
import de.quavarix.jmqol.network.MapPayloads;

/** Decides whether the rules allow a map request for the given purpose. */
public final class ServerFeatureRules {
    private ServerFeatureRules() {}

    public static boolean purposeAllowed(BiomeMapRules rules, MapPayloads.Purpose purpose, int distance) {
        return switch (purpose) {
            case FULL_MAP -> rules.fullMap();
            case FOG_FULL -> rules.fogFull();
            // The distance must lie in [0, maxFogDistance]: with a maximum of 8, a distance of 8
            // passes while 9 or -1 is denied.
            case FOG_BAND -> rules.fogBand() && distance >= 0 && distance <= rules.maxFogDistance();
        };
    }
}
