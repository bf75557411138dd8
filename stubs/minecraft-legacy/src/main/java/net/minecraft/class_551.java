// Stand-in for the 1.8.9 entity renderer (intermediary class_551): its dispatcher and the name label, which
// draws nothing.
package net.minecraft;

public class class_551 {
    private final class_550 dispatcher;

    public class_551(class_550 dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void method_6917(class_864 entity, String label, double x, double y, double z, int maxDistance) {
    }

    public class_550 method_10213() {
        return dispatcher;
    }
}
