// Stand-in for the 1.8.9 GUI drawing helper (intermediary class_372): rects and textured quads draw nothing.
package net.minecraft;

public class class_372 {
    public static void method_988(int left, int top, int right, int bottom, int color) {
    }

    public static void method_6675(int x, int y, float u, float v, int regionWidth, int regionHeight,
                                   int width, int height, float textureWidth, float textureHeight) {
    }
}
