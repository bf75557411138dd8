// Stand-in for the 1.8.9 sprite (intermediary class_1639): its place and size in its atlas and its animation frames.
package net.minecraft;

public class class_1639 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int frames;

    public class_1639(int x, int y, int width, int height, int frames) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public int method_5840() {
        return x;
    }

    public int method_5841() {
        return y;
    }

    public int method_5340() {
        return width;
    }

    public int method_5342() {
        return height;
    }

    public int method_5842() {
        return frames;
    }
}
