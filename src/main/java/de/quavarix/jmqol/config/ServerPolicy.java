/*
 * Server-side limits on map generation and requests. The compact constructor rejects any
 * out-of-range value. The nine-argument constructor accepts schema 1 or 2 and fills in
 * BiomeMapRules.defaults().
 */
package de.quavarix.jmqol.config;

public record ServerPolicy(
    int schemaVersion, boolean worldgenEnabled, boolean requireOp, int maxSearchRadiusBlocks,
    int maxTileRequestsPerSecond, int maxPendingRequestsPerPlayer, int maxConcurrentJobs,
    boolean teleportEnabled, boolean seedFallbackAllowed, BiomeMapRules rules
) {
    public static final int CURRENT_SCHEMA = 2;
    public ServerPolicy {
        if (rules == null) throw new IllegalArgumentException("Missing server biome rules");
        // Any true value throws, so every instance has seedFallbackAllowed false.
        if (seedFallbackAllowed) throw new IllegalArgumentException("Seed fallback cannot bypass server authorization");
        if (schemaVersion != CURRENT_SCHEMA) throw new IllegalArgumentException("Unsupported server config schema");
        // All the bounds below are inclusive. For example, a radius of 65536 passes, while 65537
        // throws.
        if (maxSearchRadiusBlocks < 0 || maxSearchRadiusBlocks > 65_536) throw new IllegalArgumentException("Search radius must be 0..65536");
        if (maxTileRequestsPerSecond < 1 || maxTileRequestsPerSecond > 64) throw new IllegalArgumentException("Tile rate must be 1..64");
        if (maxPendingRequestsPerPlayer < 1 || maxPendingRequestsPerPlayer > 64) throw new IllegalArgumentException("Pending requests must be 1..64");
        if (maxConcurrentJobs < 1 || maxConcurrentJobs > 8) throw new IllegalArgumentException("Concurrent jobs must be 1..8");
    }

    public ServerPolicy(int version, boolean enabled, boolean op, int radius, int rate, int pending, int jobs,
            boolean teleport, boolean seed) {
        this(legacy(version), enabled, op, radius, rate, pending, jobs, teleport, seed, BiomeMapRules.defaults());
    }
    private static int legacy(int version) {
        // Both versions map to 2. Any other version throws.
        if (version == 1 || version == 2) return CURRENT_SCHEMA;
        throw new IllegalArgumentException("Unsupported server config schema");
    }

    /**
     * Copies every other field, but always sets teleportEnabled and seedFallbackAllowed to false.
     */
    public ServerPolicy enabled(boolean value) { return new ServerPolicy(schemaVersion, value, requireOp,
        maxSearchRadiusBlocks, maxTileRequestsPerSecond, maxPendingRequestsPerPlayer, maxConcurrentJobs,
        false, false, rules); }

    public static ServerPolicy defaults() {
        // Gives worldgen off, op required, a radius of 4096, 32 tiles per second, 8 pending
        // requests and 2 jobs.
        return new ServerPolicy(CURRENT_SCHEMA, false, true, 4_096, 32, 8, 2, false, false);
    }
}
