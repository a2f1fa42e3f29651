// Stand-in for JourneyMap's enum addon option.
package journeymap.api.v2.common.option;

public class EnumOption<E extends Enum<E> & KeyedEnum> extends Option<E> {
    public EnumOption(OptionCategory category, String fieldName, String label, E defaultValue) {
        super(category, fieldName, label, defaultValue);
    }

    /** The constants a widget cycles through. */
    public E[] getValues() {
        return getDefault().getDeclaringClass().getEnumConstants();
    }
}
