// Stand-in for the 1.8.9 tessellator (intermediary class_533): one buffer; drawing it does nothing.
package net.minecraft;

public class class_533 {
    private static final class_533 INSTANCE = new class_533();
    private final class_520 buffer = new class_520();

    public static class_533 method_9926() {
        return INSTANCE;
    }

    public class_520 method_9928() {
        return buffer;
    }

    public void method_9927() {
    }
}
