// Stand-in for JourneyMap's options screen: category headings with their option rows in a scrolling list.
package journeymap.client.ui.option;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import journeymap.api.v2.common.option.Option;
import journeymap.api.v2.common.option.OptionCategory;
import journeymap.client.ui.component.buttons.Button;
import journeymap.common.properties.catagory.Category;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public class ClientOptionsManager extends Screen {
    private static final int ROW = 20;

    protected final Screen returnDisplay;
    private OptionsScrollListPane<CategorySlot> optionsListPane;
    /** The slots the widgets were laid out for; a new list (reordered by an addon) lays them out again. */
    private List<CategorySlot> laidOut;
    private final List<int[]> headings = new ArrayList<>();
    private final List<String> headingText = new ArrayList<>();
    private int scroll;

    protected ClientOptionsManager(Component title, Screen returnDisplay) {
        super(title);
        this.returnDisplay = returnDisplay;
    }

    /** The category slots this screen lists. */
    protected List<CategorySlot> slots() {
        List<CategorySlot> slots = new ArrayList<>();
        for (OptionCategory category : OptionCategory.all()) {
            List<SlotMetadata> rows = new ArrayList<>();
            category.getOptions().stream().sorted(Comparator.comparingInt(Option::getSortOrder))
                    .forEach(option -> rows.add(new SlotMetadata(new OptionButton(option))));
            slots.add(new CategorySlot(new Category(category.getName(), category.getKey()), rows));
        }
        return slots;
    }

    @Override
    protected void init() {
        if (optionsListPane == null) {
            optionsListPane = new OptionsScrollListPane<>(width - 40);
            optionsListPane.setSlots(slots());
        }
        laidOut = null;
        layout();
    }

    private void layout() {
        List<CategorySlot> slots = optionsListPane.getRootSlots();
        laidOut = slots;
        clearWidgets();
        headings.clear();
        headingText.clear();
        Button close = new Button(60, 20, Language.getInstance().getOrDefault("jm.common.close", "Close"), b -> onClose());
        close.setX(width - 64);
        close.setY(4);
        addRenderableWidget(close);
        int listWidth = optionsListPane.getWidth();
        int y = 30 - scroll;
        for (CategorySlot slot : slots) {
            headings.add(new int[] {20, y});
            headingText.add(Language.getInstance().getOrDefault(slot.getCategory().getLabel(), slot.getCategory().getLabel()));
            y += 14;
            // Addon pages are one column as wide as the list.
            for (SlotMetadata row : slot.getChildSlots(listWidth, listWidth)) {
                OptionButton button = row.getButton();
                button.setX(20);
                button.setY(y);
                addRenderableWidget(button);
                y += ROW;
            }
            y += 6;
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (optionsListPane.getRootSlots() != laidOut) {
            layout();
        }
        graphics.fill(0, 0, width, height, 0xF0101418);
        graphics.text(minecraft.font, title.getString(), 20, 10, 0xFFFFFFFF);
        for (int i = 0; i < headings.size(); i++) {
            graphics.text(minecraft.font, headingText.get(i), headings.get(i)[0], headings.get(i)[1] + 3, 0xFFE9BD54);
        }
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        scroll = Math.max(0, scroll - (int) Math.round(scrollY * ROW * 3));
        layout();
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(returnDisplay);
    }
}
