// Stand-in for the 1.8.9 entity renderer (intermediary class_551): its dispatcher and the name label, drawn through
// the font, followed by what the legacy client's entity-renderer mixin adds at the end.
package net.minecraft;

public class class_551 {
    private final class_550 dispatcher;

    public class_551(class_550 dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void method_6917(class_864 entity, String label, double x, double y, double z, int maxDistance) {
        class_370 font = class_1600.method_2965().field_3814;
        font.method_4247(label, -font.method_954(label) / 2, 0, 0x20FFFFFF);
        MixinCalls.labelRendered(this, entity, x, y, z, maxDistance);
    }

    public class_550 method_10213() {
        return dispatcher;
    }
}
