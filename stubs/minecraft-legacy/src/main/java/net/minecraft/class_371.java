// Stand-in for the 1.8.9 in-game HUD (intermediary class_371); drawing does nothing.
package net.minecraft;

public class class_371 {
    public void method_9420(float tickDelta) {
    }
}
