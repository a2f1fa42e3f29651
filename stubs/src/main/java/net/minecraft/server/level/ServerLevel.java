// Stand-in for Minecraft's ServerLevel: a level of the running server with its generator.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionType type;
    private final ServerChunkCache chunkSource;
    private final long seed;

    /**
     * Chunk cache and seed are passed in; Minecraft's ServerLevel creates its own chunk cache and
     * takes the seed from world data.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries,
            ServerChunkCache chunkSource, long seed) {
        super(dimension, type.minY(), type.height(), registries);
        this.server = server;
        this.type = type;
        this.chunkSource = chunkSource;
        this.seed = seed;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionType dimensionType() {
        return type;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public long getSeed() {
        return seed;
    }
}
