// Stand-in for JourneyMap's integer addon option with a range.
package journeymap.api.v2.common.option;

public class IntegerOption extends Option<Integer> {
    private final int min;
    private final int max;

    public IntegerOption(OptionCategory category, String fieldName, String label, Integer defaultValue, int min, int max) {
        super(category, fieldName, label, defaultValue);
        this.min = min;
        this.max = max;
    }

    public int getMin() { return min; }
    public int getMax() { return max; }
}
