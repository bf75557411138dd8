// Stand-in for the 1.8.9 reload listener (intermediary class_286): told when the resources were reloaded.
package net.minecraft;

public interface class_286 {
    void method_5895(class_1654 manager);
}
