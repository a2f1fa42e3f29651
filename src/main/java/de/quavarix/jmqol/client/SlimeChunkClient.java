/*
 * Asks the server for slime-chunk bitmasks one tile at a time and caches the replies. bits returns
 * cached data, or null while it sends a request when the limits allow one. receive matches each
 * reply to its pending request by id. tick moves the clock that drives timeouts, retry delays and
 * the request budget. Replies are handed to the client thread, and revision goes up whenever data
 * that could be shown changes.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.map.SlimeChunks;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class SlimeChunkClient {
    static final int CACHE = 512;
    static final int PENDING = 8;
    static final int TIMEOUT_TICKS = 100;

    private record Pending(TileKey key, long tick) {}

    private final BiomeMapClient owner;
    /**
     * Access order means get moves an entry to the end, so removing from the head evicts the least
     * recently used tile.
     */
    private final LinkedHashMap<TileKey, long[]> cache = new LinkedHashMap<>(64, .75F, true);
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final Map<TileKey, Long> retry = new HashMap<>();
    private int nextId;
    private long ticks;
    private long revision;
    private long budgetTick;
    private int budget;
    private boolean denied;

    SlimeChunkClient(BiomeMapClient owner) {
        this.owner = owner;
    }

    void register() {
        ClientPlayNetworking.registerGlobalReceiver(OverlayPayloads.SlimeTile.TYPE,
                (payload, context) -> context.client().execute(() -> receive(payload)));
    }

    boolean usable() {
        return owner.available()
                && owner.rules().slimeChunks()
                && !denied
                && ClientPlayNetworking.canSend(OverlayPayloads.SlimeRequest.TYPE);
    }

    long revision() { return revision; }
    int cachedCount() { return cache.size(); }
    int pendingCount() { return pending.size(); }

    /**
     * Height is ignored, so every y of a column shares one key with y set to 0.
     */
    private static TileKey normalize(TileKey key) {
        return key.y() == 0 ? key : new TileKey(key.dimension(), 0,
                key.lod(), key.x(), key.z());
    }

    long[] bits(TileKey key) {
        if (!SlimeChunks.supported(key) || !usable()) return null;
        TileKey id = normalize(key);
        long[] hit = cache.get(id);
        if (hit != null) return hit;
        // No request is sent while 8 are outstanding, while this tile is already requested, or
        // before its rate-limit delay has passed.
        if (pending.size() >= PENDING
                || pending.values().stream().anyMatch(p -> p.key.equals(id))
                || ticks < retry.getOrDefault(id, 0L)) return null;
        // At most 12 new requests per second (20 ticks).
        if (budgetTick != ticks / 20L) {
            // ticks / 20 names the current one-second window, so the budget refills as the tick
            // count goes from 39 to 40 (window 1 to 2).
            budgetTick = ticks / 20L;
            budget = 12;
        }
        if (budget <= 0) return null;
        budget--;
        int requestId = ++nextId;
        pending.put(requestId, new Pending(id, ticks));
        ClientPlayNetworking.send(new OverlayPayloads.SlimeRequest(owner.discoverySession(), requestId, id));
        // Returns null even after a request is sent, because the bits arrive later with a revision
        // change.
        return null;
    }

    private void receive(OverlayPayloads.SlimeTile p) {
        Pending request = pending.remove(p.id());
        // The pending entry is removed first. The reply is then ignored if the id is unknown
        // (timed out or cleared), the session changed, or the key does not match.
        if (request == null || !Objects.equals(owner.discoverySession(), p.session())
                || !request.key.equals(p.key())) return;
        switch (p.state()) {
            case READY -> {
                cache.put(request.key, p.bits());
                while (cache.size() > CACHE) cache.remove(cache.keySet().iterator().next());
                revision++;
            }
            case DENIED -> { denied = true; revision++; }
            // The tile is blocked for 20 ticks after the server rate-limits it.
            case RATE_LIMIT -> retry.put(request.key, ticks + 20L);
            default -> { }
        }
    }

    void tick() {
        ticks++;
        // Requests with no reply after more than 100 ticks are dropped, which frees their slot; a
        // late reply is then ignored.
        pending.values().removeIf(p -> ticks - p.tick > TIMEOUT_TICKS);
        // The retry map is emptied all at once rather than pruned once it holds more than 512
        // entries.
        if (retry.size() > CACHE) retry.clear();
    }

    void clear() {
        // revision goes up only if something visible is being cleared.
        if (!cache.isEmpty() || denied) revision++;
        cache.clear();
        pending.clear();
        retry.clear();
        denied = false;
    }
}
