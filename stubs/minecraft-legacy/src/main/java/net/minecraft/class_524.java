// Stand-in for the 1.8.9 game renderer (intermediary class_524): rendering the world draws its entities through the
// world renderer, after what the legacy client's game-renderer mixin adds at the start.
package net.minecraft;

public class class_524 {
    private final class_530 worldRenderer = new class_530();

    public void method_9775(float tickDelta, long startTime) {
        MixinCalls.frameStarted();
        worldRenderer.method_9908(class_1600.method_2965().method_9388(), null, tickDelta);
    }
}
