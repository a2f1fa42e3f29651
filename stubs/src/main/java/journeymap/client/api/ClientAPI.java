// Stand-in for JourneyMap's client API implementation: keeps what addons show and the maps' states.
package journeymap.client.api;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Overlay;
import journeymap.api.v2.client.util.UIState;
import journeymap.api.v2.common.Context;
import journeymap.api.v2.common.waypoint.Waypoint;

public final class ClientAPI implements IClientAPI {
    public static final ClientAPI INSTANCE = new ClientAPI();

    private final Map<String, Overlay> overlays = new LinkedHashMap<>();
    private final Map<String, Waypoint> waypoints = new LinkedHashMap<>();
    private final Map<Context.UI, UIState> states = new EnumMap<>(Context.UI.class);
    private File worldDir;

    private ClientAPI() {
    }

    @Override
    public synchronized void show(Overlay overlay) throws Exception {
        if (overlay == null || overlay.getModId() == null) {
            throw new IllegalArgumentException("Overlay without a mod id");
        }
        overlays.put(overlay.getId(), overlay);
    }

    @Override
    public synchronized void remove(Overlay overlay) {
        if (overlay != null) {
            overlays.remove(overlay.getId());
        }
    }

    @Override
    public synchronized UIState getUIState(Context.UI ui) {
        return states.get(ui);
    }

    @Override
    public synchronized File getDataPath(String modId) {
        return worldDir == null ? null : new File(new File(worldDir, "addon-data"), modId);
    }

    @Override
    public synchronized void addWaypoint(String modId, Waypoint waypoint) {
        if (!modId.equals(waypoint.getModId())) {
            throw new IllegalArgumentException("Waypoint of " + waypoint.getModId() + " added by " + modId);
        }
        waypoints.put(waypoint.getGuid(), waypoint);
    }

    @Override
    public synchronized void removeWaypoint(String modId, Waypoint waypoint) {
        if (waypoint != null) {
            waypoints.remove(waypoint.getGuid());
        }
    }

    @Override
    public synchronized Waypoint getWaypoint(String modId, String guid) {
        Waypoint waypoint = waypoints.get(guid);
        return waypoint != null && waypoint.getModId().equals(modId) ? waypoint : null;
    }

    /** The overlays shown now, lowest display order first. */
    public synchronized List<Overlay> overlays() {
        List<Overlay> list = new ArrayList<>(overlays.values());
        list.sort(java.util.Comparator.comparingInt(Overlay::getDisplayOrder));
        return list;
    }

    public synchronized List<Waypoint> waypoints() {
        return new ArrayList<>(waypoints.values());
    }

    public synchronized void setUIState(Context.UI ui, UIState state) {
        if (state == null) {
            states.remove(ui);
        } else {
            states.put(ui, state);
        }
    }

    /** The world folder being mapped ({@code journeymap/data/sp/<world>}), or null. */
    public synchronized File worldDir() {
        return worldDir;
    }

    public synchronized void setWorldDir(File worldDir) {
        this.worldDir = worldDir;
    }
}
