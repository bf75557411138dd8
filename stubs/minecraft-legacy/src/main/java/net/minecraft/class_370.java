// Stand-in for the 1.8.9 font renderer (intermediary class_370): 6 px per character, colour codes take no room;
// drawing does nothing and returns where the text ends.
package net.minecraft;

public class class_370 {
    public int field_1141 = 9;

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
        return (int) x + method_954(text);
    }
}
