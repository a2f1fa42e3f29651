/*
 * A bounded least-recently-used cache of worldgen samples keyed by dimension and a position
 * (quart coordinates for biomes, block x and z for heights). Only the server thread uses it. A
 * loader that throws stores nothing and the exception reaches the caller.
 */
package de.quavarix.jmqol.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class SamplingCache<T> {
    private record Key(String dimension, int x, int y, int z) {}

    private final int capacity;
    private final LinkedHashMap<Key, T> entries;
    private long hits, misses;

    SamplingCache(int capacity) {
        this.capacity = capacity;
        this.entries = new LinkedHashMap<>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Key, T> eldest) { return size() > SamplingCache.this.capacity; }
        };
    }

    T sample(String dimension, int x, int y, int z, Supplier<T> loader) {
        Key key = new Key(dimension, x, y, z);
        T value = entries.get(key);
        if (value != null) { hits++; return value; }
        misses++;
        value = loader.get();
        entries.put(key, value);
        return value;
    }

    long hits() { return hits; }
    long misses() { return misses; }
    void clear() { entries.clear(); }
}
