// Stand-in for the game's LinearInterpolationHandler, the handler the combat fix gives living entities.
package net.minecraft.world.entity;

public class LinearInterpolationHandler extends InterpolationHandler {
    public static LinearInterpolationHandler create(Entity entity) {
        return new LinearInterpolationHandler();
    }
}
