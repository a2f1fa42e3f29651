// Stand-in for Minecraft's KeyEvent: a key press with its GLFW key code (Enter 257, keypad Enter 335, Escape 256).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public static final int ESCAPE = 256;
    public static final int ENTER = 257;
    public static final int TAB = 258;
    public static final int BACKSPACE = 259;
    public static final int DELETE = 261;
    public static final int RIGHT = 262;
    public static final int LEFT = 263;
    public static final int HOME = 268;
    public static final int END = 269;
    public static final int KEYPAD_ENTER = 335;
    /** GLFW modifier bits. */
    public static final int SHIFT = 1;
    public static final int CONTROL = 2;

    public KeyEvent(int key) {
        this(key, 0, 0);
    }

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & CONTROL) != 0;
    }
}
