// Stand-in for JourneyMap's waypoint factory.
package journeymap.api.v2.common.waypoint;

import net.minecraft.core.BlockPos;

public final class WaypointFactory {
    private WaypointFactory() {
    }

    public static Waypoint createWaypoint(String modId, BlockPos pos, String name, String dimension, boolean persistent) {
        return new Waypoint(modId, pos, name, dimension, persistent);
    }
}
