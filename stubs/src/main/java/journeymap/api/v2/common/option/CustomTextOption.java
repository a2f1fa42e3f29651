// Stand-in for JourneyMap's free-text addon option.
package journeymap.api.v2.common.option;

public class CustomTextOption extends Option<String> {
    public CustomTextOption(OptionCategory category, String fieldName, String label, String defaultValue) {
        super(category, fieldName, label, defaultValue);
    }
}
