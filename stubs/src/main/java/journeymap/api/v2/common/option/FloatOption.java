// Stand-in for JourneyMap's float addon option with a range and step.
package journeymap.api.v2.common.option;

public class FloatOption extends Option<Float> {
    private final float min;
    private final float max;
    private final float step;
    private final int precision;

    public FloatOption(OptionCategory category, String fieldName, String label, Float defaultValue, float min, float max, float step, int precision) {
        super(category, fieldName, label, defaultValue);
        this.min = min;
        this.max = max;
        this.step = step;
        this.precision = precision;
    }

    public float getMin() { return min; }
    public float getMax() { return max; }
    public float getStep() { return step; }
    public int getPrecision() { return precision; }
}
