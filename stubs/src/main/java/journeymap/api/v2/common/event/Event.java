// Stand-in for JourneyMap's event holder: mods subscribe, JourneyMap fires synchronously.
package journeymap.api.v2.common.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
    private record Listener<T>(String modId, Consumer<T> handler) {
    }

    private final List<Listener<T>> listeners = new ArrayList<>();

    public void subscribe(String modId, Consumer<T> handler) {
        listeners.add(new Listener<>(modId, handler));
    }

    /** Calls every subscriber in order on the calling (client) thread; returns the event. */
    public T fire(T event) {
        for (Listener<T> listener : List.copyOf(listeners)) {
            listener.handler().accept(event);
        }
        return event;
    }
}
