// Stand-in for Minecraft's MouseButtonEvent: a mouse button (0 left, 1 right, 2 middle) at a GUI position.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }

    public boolean hasShiftDown() {
        return (modifiers & KeyEvent.SHIFT) != 0;
    }
}
