// Stand-in for the 1.8.9 GL state manager (intermediary class_2403): state changes do nothing, but the matrix keeps
// its 2D translation and scale, so the font can record where text lands on the screen.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_2403 {
    /** x and y offset, x and y scale. */
    static double[] matrix = {0, 0, 1, 1};
    private static final Deque<double[]> STACK = new ArrayDeque<double[]>();

    /** Back to the identity with an empty stack, as at the start of a frame. */
    static void resetMatrix() {
        matrix = new double[] {0, 0, 1, 1};
        STACK.clear();
    }

    public static void method_9825(float red, float green, float blue, float alpha) {
    }

    public static void method_9835(int texture) {
    }

    public static void method_9855() {
    }

    public static void method_9856() {
    }

    public static void method_9830() {
    }

    public static void method_9832() {
    }

    public static void method_9791() {
        STACK.push(matrix.clone());
    }

    public static void method_9792() {
        matrix = STACK.pop();
    }

    public static void method_9814(double x, double y, double z) {
        matrix[0] += x * matrix[2];
        matrix[1] += y * matrix[3];
    }

    public static void method_9817(float angle, float x, float y, float z) {
    }

    public static void method_9800(float x, float y, float z) {
        matrix[2] *= x;
        matrix[3] *= y;
    }

    public static void method_9843() {
    }

    public static void method_9842() {
    }

    public static void method_9805(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {
    }

    public static void method_9811(boolean mask) {
    }

    public static void method_9840() {
    }

    public static void method_9838() {
    }
}
