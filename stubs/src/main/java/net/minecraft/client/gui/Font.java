// Stand-in for Minecraft's Font: text metrics and word wrapping, measured with a Java2D font 9 pixels tall.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awt;
    private final FontRenderContext context;

    public Font() {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        context = g.getFontRenderContext();
        g.dispose();
    }

    /** The Java2D font that GuiGraphicsExtractor draws with. */
    public java.awt.Font awt() {
        return awt;
    }

    /**
     * Widths come from Java2D font metrics, so the same string can measure differently than with
     * the game's glyph widths.
     */
    public int width(String text) {
        return text.isEmpty() ? 0 : (int) Math.ceil(awt.getStringBounds(text, context).getWidth());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits in maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > maxWidth) {
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end);
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces where it can. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        // Styles of the component are lost: each line carries plain text only, while the game's
        // splitter keeps them.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            while (width(rest) > maxWidth) {
                String fit = plainSubstrByWidth(rest, maxWidth);
                int space = fit.lastIndexOf(' ');
                if (rest.length() > fit.length() && rest.charAt(fit.length()) == ' ') {
                    space = fit.length();
                }
                int cut = space > 0 ? space : Math.max(1, fit.length());
                lines.add(FormattedCharSequence.forward(rest.substring(0, cut).stripTrailing()));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest));
        }
        return lines;
    }
}
