// Stand-in for Minecraft's Button: a widget that runs its OnPress when clicked or when Enter/Space reach it focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        if (event.key() == KeyEvent.ENTER || event.key() == KeyEvent.KEYPAD_ENTER || event.key() == 32) {
            onPress();
            return true;
        }
        return false;
    }

    /** The plain face: a bordered box with the centred message, dimmed while inactive. */
    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Painted as flat coloured rectangles rather than the game's button sprites, and no press
        // sound plays on click or key.
        int border = !active ? 0xff3A4350 : isHovered() || isFocused() ? 0xffFFFFFF : 0xff7A8798;
        g.fill(getX(), getY(), getX() + width, getY() + height, border);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, active ? 0xff2B3A4E : 0xff1A222D);
        var font = Minecraft.getInstance().font;
        String label = font.plainSubstrByWidth(getMessage().getString(), width - 4);
        g.centeredText(font, label, getX() + width / 2, getY() + (height - 8) / 2, active ? 0xffFFFFFF : 0xff7F8896);
    }
}
