/*
 * Keeps biome tiles on disk, one folder per server, world, fingerprint and token, and runs every
 * read, write, trim and reset on one daemon thread whose queue holds at most 128 tasks. Read
 * results are passed back to the client thread through Minecraft.execute. activate sets the scope,
 * and load and save do nothing until it has. A generation counter goes up on every scope change or
 * reset, so late results from an older scope are dropped. Tiles that were not found or took too
 * long are kept in missed, so they are not read again until they are saved or the scope changes.
 */
package de.quavarix.jmqol.client;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.cache.BiomeTileStore;
import de.quavarix.jmqol.map.TileKey;
import de.quavarix.jmqol.network.MapPayloads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

final class PersistentBiomeCache {
    private final BiomeTileStore store = new BiomeTileStore(FabricLoader.getInstance().getGameDir().resolve("jmqol/biome-cache"));
    /**
     * With one thread, disk tasks run one at a time in the order they were queued. When the
     * 128-slot queue is full, execute throws RejectedExecutionException, and submit turns that
     * into false.
     */
    private final ThreadPoolExecutor disk = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(128), runnable -> {
        Thread thread = new Thread(runnable, "jmqol-biome-cache");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<TileKey> loading = new HashSet<>();
    /**
     * Insertion order lets load drop the oldest keys first once more than 4096 are held.
     */
    private final Set<TileKey> missed = new LinkedHashSet<>();
    private BiomeTileStore.Scope scope;
    /**
     * Each read and reset keeps a copy of this value, and its result is thrown away when the copy
     * no longer matches.
     */
    private long generation;
    private int writes;
    private int hits;
    private boolean warned;
    /**
     * Stays true while a store reset is queued or running, and load starts no reads during that
     * time.
     */
    private boolean resetting;
    private final Map<TileKey, Long> started = new HashMap<>();

    boolean ready() {
        return scope != null;
    }

    int hits() {
        return hits;
    }

    void activate(MapPayloads.CacheIdentity identity, String cacheToken) {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        BiomeTileStore.Scope next = identity == null ? null : new BiomeTileStore.Scope(server == null ? "singleplayer" : server.ip,
                identity.world(), identity.fingerprint(), cacheToken);
        // Scopes are compared with Objects.equals, so calling again with the same identity and
        // token keeps in-flight reads and misses, while any change clears them.
        if (!Objects.equals(next, scope)) {
            scope = next;
            generation++;
            loading.clear();
            started.clear();
            missed.clear();
            resetting = false;
        }
    }

    void close() {
        // A null identity makes the scope null, so ready() becomes false and pending read results
        // are dropped.
        activate(null, "");
    }

    boolean loading(TileKey key) {
        Long since = started.get(key);
        // Give up on reads that have been pending for more than ten seconds.
        if (since != null && System.nanoTime() - since > 10_000_000_000L) {
            loading.remove(key);
            started.remove(key);
            missed.add(key);
        }
        return loading.contains(key);
    }

    void load(TileKey key, UUID session, Consumer<BiomeTileStore.Tile> accept) {
        // A read is refused when there is no scope, a reset is pending, the key is a known miss,
        // 32 reads are already in flight, or this key is already loading.
        if (scope == null || resetting || missed.contains(key) || loading.size() >= 32 || !loading.add(key)) {
            return;
        }
        // The scope and generation are copied now, so the background read targets this scope and
        // its result can be checked on the client thread.
        BiomeTileStore.Scope bound = scope;
        started.put(key, System.nanoTime());
        long token = generation;
        if (!submit(() -> {
            Optional<BiomeTileStore.Tile> result = Optional.empty();
            try {
                result = store.read(bound, key, session);
            } catch (Exception exception) {
                warn(exception);
            }
            Optional<BiomeTileStore.Tile> value = result;
            // The tracking sets and the hit count are updated back on the client thread.
            Minecraft.getInstance().execute(() -> {
                if (token != generation) return;
                loading.remove(key);
                started.remove(key);
                if (value.isPresent()) {
                    hits++;
                    accept.accept(value.get());
                } else {
                    missed.add(key);
                    while (missed.size() > 4096) missed.remove(missed.iterator().next());
                }
            });
        })) {
            // If the queue was full, the key is released at once so a later call can try again.
            loading.remove(key);
            started.remove(key);
        }
    }

    void save(MapPayloads.Result result, short[] heights) {
        if (scope == null) return;
        // Saving removes an earlier miss, so this tile can be read from disk again.
        missed.remove(result.key());
        BiomeTileStore.Scope bound = scope;
        BiomeTileStore.Tile tile = new BiomeTileStore.Tile(result, heights);
        submit(() -> {
            try {
                store.write(bound, tile);
                // Trims on the 1st, 65th, 129th and every later 64th write.
                if (++writes % 64 == 1) store.trim();
            } catch (Exception exception) {
                warn(exception);
            }
        });
    }

    void reset(MapPayloads.CacheIdentity identity) {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        // With no identity the active scope is reset; otherwise a scope is built from the identity
        // with an empty token.
        BiomeTileStore.Scope bound = identity == null ? scope : new BiomeTileStore.Scope(server == null ? "singleplayer"
                : server.ip, identity.world(), identity.fingerprint(), "");
        if (bound == null) return;
        // Raising the generation makes the client thread ignore results from reads already queued.
        long token = ++generation;
        loading.clear();
        started.clear();
        missed.clear();
        resetting = true;
        Runnable reset = () -> {
            try {
                store.reset(bound);
            } catch (Exception exception) {
                warn(exception);
            } finally {
                // Because this runs in finally, resetting is cleared even if store.reset throws.
                // The token check leaves it set if a newer reset or scope change came in since.
                Minecraft.getInstance().execute(() -> {
                    if (token == generation) resetting = false;
                });
            }
        };
        // If the queue is full, all waiting writes and reads are thrown away so the reset can
        // still be queued. Their keys were already cleared above.
        if (!submit(reset)) {
            disk.getQueue().clear();
            submit(reset);
        }
    }

    void shutdown() {
        // Waits up to two seconds for queued tasks. Anything still running goes on in the daemon
        // thread, which does not keep the JVM alive.
        disk.shutdown();
        try {
            disk.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean submit(Runnable task) {
        try {
            disk.execute(task);
            return true;
        } catch (RejectedExecutionException ignored) {
            return false;
        }
    }

    private void warn(Exception exception) {
        // Only the first failure is logged.
        if (!warned) {
            warned = true;
            JourneyMapBiomeAddon.LOGGER.warn("Saved biome data unavailable; falling back to live server requests", exception);
        }
    }
}
