// Stand-in for JourneyMap's option row metadata: the row's widget.
package journeymap.client.ui.option;

public class SlotMetadata {
    private final OptionButton button;

    public SlotMetadata(OptionButton button) {
        this.button = button;
    }

    public OptionButton getButton() {
        return button;
    }
}
