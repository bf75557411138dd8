// Stand-in for the 1.8.9 living-entity renderer (intermediary class_1635): the outline flag and the model,
// feature-layer and team-colour steps of rendering, which draw nothing.
package net.minecraft;

public class class_1635<T extends class_1699> extends class_551 {
    protected boolean field_11124;

    public class_1635(class_550 dispatcher) {
        super(dispatcher);
    }

    public void method_5773(T entity, double x, double y, double z, float yaw, float tickDelta) {
    }

    protected void method_5778(T entity, float limbAngle, float limbDistance, float age, float headYaw,
                               float pitch, float scale) {
    }

    protected void method_10251(T entity, float limbAngle, float limbDistance, float tickDelta, float age,
                                float headYaw, float pitch, float scale) {
    }

    protected boolean method_10257(T entity) {
        return false;
    }
}
