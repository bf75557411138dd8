// Stand-in for the 1.8.9 game renderer (intermediary class_524); rendering the world does nothing.
package net.minecraft;

public class class_524 {
    public void method_9775(float tickDelta, long startTime) {
    }
}
