// Stand-in for JourneyMap's grid of map tiles, keyed by region.
package journeymap.client.render.map;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class TileGrid<K, V> {
    private final Map<K, V> tiles = new LinkedHashMap<>();

    public synchronized Collection<V> values() {
        return new ArrayList<>(tiles.values());
    }

    public synchronized V get(K key) {
        return tiles.get(key);
    }

    public synchronized V computeIfAbsent(K key, Function<K, V> make) {
        return tiles.computeIfAbsent(key, make);
    }

    /** Keeps only the keys still wanted; returns the dropped tiles. */
    public synchronized Collection<V> retain(Collection<K> keys) {
        Collection<V> dropped = new ArrayList<>();
        tiles.entrySet().removeIf(entry -> {
            if (keys.contains(entry.getKey())) {
                return false;
            }
            dropped.add(entry.getValue());
            return true;
        });
        return dropped;
    }

    public synchronized void clear() {
        tiles.clear();
    }
}
