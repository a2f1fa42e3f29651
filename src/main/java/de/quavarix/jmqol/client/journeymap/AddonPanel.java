/*
 * Shared look for the addon's popup panels: two text colours and a background painter that draws a
 * one-pixel border, a dark body, a header band 28 pixels tall and a thin divider inset 8 pixels
 * under it.
 */
package de.quavarix.jmqol.client.journeymap;

import net.minecraft.client.gui.GuiGraphicsExtractor;

final class AddonPanel {
    static final int TEXT = 0xffEEF2F5;
    static final int MUTED = 0xffA6BACD;
    private AddonPanel() {}
    static void background(GuiGraphicsExtractor g, int left, int top, int width, int height) {
        g.fill(left - 1, top - 1, left + width + 1, top + height + 1, 0xff617084);
        g.fill(left, top, left + width, top + height, 0xff101824);
        g.fill(left, top, left + width, top + 28, 0xff1B293A);
        g.fill(left + 8, top + 28, left + width - 8, top + 29, 0xff34445E);
    }
}
