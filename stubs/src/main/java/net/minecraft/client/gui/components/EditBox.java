// Stand-in for Minecraft's EditBox: a one-line text field with a length limit, hint, responder, selection and text colour.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    /** The other end of the selection; equal to cursor when nothing is selected. */
    private int anchor;
    private Component hint;
    private Consumer<String> responder;
    private int textColor = 0xffE0E0E0;

    public EditBox(Font font, Component message) {
        this(font, 0, 0, 150, 20, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the length limit), puts the cursor at the end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = anchor = value.length();
        changed();
    }

    /** Types text over the selection, as far as the length limit allows. */
    public void insertText(String text) {
        int from = Math.min(cursor, anchor);
        int to = Math.max(cursor, anchor);
        int room = maxLength - (value.length() - (to - from));
        String typed = text.length() > room ? text.substring(0, Math.max(0, room)) : text;
        value = value.substring(0, from) + typed + value.substring(to);
        cursor = anchor = from + typed.length();
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private void delete(int direction) {
        if (cursor == anchor) {
            int other = Math.max(0, Math.min(value.length(), cursor + direction));
            if (other == cursor) {
                return;
            }
            anchor = other;
        }
        insertText("");
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive() || !isFocused()) {
            return false;
        }
        // Only these keys act: there is no Shift-extended selection, no Control word jumps and no
        // clipboard copy, cut or paste, all of which the game's field handles.
        switch (event.key()) {
            case KeyEvent.BACKSPACE -> delete(-1);
            case KeyEvent.DELETE -> delete(1);
            case KeyEvent.LEFT -> cursor = anchor = Math.max(0, cursor - 1);
            case KeyEvent.RIGHT -> cursor = anchor = Math.min(value.length(), cursor + 1);
            case KeyEvent.HOME -> cursor = anchor = 0;
            case KeyEvent.END -> cursor = anchor = value.length();
            case 65 -> {
                if (!event.hasControlDown()) {
                    return false;
                }
                anchor = 0;
                cursor = value.length();
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Only control characters are refused; the game's field also rejects the section sign.
        if (!isActive() || !isFocused() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        insertText(event.text());
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        cursor = anchor = font.plainSubstrByWidth(value, (int) event.x() - getX() - 4).length();
    }

    @Override
    public void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xffFFFFFF : 0xffA0A0A0);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xff000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null) {
            g.text(font, font.plainSubstrByWidth(hint.getString(), width - 8), getX() + 4, textY, 0xff707070);
        } else {
            // Text always shows from its start; the game's field scrolls it to keep the cursor in
            // view.
            g.text(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, textColor);
        }
        if (isFocused()) {
            int x = getX() + 4 + font.width(value.substring(0, cursor));
            g.fill(x, textY - 1, x + 1, textY + 9, 0xffD0D0D0);
        }
    }
}
