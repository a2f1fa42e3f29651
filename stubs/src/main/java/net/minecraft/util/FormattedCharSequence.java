// Stand-in for Minecraft's FormattedCharSequence: one line of text ready to draw (here plain characters).
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The plain characters of the line. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
