/*
 * Serves slime-chunk bitmaps for map tiles. Requests arrive on the network thread and are moved
 * onto the server thread, which checks access through the owner, then a per-player token bucket,
 * and answers with a tile state and bits. Because the rate map is touched only on the server
 * thread, including on disconnect, a plain HashMap is enough.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.map.SlimeChunks;
import de.quavarix.jmqol.map.TokenBucket;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** Answers slime-chunk tile requests with per-player rate limiting. */
final class SlimeChunkServer {
    /**
     * Capacity and rate argument passed to each player's TokenBucket.
     */
    static final int RATE = 16;
    private final BiomeMapServer owner;
    private final Map<UUID, TokenBucket> limits = new HashMap<>();

    SlimeChunkServer(BiomeMapServer owner) { this.owner = owner; }

    void register() {
        ServerPlayNetworking.registerGlobalReceiver(OverlayPayloads.SlimeRequest.TYPE,
                (payload, context) -> context.server().execute(() -> request(context.player(), payload)));
        // Drops a leaving player's bucket so the map does not grow with past players.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> limits.remove(h.player.getUUID())));
    }

    void clear() { limits.clear(); }

    static boolean slime(long seed, int chunkX, int chunkZ) {
        // A chunk is slime when the seeded generator's nextInt(10) is 0, which is about one chunk
        // in ten.
        return WorldgenRandom.seedSlimeChunk(chunkX, chunkZ, seed, SlimeChunks.SALT).nextInt(10) == 0;
    }

    private void request(ServerPlayer player, OverlayPayloads.SlimeRequest r) {
        // Clients that cannot receive tiles get no reply at all.
        if (!ServerPlayNetworking.canSend(player, OverlayPayloads.SlimeTile.TYPE)) return;
        ServerLevel level = owner.slimeLevel(player, r.session(), r.key());
        // A null level means the owner refused the session or key, and the reply is DENIED with an
        // empty bitmap.
        if (level == null) { reply(player, r, OverlayPayloads.SlimeState.DENIED, new long[0]); return; }
        // The bucket is created lazily on a player's first allowed request, so denied requests
        // never create one.
        TokenBucket bucket = limits.computeIfAbsent(player.getUUID(), id -> new TokenBucket(RATE, System.nanoTime()));
        if (!bucket.take(System.nanoTime())) { reply(player, r, OverlayPayloads.SlimeState.RATE_LIMIT, new long[0]); return; }
        long seed = level.getSeed();
        // SlimeChunks.compute fills the tile bitmap by calling the slime predicate for each chunk
        // with this level's seed.
        reply(player, r, OverlayPayloads.SlimeState.READY, SlimeChunks.compute(r.key(), (x, z) -> slime(seed, x, z)));
    }

    private static void reply(ServerPlayer player, OverlayPayloads.SlimeRequest r, OverlayPayloads.SlimeState state, long[] bits) {
        ServerPlayNetworking.send(player, new OverlayPayloads.SlimeTile(r.session(), r.id(), r.key(), state, bits));
    }
}
