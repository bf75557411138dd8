// Stand-in for the 1.8.9 interaction manager (intermediary class_477): attacking an entity starts with what the
// legacy client's attack mixin adds; the server's answer is the console's part.
package net.minecraft;

public class class_477 {
    public void method_1227(class_988 player, class_864 target) {
        MixinCalls.attack(target);
    }
}
