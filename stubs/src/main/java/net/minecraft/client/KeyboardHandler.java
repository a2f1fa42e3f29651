// Stand-in for Minecraft's keyboard handler: the clipboard.
package net.minecraft.client;

import gamehost.Game;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        Game.out("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
