// Stand-in for JourneyMap's minimap event registry.
package journeymap.api.v2.common.event;

import journeymap.api.v2.client.event.InfoSlotDisplayEvent;

public final class MinimapEventRegistry {
    public static final Event<InfoSlotDisplayEvent> INFO_SLOT_DISPLAY_EVENT = new Event<>();

    private MinimapEventRegistry() {
    }
}
