// Stand-in for the 1.8.9 interaction manager (intermediary class_477): attacking an entity.
package net.minecraft;

public class class_477 {
    public void method_1227(class_988 player, class_864 target) {
    }
}
