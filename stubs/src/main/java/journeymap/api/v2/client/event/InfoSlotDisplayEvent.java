// Stand-in for JourneyMap's minimap info slot display event.
package journeymap.api.v2.client.event;

import java.util.ArrayList;
import java.util.List;

public class InfoSlotDisplayEvent {
    public enum Position { Top, Bottom }

    /** A slot key placed on the minimap. */
    public record Placed(String key, Position position) {
    }

    private final List<Placed> placed = new ArrayList<>();

    public void addLast(String key, Position position) {
        placed.add(new Placed(key, position));
    }

    public List<Placed> placed() {
        return placed;
    }
}
