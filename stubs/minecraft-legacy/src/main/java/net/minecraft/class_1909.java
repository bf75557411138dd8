// Stand-in for the 1.8.9 sound manager (intermediary class_1909, reached as class_1600.method_6630()): sounds make
// no noise.
package net.minecraft;

public class class_1909 {
    public void method_7121(class_1895 sound) {
    }
}
