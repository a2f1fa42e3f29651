// Stand-in for JourneyMap's Overlay: a displayable shape or image on the maps.
package journeymap.api.v2.client.display;

import java.util.UUID;

import journeymap.api.v2.common.Context;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class Overlay {
    private final String modId;
    private final String id = UUID.randomUUID().toString();
    private ResourceKey<Level> dimension;
    private Context.UI[] activeUIs = {Context.UI.Any};
    private Context.MapType[] activeMapTypes = {Context.MapType.Any};
    private int displayOrder;
    private String title;

    protected Overlay(String modId) {
        this.modId = modId;
    }

    public String getModId() { return modId; }
    public String getId() { return id; }
    public ResourceKey<Level> getDimension() { return dimension; }
    public Context.UI[] getActiveUIs() { return activeUIs; }
    public Context.MapType[] getActiveMapTypes() { return activeMapTypes; }
    public int getDisplayOrder() { return displayOrder; }
    public String getTitle() { return title; }

    public Overlay setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; return this; }
    public Overlay setActiveUIs(Context.UI[] uis) { this.activeUIs = uis.clone(); return this; }
    public Overlay setActiveMapTypes(Context.MapType[] types) { this.activeMapTypes = types.clone(); return this; }
    public Overlay setDisplayOrder(int order) { this.displayOrder = order; return this; }
    public Overlay setTitle(String title) { this.title = title; return this; }

    /** True when the overlay shows on that UI. */
    public boolean shownOn(Context.UI ui) {
        for (Context.UI each : activeUIs) {
            if (each == ui || each == Context.UI.Any) {
                return true;
            }
        }
        return false;
    }
}
