// Stand-in for JourneyMap's LayeredScreen: a popup screen drawn over the screen it was opened from, closed back to it.
package journeymap.api.v2.client.ui.component;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class LayeredScreen extends Screen {
    /** The screen that was open when display() ran; drawn first and shown again on close. */
    protected Screen backgroundScreen;

    protected LayeredScreen(Component title) {
        super(title);
    }

    /** Opens this popup over the screen that is open now. */
    public void display() {
        Screen current = minecraft.gui.screen();
        if (current != this) {
            backgroundScreen = current;
        }
        minecraft.gui.setScreen(this);
    }

    public Screen getBackgroundScreen() {
        return backgroundScreen;
    }

    /** Pops this layer: the screen behind it comes back as it was, without being laid out again. */
    @Override
    public void onClose() {
        minecraft.gui.returnTo(backgroundScreen);
    }

    @Override
    public final void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (backgroundScreen != null) {
            backgroundScreen.render(graphics, -1, -1, partialTick);
        }
        renderLayer(graphics, mouseX, mouseY, partialTick);
    }

    /** Draws only this layer: its panel, its contents and widgets, and the tooltip under the pointer. */
    public void renderLayer(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        renderPopupScreenBackground(graphics, mouseX, mouseY, partialTick);
        renderPopupScreen(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    protected void renderPopupScreenBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** By default draws the widgets. */
    protected void renderPopupScreen(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
