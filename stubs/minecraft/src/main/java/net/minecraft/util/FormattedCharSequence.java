// Stand-in for the game's FormattedCharSequence: a text laid out for drawing.
package net.minecraft.util;

public interface FormattedCharSequence {
    /** The characters in drawing order. */
    String text();
}
