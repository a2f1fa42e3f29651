// Stand-in for Minecraft's Gui: the client's window layer that holds the open screen at the GUI-scaled window size.
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The GUI-scaled window size that screens are laid out in and screenshots are taken at. */
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed) and shows the new one, laid out for the window (init). */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) {
            old.removed();
        }
        if (next != null) {
            next.init(WIDTH, HEIGHT);
        }
    }

    /** Shows a screen again as it was left (a popup layer closing back to it), without laying it out again. */
    public void returnTo(Screen previous) {
        Screen old = screen;
        screen = previous;
        if (old != null && old != previous) {
            old.removed();
        }
    }
}
