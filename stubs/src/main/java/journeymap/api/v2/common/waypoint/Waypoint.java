// Stand-in for JourneyMap's waypoint.
package journeymap.api.v2.common.waypoint;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public class Waypoint {
    private final String guid = UUID.randomUUID().toString();
    private final String modId;
    private final BlockPos blockPos;
    private final String name;
    private final String dimension;
    private final boolean persistent;
    private String description = "";
    private int color = 0xffffff;
    private int beaconColor = 0xffffff;
    private boolean showOnMap = true;
    private boolean showInWorld = true;
    private boolean showBeacon = true;
    private boolean showLabel = true;

    Waypoint(String modId, BlockPos blockPos, String name, String dimension, boolean persistent) {
        this.modId = modId;
        this.blockPos = blockPos;
        this.name = name;
        this.dimension = dimension;
        this.persistent = persistent;
    }

    public String getGuid() { return guid; }
    public String getModId() { return modId; }
    public BlockPos getBlockPos() { return blockPos; }
    public String getName() { return name; }
    public String getPrimaryDimension() { return dimension; }
    public boolean isPersistent() { return persistent; }
    public String getDescription() { return description; }
    public int getColor() { return color; }
    public int getBeaconColor() { return beaconColor; }
    public boolean isShowOnMap() { return showOnMap; }
    public boolean isShowInWorld() { return showInWorld; }
    public boolean isShowBeacon() { return showBeacon; }
    public boolean isShowLabel() { return showLabel; }

    public void setDescription(String description) { this.description = description; }
    public void setColor(int color) { this.color = color; }
    public void setBeaconColor(int color) { this.beaconColor = color; }
    public void setShowOnMap(boolean show) { this.showOnMap = show; }
    public void setShowInWorld(boolean show) { this.showInWorld = show; }
    public void setShowBeacon(boolean show) { this.showBeacon = show; }
    public void setShowLabel(boolean show) { this.showLabel = show; }
}
