// Stand-in for Minecraft's PlayerChunkSender: sends a player the chunks within view distance of
// where it stands (each one once while it stays in range).
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;

import gamehost.net.Protocol;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public class PlayerChunkSender {
    /**
     * Fixed here; Minecraft takes the view distance from the server's settings.
     */
    public static final int VIEW_DISTANCE = 10;
    private final Set<ChunkPos> sent = new HashSet<>();
    private ServerLevel sentLevel;

    /** Sends the chunks around the player not sent yet, nearest first; forgets those out of range. */
    public void update(ServerGamePacketListenerImpl connection) {
        // Minecraft's PlayerChunkSender sends loaded chunks in rate-limited batches; this stub
        // builds every unsent chunk in range at once from the generator's heights and biomes.
        ServerPlayer player = connection.player;
        ServerLevel level = player.level();
        if (level != sentLevel) {
            sent.clear();
            sentLevel = level;
        }
        ChunkPos center = ChunkPos.containing(player.blockPosition().getX(), player.blockPosition().getZ());
        sent.removeIf(p -> Math.max(Math.abs(p.x() - center.x()), Math.abs(p.z() - center.z())) > VIEW_DISTANCE);
        for (int ring = 0; ring <= VIEW_DISTANCE; ring++) {
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    ChunkPos pos = new ChunkPos(center.x() + dx, center.z() + dz);
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring && sent.add(pos)) {
                        sendChunk(connection, level, new LevelChunk(level, pos));
                    }
                }
            }
        }
    }

    private static void sendChunk(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk) {
        FriendlyByteBuf body = new FriendlyByteBuf();
        body.writeUtf(level.dimension().identifier().toString());
        body.writeInt(chunk.getPos().x());
        body.writeInt(chunk.getPos().z());
        int[] surface = new int[256];
        for (int i = 0; i < 256; i++) {
            surface[i] = level.getChunkSource().getGenerator().getBaseHeight(chunk.getPos().getMinBlockX() + i % 16,
                    chunk.getPos().getMinBlockZ() + i / 16, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
            body.writeVarInt(surface[i]);
        }
        // The biome source's biome of each 4x4 column at the quart of its surface block.
        for (int i = 0; i < 16; i++) {
            int quartX = (chunk.getPos().getMinBlockX() >> 2) + i % 4;
            int quartZ = (chunk.getPos().getMinBlockZ() >> 2) + i / 4;
            Holder<Biome> biome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(quartX,
                    (surface[i / 4 * 64 + i % 4 * 4] - 1) >> 2, quartZ, level.getChunkSource().randomState().sampler());
            body.writeUtf(biome.unwrapKey().orElseThrow().identifier().toString());
        }
        connection.send(Protocol.CHUNK, body.toByteArray());
    }
}
