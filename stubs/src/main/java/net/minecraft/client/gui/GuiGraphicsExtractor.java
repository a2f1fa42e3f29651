// Stand-in for Minecraft's GuiGraphicsExtractor: paints GUI fills and text with Java2D onto an image.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g;
    /** Every piece of text drawn, in order, so the host can report what a screen shows. */
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public List<String> texts() {
        return texts;
    }

    /** Fills the rectangle from (x1, y1) up to but not including (x2, y2) with an ARGB colour. */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int argb) {
        text(font, text, x, y, argb, true);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        text(font, text.text(), x, y, argb, true);
    }

    /** Draws text with its top-left corner at (x, y); the shadow is one pixel down-right, a quarter as bright. */
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null || text.isEmpty()) {
            return;
        }
        texts.add(text);
        // A zero alpha means opaque in the game's text calls.
        int colour = (argb & 0xff000000) == 0 ? argb | 0xff000000 : argb;
        g.setFont(font.awt());
        int baseline = y + font.lineHeight - 2;
        if (shadow) {
            int dark = (colour & 0xff000000) | ((colour & 0xfcfcfc) >> 2);
            g.setColor(new Color(dark, true));
            g.drawString(text, x + 1, baseline + 1);
        }
        g.setColor(new Color(colour, true));
        g.drawString(text, x, baseline);
    }

    public void centeredText(Font font, String text, int x, int y, int argb) {
        text(font, text, x - font.width(text) / 2, y, argb, true);
    }
}
