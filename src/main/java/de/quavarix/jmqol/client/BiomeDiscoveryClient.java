/*
 * Tracks which biomes the client can locate and runs server-side biome searches for the biome
 * overview. Catalog payloads fill a biome list per dimension, tile results passed to remember
 * record the first sample index of each biome, and search updates that match the pending request
 * become stored hits. target weighs visible, remembered and hit positions by distance from the
 * centre of the discovery bounds, while entries merges visible biomes with catalog-only ones.
 * Every state change bumps version, so callers and the entries cache can notice it. At most one
 * search is pending, and tick must keep running so that stale searches get cancelled.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.map.BiomeOverview;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.map.VisibleBiomeFinder;
import de.quavarix.jmqol.network.DiscoveryPayloads;
import de.quavarix.jmqol.network.MapPayloads;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

final class BiomeDiscoveryClient {
    private final BiomeMapClient owner;
    /**
     * Biome id lists keyed by dimension id. They are filled only from catalog payloads whose
     * session matches the current discovery session.
     */
    private final Map<String, List<String>> catalogs = new HashMap<>();
    /**
     * Earliest System.nanoTime value at which each dimension's catalog may be requested again.
     */
    private final Map<String, Long> catalogRetry = new HashMap<>();
    /**
     * For each tile, the first sample index at which each biome appears; it is filled by remember
     * and read by target.
     */
    private final Map<TileKey, Map<String, Integer>> known = new LinkedHashMap<>();
    /**
     * Found search results keyed by signature; insertion order lets receive evict the oldest once
     * more than 64 are held.
     */
    private final LinkedHashMap<String, VisibleBiomeFinder.Target> hits = new LinkedHashMap<>();
    private DiscoveryPayloads.SearchRequest pending;
    private DiscoveryPayloads.SearchUpdate update;
    private boolean pin;
    private long started;
    /**
     * Change counter; because mergedVersion starts at -1, the first entries call always builds the
     * list.
     */
    private long version;
    private BiomeOverview.Snapshot mergedSource;
    private long mergedVersion = -1;
    private List<BiomeOverview.Entry> merged = List.of();

    BiomeDiscoveryClient(BiomeMapClient owner) {
        this.owner = owner;
    }

    void register() {
        // Runs on the client thread and drops catalogs that arrive while the full map is off or
        // that belong to another session.
        ClientPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.Catalog.TYPE, (p, c) -> c.client().execute(() -> {
            if (owner.available() && owner.rules().fullMap() && Objects.equals(owner.discoverySession(), p.session())) {
                catalogs.put(p.dimension(), p.biomes());
                ++version;
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.SearchUpdate.TYPE, (p, c) ->
                c.client().execute(() -> receive(p)));
    }

    long version() {
        return version;
    }

    boolean busy() {
        return pending != null;
    }

    private boolean access() {
        return owner.available() && owner.rules().fullMap() && owner.discoveryBounds() != null;
    }

    /**
     * Takes the centre of the discovery bounds, clamps it to ±29,999,996 and turns it into tile
     * coordinates of 256 blocks. floorDiv rounds toward negative infinity, so a centre x of -10
     * falls in tile -1, not 0. Callers must ensure the bounds are non-null, as access() does.
     */
    private TileKey context() {
        BiomeOverview.Bounds b = owner.discoveryBounds();
        int x = (int) Math.max(-29_999_996, Math.min(29_999_996, (b.minX() + b.maxX()) / 2.0));
        int z = (int) Math.max(-29_999_996, Math.min(29_999_996, (b.minZ() + b.maxZ()) / 2.0));
        return new TileKey(b.dimension(), b.y(), 0,
            Math.floorDiv(x, 256), Math.floorDiv(z, 256));
    }

    /**
     * Sends at most one catalog request per dimension every 5 seconds until that catalog arrives.
     * The retry time is stored before sending, so an unanswered request is repeated only after the
     * wait.
     */
    private void ensureCatalog() {
        if (!access() || !ClientPlayNetworking.canSend(DiscoveryPayloads.CatalogRequest.TYPE)) return;
        TileKey key = context();
        long now = System.nanoTime();
        if (!catalogs.containsKey(key.dimension()) && now >= catalogRetry.getOrDefault(key.dimension(), 0L)) {
            catalogRetry.put(key.dimension(), now + 5_000_000_000L);
            ClientPlayNetworking.send(new DiscoveryPayloads.CatalogRequest(owner.discoverySession(), key));
        }
    }

    /**
     * The cached list is reused while both the snapshot (compared by identity) and version are
     * unchanged. Visible entries keep their order, and catalog biomes that are not visible are
     * appended as placeholder entries with zero values and NaN.
     */
    List<BiomeOverview.Entry> entries(BiomeOverview.Snapshot visible) {
        ensureCatalog();
        if (visible == mergedSource && mergedVersion == version) return merged;
        mergedSource = visible;
        mergedVersion = version;
        LinkedHashMap<String, BiomeOverview.Entry> entries = new LinkedHashMap<>();
        for (BiomeOverview.Entry e : visible.entries()) entries.put(e.biome(), e);
        if (access()) {
            for (String id : catalogs.getOrDefault(visible.dimension(), List.of())) {
                entries.putIfAbsent(id, new BiomeOverview.Entry(id, 0.0, Double.NaN, 0, 0));
            }
        }
        merged = List.copyOf(entries.values());
        return merged;
    }

    /**
     * && binds tighter than ||, so this is true when the owner is available and either the current
     * overview of that dimension lists the biome, or the full map is allowed and the dimension's
     * catalog contains it.
     */
    boolean knows(String dim, String id) {
        return owner.available() && (owner.overview().dimension().equals(dim) &&
            owner.overview().entries().stream().anyMatch(e -> e.biome().equals(id)) ||
            owner.rules().fullMap() && catalogs.getOrDefault(dim, List.of()).contains(id));
    }

    /**
     * Samples are read as unsigned short indices into the biome list. The scan stops early once as
     * many distinct ids as the list holds have been found. Ids starting with "jmqol:" are skipped,
     * and an earlier record for the same tile is replaced.
     */
    void remember(MapPayloads.Result data) {
        HashMap<String, Integer> first = new HashMap<>();
        for (int i = 0; i < data.samples().length && first.size() < data.biomes().size(); i++) {
            String id = data.biomes().get(Short.toUnsignedInt(data.samples()[i]));
            if (!id.startsWith("jmqol:")) first.putIfAbsent(id, i);
        }
        known.put(data.key(), Map.copyOf(first));
        ++version;
    }

    void forget(TileKey key) {
        known.remove(key);
        ++version;
    }

    /**
     * Holds no tile coordinates, so each dimension and height keeps one hit per biome, and a newer
     * hit replaces the older one.
     */
    private static String signature(TileKey key, String biome) {
        return key.dimension() + "/" + key.y() + "/" + biome;
    }

    /**
     * A visible target is returned as is, without comparing distances. Otherwise the nearest
     * candidate wins among remembered tiles at the bounds' dimension and y and the stored hit,
     * with distances measured from the bounds' centre.
     */
    VisibleBiomeFinder.Target target(String id) {
        VisibleBiomeFinder.Target visible = owner.visibleTarget(id);
        if (visible != null) return visible;
        if (!access()) return null;
        BiomeOverview.Bounds b = owner.discoveryBounds();
        double cx = (b.minX() + b.maxX()) / 2.0;
        double cz = (b.minZ() + b.maxZ()) / 2.0;
        VisibleBiomeFinder.Target best = null;
        for (var entry : known.entrySet()) {
            TileKey k = entry.getKey();
            Integer i = entry.getValue().get(id);
            if (i == null || k.y() != b.y() || !k.dimension().equals(b.dimension())) continue;
            VisibleBiomeFinder.Target next = new VisibleBiomeFinder.Target(k, i, id,
                Math.hypot(k.sampleX(i) - cx, k.sampleZ(i) - cz));
            if (best == null || next.distance() < best.distance()) best = next;
        }
        // Only the dimension and y of the context key matter here, because signature ignores tile
        // coordinates.
        VisibleBiomeFinder.Target hit = hits.get(signature(context(), id));
        if (hit != null) {
            VisibleBiomeFinder.Target next = new VisibleBiomeFinder.Target(hit.key(), hit.index(), id,
                Math.hypot(hit.x() - cx, hit.z() - cz));
            if (best == null || next.distance() < best.distance()) best = next;
        }
        return best;
    }

    /**
     * A target stays valid while the cached tile data still shows its biome at its index, or while
     * the hit stored under its signature points to the same tile and index.
     */
    boolean valid(VisibleBiomeFinder.Target target) {
        if (target == null || !access()) return false;
        BiomeOverview.Bounds b = owner.discoveryBounds();
        TileKey k = target.key();
        if (!k.dimension().equals(b.dimension()) || k.y() != b.y()) return false;
        MapPayloads.Result data = owner.cached(k);
        if (data != null && data.biomes().get(Short.toUnsignedInt(data.samples()[target.index()])).equals(target.biome())) return true;
        VisibleBiomeFinder.Target hit = hits.get(signature(k, target.biome()));
        return hit != null && hit.key().equals(k) && hit.index() == target.index();
    }

    boolean canSearch(String id) {
        return access() && knows(context().dimension(), id) && owner.serverPolicy().maxSearchRadiusBlocks() > 0 &&
            ClientPlayNetworking.canSend(DiscoveryPayloads.SearchRequest.TYPE);
    }

    void navigate(String id, boolean pin) {
        VisibleBiomeFinder.Target existing = target(id);
        if (existing != null) {
            if (pin) owner.markTarget(existing);
            else owner.centerTarget(existing);
        } else if (!canSearch(id)) {
            owner.notice("jmqol.search.unavailable");
        } else startSearch(id, pin);
    }

    /**
     * Any running search is cancelled first, because only one request is pending at a time. The
     * centre is snapped down to the 4-block sample grid and then clamped; for example, -7 gives
     * floorDiv(-7, 4) = -2, which becomes -8.
     */
    void startSearch(String id, boolean pin) {
        if (!canSearch(id)) {
            owner.notice("jmqol.search.unavailable");
            return;
        }
        cancel();
        TileKey k = context();
        BiomeOverview.Bounds b = owner.discoveryBounds();
        int x = Math.floorDiv((int) ((b.minX() + b.maxX()) / 2.0), 4) * 4;
        int z = Math.floorDiv((int) ((b.minZ() + b.maxZ()) / 2.0), 4) * 4;
        x = Math.max(-29_999_996, Math.min(29_999_996, x));
        z = Math.max(-29_999_996, Math.min(29_999_996, z));
        pending = new DiscoveryPayloads.SearchRequest(owner.discoverySession(), owner.discoveryId(), k, x, z, id);
        this.pin = pin;
        started = System.nanoTime();
        update = null;
        ++version;
        ClientPlayNetworking.send(pending);
    }

    /**
     * Updates for other request ids or sessions, or those arriving with nothing pending, are
     * ignored. A change of dimension or y since the request cancels the search. SEARCHING keeps
     * the request pending, any other state ends it, and a FOUND position more than radius + 1
     * blocks from the request point is discarded.
     */
    private void receive(DiscoveryPayloads.SearchUpdate next) {
        if (pending == null || !owner.available() || !owner.rules().fullMap() || next.id() != pending.id() ||
            !Objects.equals(owner.discoverySession(), next.session())) return;
        BiomeOverview.Bounds bounds = owner.discoveryBounds();
        if (bounds == null || !bounds.dimension().equals(pending.context().dimension()) ||
            bounds.y() != pending.context().y()) {
            cancel();
            return;
        }
        update = next;
        ++version;
        if (next.state() == DiscoveryPayloads.State.SEARCHING) return;
        DiscoveryPayloads.SearchRequest request = pending;
        pending = null;
        if (next.state() != DiscoveryPayloads.State.FOUND ||
            Math.hypot(next.x() - request.x(), next.z() - request.z()) > next.radius() + 1) return;
        TileKey key = new TileKey(request.context().dimension(), request.context().y(), 0,
            Math.floorDiv(next.x(), 256), Math.floorDiv(next.z(), 256));
        // 64 x 64 samples per tile, one sample per 4 blocks
        int index = Math.floorMod(next.z(), 256) / 4 * TileKey.SIZE +
            Math.floorMod(next.x(), 256) / 4;
        VisibleBiomeFinder.Target target = new VisibleBiomeFinder.Target(key, index, request.biome(),
            Math.hypot(next.x() - request.x(), next.z() - request.z()));
        hits.put(signature(key, request.biome()), target);
        while (hits.size() > 64) hits.remove(hits.keySet().iterator().next());
        if (pin) owner.markTarget(target);
        else owner.centerTarget(target);
    }

    String status() {
        // Before any update arrives, the status shows the starting message while busy; when idle
        // it notes whether the current dimension's catalog is loaded.
        if (update == null) return busy()
            ? I18n.get("jmqol.search.starting")
            : I18n.get(access() && catalogs.containsKey(context().dimension())
            ? "jmqol.search.catalog_note"
            : "jmqol.search.fallback");
        return switch (update.state()) {
            case SEARCHING -> I18n.get("jmqol.search.progress",
                update.total() == 0 ? 0L : 100L * update.checked() / update.total(), update.radius());
            case FOUND -> I18n.get("jmqol.search.found", update.x(), update.z());
            case NOT_FOUND -> I18n.get("jmqol.search.not_found", update.radius());
            case TIMED_OUT -> I18n.get("jmqol.search.timeout");
            case BUSY -> I18n.get("jmqol.search.busy");
            default -> I18n.get("jmqol.search.unavailable");
        };
    }

    /**
     * Cancels the pending search when access is lost, when the bounds move to another dimension or
     * y, or after 40 seconds. The || short-circuit means b is dereferenced only after access() has
     * confirmed that bounds exist.
     */
    void tick() {
        if (pending == null) return;
        BiomeOverview.Bounds b = owner.discoveryBounds();
        if (!access() || !b.dimension().equals(pending.context().dimension()) ||
            b.y() != pending.context().y() || System.nanoTime() - started > 40_000_000_000L) cancel();
    }

    /**
     * The server is told only when a request is pending, a connection exists and the cancel
     * channel is open. Local state is reset in every case.
     */
    void cancel() {
        if (pending != null && Minecraft.getInstance().getConnection() != null &&
            ClientPlayNetworking.canSend(MapPayloads.Cancel.TYPE)) {
            ClientPlayNetworking.send(new MapPayloads.Cancel(pending.session(), pending.id()));
        }
        pending = null;
        update = null;
        ++version;
    }

    /**
     * mergedVersion is left as is, but clearing mergedSource makes the next entries call rebuild
     * for any new snapshot.
     */
    void clear() {
        cancel();
        catalogs.clear();
        catalogRetry.clear();
        known.clear();
        hits.clear();
        mergedSource = null;
        merged = List.of();
    }
}
