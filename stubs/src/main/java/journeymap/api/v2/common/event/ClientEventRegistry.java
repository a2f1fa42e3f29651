// Stand-in for JourneyMap's client event registry.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.MappingEvent;
import journeymap.api.v2.client.event.RegistryEvent;

public final class ClientEventRegistry {
    public static final Event<RegistryEvent.OptionsRegistryEvent> OPTIONS_REGISTRY_EVENT = new Event<>();
    public static final Event<RegistryEvent.InfoSlotRegistryEvent> INFO_SLOT_REGISTRY_EVENT = new Event<>();
    public static final Event<MappingEvent> MAPPING_EVENT = new Event<>();

    private ClientEventRegistry() {
    }
}
