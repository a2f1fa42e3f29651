// Stand-in for JourneyMap's addon option category; categories and their options are kept in order.
package journeymap.api.v2.common.option;

import java.util.ArrayList;
import java.util.List;

public class OptionCategory {
    /** Every category created, in creation order (read by the addon options screen). */
    private static final List<OptionCategory> ALL = new ArrayList<>();

    private final String modId;
    private final String key;
    private final List<Option<?>> options = new ArrayList<>();

    public OptionCategory(String modId, String key) {
        this.modId = modId;
        this.key = key;
        ALL.add(this);
    }

    public String getModId() { return modId; }
    public String getKey() { return key; }
    /** "modId:key", the name JourneyMap files the category under. */
    public String getName() { return modId + ":" + key; }
    public List<Option<?>> getOptions() { return options; }

    public static List<OptionCategory> all() {
        return List.copyOf(ALL);
    }
}
