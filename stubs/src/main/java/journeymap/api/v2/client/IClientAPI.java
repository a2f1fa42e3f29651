// Stand-in for JourneyMap's client API: shown overlays, waypoints, UI states, data folders.
package journeymap.api.v2.client;

import java.io.File;

import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.waypoint.Waypoint;

public interface IClientAPI {
    /** Shows the overlay, or updates it when it is already shown. */
    void show(Overlay overlay) throws Exception;

    void remove(Overlay overlay);

    /** The UI's state, or null when that UI has none. */
    UIState getUIState(Context.UI ui);

    /** {@code <worldDir>/addon-data/<modId>} while mapping, else null. */
    File getDataPath(String modId);

    void addWaypoint(String modId, Waypoint waypoint);

    void removeWaypoint(String modId, Waypoint waypoint);

    Waypoint getWaypoint(String modId, String guid);
}
