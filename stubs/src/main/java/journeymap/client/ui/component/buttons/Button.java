// Stand-in for JourneyMap's Button: a game button built from a size and a plain label, with an enabled flag and tooltip lines.
package journeymap.client.ui.component.buttons;

import java.util.List;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public class Button extends net.minecraft.client.gui.components.Button {
    private List<String> tooltipLines = List.of();

    public Button(int width, int height, String label, OnPress onPress) {
        super(0, 0, width, height, Component.literal(label), onPress);
    }

    public void setEnabled(boolean enabled) {
        active = enabled;
    }

    public boolean isEnabled() {
        return active;
    }

    public void setTooltip(String... lines) {
        tooltipLines = List.of(lines);
        setTooltip(Tooltip.create(Component.literal(String.join("\n", lines))));
    }

    public List<String> getTooltipLines() {
        return tooltipLines;
    }
}
