// Stand-in for JourneyMap's boolean addon option.
package journeymap.api.v2.common.option;

public class BooleanOption extends Option<Boolean> {
    private final boolean master;

    public BooleanOption(OptionCategory category, String fieldName, String label, Boolean defaultValue, boolean master) {
        super(category, fieldName, label, defaultValue);
        this.master = master;
    }

    public boolean isMaster() { return master; }
}
