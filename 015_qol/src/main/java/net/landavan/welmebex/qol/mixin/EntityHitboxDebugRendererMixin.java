package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.landavan.welmebex.qol.modules.CombatHitboxes;
import net.minecraft.client.renderer.debug.EntityHitboxDebugRenderer;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Combat Hitboxes styles the vanilla hitbox shapes of each entity. */
@Mixin(EntityHitboxDebugRenderer.class)
public abstract class EntityHitboxDebugRendererMixin {

    /** The box and the eye line take the module's colors and width; a null style leaves the shape out. */
    @WrapOperation(method = "showHitboxes", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/gizmos/Gizmos;cuboid(Lnet/minecraft/world/phys/AABB;Lnet/minecraft/gizmos/GizmoStyle;)V"))
    private void welmebexQol$box(AABB box, GizmoStyle style, Operation<Void> original,
                                 @Local(argsOnly = true) Entity entity) {
        GizmoStyle styled = CombatHitboxes.box(entity, style);
        if (styled != null) {
            original.call(box, styled);
        }
    }

    /** The look direction arrow: shown or not, its color, and its width (-1 keeps vanilla's). */
    @WrapOperation(method = "showHitboxes", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/gizmos/Gizmos;arrow(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;IF)V"))
    private void welmebexQol$look(Vec3 from, Vec3 to, int color, float width, Operation<Void> original,
                                  @Local(argsOnly = true) Entity entity) {
        if (CombatHitboxes.showLook(entity)) {
            float w = CombatHitboxes.lookWidth(entity);
            original.call(from, to, CombatHitboxes.lookColor(entity, color), w < 0 ? width : w);
        }
    }
}
