// Stand-in for the 1.8.9 sound manager (reached as class_1600.method_6630()): sounds make no noise.
package net.minecraft;

public class SoundManager {
    public void method_7121(class_1895 sound) {
    }
}
