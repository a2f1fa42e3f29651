// Stand-in for Minecraft's ClientChunkCache: the chunks the client holds.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The chunk when the client holds it, else null (the client never loads one on request). */
    public LevelChunk getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.hasChunk(chunkX, chunkZ) ? new LevelChunk(level, new ChunkPos(chunkX, chunkZ)) : null;
    }
}
