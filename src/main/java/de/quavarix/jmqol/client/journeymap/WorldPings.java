/*
 * Mirrors the ping list into JourneyMap waypoints. tick() compares the pings' revision and the
 * hide preference with the values seen last. On any change it removes every waypoint it added and
 * creates one per ping again. The shown list holds exactly the waypoints JourneyMap accepted, so
 * clear() removes only those.
 */
package de.quavarix.jmqol.client.journeymap;

import de.quavarix.jmqol.JourneyMapBiomeAddon;
import de.quavarix.jmqol.client.BiomeMapClient;

import java.util.ArrayList;
import java.util.List;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.common.waypoint.Waypoint;
import journeymap.api.v2.common.waypoint.WaypointFactory;

import net.minecraft.core.BlockPos;

/**
 * Shows the current map pings as JourneyMap waypoints with a beacon and label in the world,
 * rebuilt whenever the pings or the preference change.
 */
final class WorldPings {
    private final BiomeMapClient state = BiomeMapClient.INSTANCE;
    private final List<Waypoint> shown = new ArrayList<>();
    /**
     * Starts at -1 and is set back to -1 by clear(), so the next tick rebuilds unless the pings'
     * revision is itself -1.
     */
    private long revision = -1;
    private boolean enabled;

    void tick(IClientAPI api) {
        boolean next = !this.state.preferences().hideWorldPings();
        long current = this.state.pings.revision();
        if (current == this.revision && next == this.enabled) return;
        clear(api);
        this.revision = current;
        this.enabled = next;
        if (!this.enabled) return;

        for (var ping : this.state.pings.all()) {
            var waypoint = WaypointFactory.createWaypoint(
                "jmqol",
                new BlockPos(ping.x(), ping.y(), ping.z()),
                ping.name(),
                ping.dimension(),
                false
            );
            // The mask drops the alpha byte, so 0x80FF0000 becomes 0xFF0000.
            int color = MapHud.color(ping) & 0xFFFFFF;
            waypoint.setColor(color);
            waypoint.setBeaconColor(color);
            waypoint.setShowOnMap(false);
            waypoint.setShowInWorld(true);
            waypoint.setShowBeacon(true);
            waypoint.setShowLabel(true);
            try {
                api.addWaypoint("jmqol", waypoint);
                this.shown.add(waypoint);
            } catch (Exception exception) {
                // A waypoint JourneyMap refuses is skipped.
                JourneyMapBiomeAddon.LOGGER.debug("World ping not shown", exception);
            }
        }
    }

    void clear(IClientAPI api) {
        for (var waypoint : this.shown) api.removeWaypoint("jmqol", waypoint);
        this.shown.clear();
        this.revision = -1;
    }

    int count() {
        return this.shown.size();
    }
}
