/*
 * Asks the server for structure marks per tile and caches them, using the same id matching,
 * session check and tick clock as the slime-chunk client. There is no per-second budget, though:
 * at most 4 requests are outstanding, each times out after 60 seconds, and a BUSY reply blocks the
 * tile for 40 ticks. marks may send a request, cached only reads the cache, and at hit-tests a
 * point against every cached mark.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.map.StructurePredictor;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

final class StructureClient {
    static final int CACHE = 256;
    static final int PENDING = 4;
    static final int TIMEOUT_TICKS = 20 * 60;
    static final int RETRY_TICKS = 40;

    private record Pending(TileKey key, long tick) {}

    private final BiomeMapClient owner;
    /**
     * Access-ordered, so eviction at the head drops the least recently used of at most 256 tiles.
     */
    private final LinkedHashMap<TileKey, List<OverlayPayloads.StructureMark>> cache = new LinkedHashMap<>(64, .75F, true);
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final Map<TileKey, Long> retry = new HashMap<>();
    private int nextId;
    private long ticks;
    private long revision;
    private boolean denied;

    StructureClient(BiomeMapClient owner) {
        this.owner = owner;
    }

    void register() {
        ClientPlayNetworking.registerGlobalReceiver(OverlayPayloads.StructureTile.TYPE,
                (payload, context) -> context.client().execute(() -> receive(payload)));
    }

    boolean usable() {
        return owner.available()
                && owner.rules().structures()
                && !denied
                && ClientPlayNetworking.canSend(OverlayPayloads.StructureRequest.TYPE);
    }

    long revision() { return revision; }
    int cachedCount() { return cache.size(); }
    int pendingCount() { return pending.size(); }

    private static TileKey normalize(TileKey key) {
        // Height is ignored, so every y of a column shares one key with y set to 0.
        return key.y() == 0 ? key : new TileKey(key.dimension(), 0,
                key.lod(), key.x(), key.z());
    }

    List<OverlayPayloads.StructureMark> marks(TileKey key) {
        if (!StructurePredictor.supported(key) || !usable()) return null;
        TileKey id = normalize(key);
        List<OverlayPayloads.StructureMark> hit = cache.get(id);
        if (hit != null) return hit;
        // No request is sent while 4 are outstanding, while this tile is already requested, or
        // before its BUSY delay has passed.
        if (pending.size() >= PENDING
                || pending.values().stream().anyMatch(p -> p.key.equals(id))
                || ticks < retry.getOrDefault(id, 0L)) return null;
        int requestId = ++nextId;
        pending.put(requestId, new Pending(id, ticks));
        ClientPlayNetworking.send(
                new OverlayPayloads.StructureRequest(owner.discoverySession(), requestId, id));
        // Returns null after sending; the marks show up in a later call once revision changes.
        return null;
    }

    /**
     * Never sends a request, so it is a read-only view of what has already arrived.
     */
    List<OverlayPayloads.StructureMark> cached(TileKey key) {
        return StructurePredictor.supported(key) && usable()
                ? cache.get(normalize(key)) : null;
    }

    OverlayPayloads.StructureMark at(String dimension, int x, int z, Set<String> hidden) {
        OverlayPayloads.StructureMark best = null;
        // Goes through every cached tile of the dimension; iterating does not change the map's
        // access order.
        for (var e : cache.entrySet()) {
            if (!e.getKey().dimension().equals(dimension)) continue;
            for (OverlayPayloads.StructureMark m : e.getValue()) {
                // Skips hidden structures and marks whose bounds, inclusive at both ends, do not
                // contain the point.
                if (hidden.contains(m.structure()) || x < m.minX() || x > m.maxX()
                        || z < m.minZ() || z > m.maxZ()) continue;
                // Prefer the smallest mark that contains the point.
                if (best == null || area(m) < area(best)) best = m;
            }
        }
        return best;
    }

    private static long area(OverlayPayloads.StructureMark m) {
        // Bounds are inclusive, so minX 0 and maxX 15 give a width of 16, and 16 by 16 gives 256.
        // The long cast keeps large spans from overflowing.
        return ((long) m.maxX() - m.minX() + 1) * ((long) m.maxZ() - m.minZ() + 1);
    }

    private void receive(OverlayPayloads.StructureTile p) {
        Pending request = pending.remove(p.id());
        // The pending entry is removed first. The reply is then ignored if its id is unknown, the
        // session changed, or the key does not match.
        if (request == null || !Objects.equals(owner.discoverySession(), p.session())
                || !request.key.equals(p.key())) return;
        switch (p.state()) {
            case READY -> {
                cache.put(request.key, p.marks());
                while (cache.size() > CACHE) cache.remove(cache.keySet().iterator().next());
                revision++;
            }
            case DENIED -> { denied = true; revision++; }
            // After a BUSY reply the tile is blocked for 40 ticks.
            case BUSY -> retry.put(request.key, ticks + RETRY_TICKS);
            default -> { }
        }
    }

    void tick() {
        ticks++;
        // Requests with no reply after more than 1200 ticks are dropped, which frees one of the 4
        // slots.
        pending.values().removeIf(p -> ticks - p.tick > TIMEOUT_TICKS);
        // The retry map is emptied all at once once it holds more than 256 entries.
        if (retry.size() > CACHE) retry.clear();
    }

    void clear() {
        // revision goes up only when cached marks or the denied state are actually cleared.
        if (!cache.isEmpty() || denied) revision++;
        cache.clear();
        pending.clear();
        retry.clear();
        denied = false;
    }
}
