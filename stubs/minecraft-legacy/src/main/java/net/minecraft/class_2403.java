// Stand-in for the 1.8.9 GL state manager (intermediary class_2403): every state change does nothing.
package net.minecraft;

public class class_2403 {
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
    }

    public static void method_9792() {
    }

    public static void method_9814(double x, double y, double z) {
    }

    public static void method_9817(float angle, float x, float y, float z) {
    }

    public static void method_9800(float x, float y, float z) {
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
