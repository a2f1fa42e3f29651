// Stand-in for JourneyMap's registry events (options, info slots), fired once at start.
package journeymap.api.v2.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public class RegistryEvent {
    /** Mods create their options (OptionCategory, BooleanOption, ...) while this fires. */
    public static class OptionsRegistryEvent extends RegistryEvent {
    }

    public static class InfoSlotRegistryEvent extends RegistryEvent {
        /** A registered info slot: its text supplier and refresh interval. */
        public record Slot(String modId, String key, long refreshMillis, Supplier<String> supplier) {
        }

        private final Map<String, Slot> slots = new LinkedHashMap<>();

        public void register(String modId, String key, long refreshMillis, Supplier<String> supplier) {
            slots.put(key, new Slot(modId, key, refreshMillis, supplier));
        }

        public Map<String, Slot> slots() {
            return slots;
        }
    }
}
