/*
 * Predicts structure locations for map tiles on a single low-priority worker thread. On the server
 * thread a request is checked for access and limits, counted, and then handed to the worker. The
 * worker computes marks with a shared concurrent cache and posts delivery back to the server
 * thread. A generation counter, read by both threads, lets clear() and stop() make in-flight jobs
 * drop their results, and since clear() also resets the counters, stale deliveries must not
 * decrement them again. start() must run before any request can be accepted.
 */
package de.quavarix.jmqol.server;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.config.BiomeMapRules;
import de.quavarix.jmqol.map.BiomeCustomization;
import de.quavarix.jmqol.map.StructurePredictor;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.map.TokenBucket;
import de.quavarix.jmqol.network.OverlayPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Runs structure prediction off the server thread; clear() invalidates jobs in flight. */
final class StructureServer {
    /**
     * PER_PLAYER caps in-flight jobs per player, QUEUE caps jobs across all players, RATE goes to
     * each player's TokenBucket, and CACHE is the entry count at which the cache is wiped.
     */
    static final int PER_PLAYER = 4, QUEUE = 64, RATE = 8, CACHE = 200_000;
    private final BiomeMapServer owner;
    /**
     * Concurrent because the worker reads and writes it while clear() runs on the server thread;
     * Optional.empty() records candidates found to hold nothing.
     */
    private final Map<String, Optional<StructurePredictor.Found>> cache = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> active = new HashMap<>();
    private final Map<UUID, TokenBucket> limits = new HashMap<>();
    /**
     * Bumped by clear(); jobs capture it at submit time and compare it later to detect
     * invalidation.
     */
    private volatile int generation;
    private volatile boolean warned;
    private ExecutorService worker;
    private MinecraftServer server;
    /**
     * Jobs accepted but not yet delivered, across all players, and touched only on the server
     * thread.
     */
    private int queued;

    StructureServer(BiomeMapServer owner) { this.owner = owner; }

    void register() {
        ServerPlayNetworking.registerGlobalReceiver(OverlayPayloads.StructureRequest.TYPE,
                (payload, context) -> context.server().execute(() -> request(context.player(), payload)));
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> s.execute(() -> {
            limits.remove(h.player.getUUID());
            active.remove(h.player.getUUID());
        }));
    }

    void start(MinecraftServer server) {
        // Shuts down any earlier worker and invalidates its jobs before a new one replaces it.
        stop();
        this.server = server;
        // A daemon thread does not keep the JVM alive, and minimum priority favours the server
        // tick.
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "QoL structure prediction");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    }

    void stop() {
        clear();
        // shutdownNow interrupts a running job, which predict notices through the interrupt check.
        if (worker != null) worker.shutdownNow();
        worker = null;
        server = null;
    }

    void clear() {
        generation++;
        cache.clear();
        active.clear();
        limits.clear();
        queued = 0;
    }

    int queued() { return queued; }

    private void request(ServerPlayer player, OverlayPayloads.StructureRequest r) {
        if (!ServerPlayNetworking.canSend(player, OverlayPayloads.StructureTile.TYPE)) return;
        StructurePredictor.Context context = owner.structureContext(player, r.session(), r.key());
        if (context == null || worker == null) {
            reply(player, r, OverlayPayloads.StructureState.DENIED, List.of());
            return;
        }
        UUID id = player.getUUID();
        TokenBucket bucket = limits.computeIfAbsent(id, k -> new TokenBucket(RATE, System.nanoTime()));
        // Short-circuit order means a token is taken only when the count limits already allow the
        // job, so BUSY replies caused by full queues spend no tokens.
        if (active.getOrDefault(id, 0) >= PER_PLAYER || queued >= QUEUE || !bucket.take(System.nanoTime())) {
            reply(player, r, OverlayPayloads.StructureState.BUSY, List.of());
            return;
        }
        // Counts rise before submission and are rolled back in the catch if the executor rejects
        // the job.
        active.merge(id, 1, Integer::sum);
        queued++;
        int gen = generation;
        BiomeMapRules rules = owner.rules(player);
        // The server is captured now because stop() may null the field while the job is running.
        MinecraftServer target = server;
        try {
            worker.execute(() -> {
                // A job invalidated before it starts skips prediction, and the resulting null
                // marks travel on to deliver.
                List<OverlayPayloads.StructureMark> marks = gen == generation ? predict(context, r.key(), rules, gen) : null;
                target.execute(() -> deliver(id, r, gen, marks));
            });
        } catch (RejectedExecutionException e) {
            active.merge(id, -1, Integer::sum);
            queued--;
            reply(player, r, OverlayPayloads.StructureState.BUSY, List.of());
        }
    }

    private void deliver(UUID id, OverlayPayloads.StructureRequest r, int gen, List<OverlayPayloads.StructureMark> marks) {
        // Stale results are dropped without decrementing, because clear() already zeroed the
        // counters.
        if (gen != generation) return;
        // Removes the entry when the count reaches zero, e.g. n=1 removes it and n=3 becomes 2.
        active.computeIfPresent(id, (k, n) -> n > 1 ? n - 1 : null);
        queued = Math.max(0, queued - 1);
        ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(id);
        if (player == null || !ServerPlayNetworking.canSend(player, OverlayPayloads.StructureTile.TYPE)) return;
        // Null marks mean prediction failed or was abandoned (BUSY), and access is checked again
        // because it may have been withdrawn while the job ran (DENIED).
        if (marks == null || owner.structureContext(player, r.session(), r.key()) == null) {
            reply(player, r, marks == null ? OverlayPayloads.StructureState.BUSY : OverlayPayloads.StructureState.DENIED, List.of());
            return;
        }
        // Marks are filtered again by the player's current rules, since the rules may have changed
        // since submission.
        BiomeMapRules rules = owner.rules(player);
        reply(player, r, OverlayPayloads.StructureState.READY,
                marks.stream().filter(m -> rules.structureAllowed(m.structure())).toList());
    }

    private List<OverlayPayloads.StructureMark> predict(StructurePredictor.Context c, TileKey key, BiomeMapRules rules, int gen) {
        // Converts the tile's block bounds to chunks, e.g. minX -512 with span 512 gives chunk X
        // -32 to -1.
        int minX = Math.floorDiv(key.minX(), 16), minZ = Math.floorDiv(key.minZ(), 16), side = key.span() / 16;
        List<OverlayPayloads.StructureMark> marks = new ArrayList<>();
        try {
            for (StructurePredictor.Candidate candidate : StructurePredictor.candidates(
                    c.state(), minX, minZ, minX + side - 1, minZ + side - 1)) {
                // Checked for each candidate so that clear() or shutdownNow stops long scans
                // early.
                if (gen != generation || Thread.currentThread().isInterrupted()) return null;
                String cacheKey = key.dimension() + "|"
                        + candidate.set().unwrapKey().map(Object::toString).orElse("?")
                        + "|" + candidate.chunkX() + "|" + candidate.chunkZ();
                Optional<StructurePredictor.Found> found = cache.get(cacheKey);
                if (found == null) {
                    found = evaluate(c, candidate);
                    // The cache is wiped entirely when full instead of evicting entries, and
                    // results are cached before rule filtering so any player's rules can reuse
                    // them.
                    if (cache.size() >= CACHE) cache.clear();
                    cache.put(cacheKey, found);
                }
                found.filter(f -> rules.structureAllowed(f.structure())).ifPresent(f -> {
                    // Caps the number of marks in one response.
                    if (marks.size() < OverlayPayloads.StructureTile.LIMIT) marks.add(new OverlayPayloads.StructureMark(f.structure(),
                            f.minX(), f.minZ(), f.maxX(), f.maxZ()));
                });
            }
            return marks;
        } catch (RuntimeException e) {
            warn(e);
            return null;
        }
    }

    /**
     * A failed evaluation returns empty, and predict caches that, so the same candidate is not
     * retried until the cache is cleared.
     */
    private Optional<StructurePredictor.Found> evaluate(StructurePredictor.Context c, StructurePredictor.Candidate candidate) {
        try {
            Optional<StructurePredictor.Found> found = StructurePredictor.evaluate(c, candidate);
            // A bad registry/predictor result must skip one structure, not crash the server.
            if (found.isPresent()) BiomeCustomization.validateId(found.get().structure());
            return found;
        } catch (RuntimeException e) {
            warn(e);
            return Optional.empty();
        }
    }

    private void warn(RuntimeException e) {
        // Only the first failure for the life of this object is logged, because clear() never
        // resets the flag.
        if (warned) return;
        warned = true;
        JourneyMapBiomeAddon.LOGGER.warn("Structure prediction skipped a structure", e);
    }

    private static void reply(ServerPlayer player, OverlayPayloads.StructureRequest r, OverlayPayloads.StructureState state,
                              List<OverlayPayloads.StructureMark> marks) {
        ServerPlayNetworking.send(player, new OverlayPayloads.StructureTile(r.session(), r.id(), r.key(), state, marks));
    }
}
