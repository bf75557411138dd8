// Stand-in for the 1.8.9 font renderer (intermediary class_370): 6 px per character, colour codes take no room;
// drawing records the text and where it lands on the screen ("x,y text", colour codes left out; text drawn right
// after the last on the same line joins it) and returns where the text ends.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_370 {
    public int field_1141 = 9;
    /** What was drawn: x, y, the x where it ends, and the text. */
    final List<Object[]> drawn = new ArrayList<Object[]>();

    public int method_954(String text) {
        if (text == null) {
            return 0;
        }
        return text.replaceAll("\u00a7.", "").length() * 6;
    }

    public int method_956(String text, float x, float y, int color) {
        return method_9417(text, x, y, color, true);
    }

    public int method_4247(String text, int x, int y, int color) {
        return method_9417(text, x, y, color, false);
    }

    public int method_9417(String text, float x, float y, int color, boolean shadow) {
        double[] m = class_2403.matrix;
        long left = Math.round(m[0] + x * m[2]);
        long top = Math.round(m[1] + y * m[3]);
        long right = Math.round(m[0] + (x + method_954(text)) * m[2]);
        Object[] last = drawn.isEmpty() ? null : drawn.get(drawn.size() - 1);
        if (last != null && (Long) last[1] == top && Math.abs((Long) last[2] - left) <= 1) {
            last[2] = right;
            last[3] = last[3] + text.replaceAll("\u00a7.", "");
        } else {
            drawn.add(new Object[] {left, top, right, text.replaceAll("\u00a7.", "")});
        }
        return (int) x + method_954(text);
    }
}
