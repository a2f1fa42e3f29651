// Stand-in for JourneyMap's option row widget: shows an addon option's value and changes it when pressed.
package journeymap.client.ui.option;

import journeymap.api.v2.common.option.BooleanOption;
import journeymap.api.v2.common.option.EnumOption;
import journeymap.api.v2.common.option.FloatOption;
import journeymap.api.v2.common.option.IntegerOption;
import journeymap.api.v2.common.option.KeyedEnum;
import journeymap.api.v2.common.option.Option;
import journeymap.client.ui.component.buttons.Button;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public class OptionButton extends Button {
    private final Option<?> option;

    public OptionButton(Option<?> option) {
        super(200, 18, "", button -> ((OptionButton) button).cycle());
        this.option = option;
        refresh();
    }

    public Option<?> getOption() {
        return option;
    }

    /** Reads the option's value again into the row's text. */
    public void refresh() {
        Object value = option.get();
        String shown = value instanceof KeyedEnum keyed ? tr(keyed.getKey())
                : value instanceof Boolean on ? (on ? "On" : "Off") : String.valueOf(value);
        setMessage(Component.literal(tr(option.getLabel()) + ": " + shown));
    }

    /** One press: a switch flips, a choice moves to the next value, a number steps up (wrapping). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void cycle() {
        if (option instanceof BooleanOption b) {
            b.set(!Boolean.TRUE.equals(b.get()));
        } else if (option instanceof EnumOption e) {
            Enum[] values = e.getValues();
            Enum current = (Enum) e.get();
            e.set(values[current == null ? 0 : (current.ordinal() + 1) % values.length]);
        } else if (option instanceof IntegerOption i) {
            int next = (i.get() == null ? i.getMin() : i.get()) + 1;
            i.set(next > i.getMax() ? i.getMin() : next);
        } else if (option instanceof FloatOption f) {
            float next = (f.get() == null ? f.getMin() : f.get()) + f.getStep();
            f.set(next > f.getMax() + 1e-6f ? f.getMin() : Math.round(next / f.getStep()) * f.getStep());
        }
        refresh();
    }

    private static String tr(String key) {
        return Language.getInstance().getOrDefault(key, key);
    }
}
