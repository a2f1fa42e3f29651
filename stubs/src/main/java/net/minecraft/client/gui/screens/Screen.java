// Stand-in for Minecraft's Screen: a full-window GUI layer holding widgets and routing mouse and key input to them.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
    }

    public Component getTitle() {
        return title;
    }

    /** Called when the screen is shown or the window resized: sets the size and builds the widgets again. */
    public void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    public List<GuiEventListener> children() {
        return children;
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Draws the tooltip of the widget under the pointer, if it has one. */
    public void renderTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget && widget.getTooltip() != null && widget.isMouseOver(mouseX, mouseY)) {
                List<FormattedCharSequence> lines = minecraft.font.split(widget.getTooltip().message(), 200);
                int w = 0;
                for (FormattedCharSequence line : lines) {
                    w = Math.max(w, minecraft.font.width(line));
                }
                int x = Math.min(mouseX + 12, width - w - 8);
                int y = Math.min(mouseY - 12, height - lines.size() * 10 - 8);
                graphics.fill(x - 4, y - 4, x + w + 4, y + lines.size() * 10 + 2, 0xf0100010);
                for (int i = 0; i < lines.size(); i++) {
                    graphics.text(minecraft.font, lines.get(i), x, y + i * 10, 0xffFFFFFF);
                }
                return;
            }
        }
    }

    public void mouseMoved(double x, double y) {
    }

    /** The first child that takes the click gets the focus; a left click also starts a drag. */
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, isDoubleClick)) {
                if (children.contains(child)) {
                    setFocused(child);
                }
                dragging = event.button() == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        dragging = false;
        return focused != null && focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return focused != null && dragging && event.button() == 0 && focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused child. */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KeyEvent.ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Tab and arrow keys do not move focus between widgets, as they do in the game's screens;
        // any key but Escape reaches only the focused child.
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }
}
