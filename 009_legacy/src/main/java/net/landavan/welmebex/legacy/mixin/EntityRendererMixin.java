/*
 * Adjusts label drawing in class_551.method_6917 three ways: string widths can come from
 * LegacyNametagWidthCache, the fourth argument of the background color call can be forced to zero,
 * and LegacyNametags.render draws badges after the vanilla label. Each choice is read from
 * LegacyConfig.get() on every call, so config changes apply to the next label drawn.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyConfig;
import net.landavan.welmebex.legacy.LegacyNametagWidthCache;
import net.landavan.welmebex.legacy.LegacyNametags;
import net.minecraft.class_1600;
import net.minecraft.class_370;
import net.minecraft.class_550;
import net.minecraft.class_551;
import net.minecraft.class_864;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_551.class)
public abstract class EntityRendererMixin {
    private static final String LABEL_METHOD =
            "renderLabelIfPresent(Lnet/minecraft/entity/Entity;Ljava/lang/String;DDDI)V";

    /**
     * With fastNames on, widths for the label string go through the cache; with it off,
     * class_370.method_954 is called directly, as vanilla would.
     */
    @Redirect(method = "method_6917",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_370;method_954(Ljava/lang/String;)I"))
    private int welmebex$cachedVanillaNameWidth(class_370 renderer, String text) {
        return LegacyConfig.get().fastNames ? LegacyNametagWidthCache.width(renderer, text)
                : renderer.method_954(text);
    }

    /**
     * Index 3 is the last float of method_9731(FFFF); setting it to 0.0f when nametagBackground is
     * off keeps the call but changes that component, leaving the other three as passed.
     */
    @ModifyArgs(method = "method_6917",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_520;method_9731(FFFF)Lnet/minecraft/class_520;"))
    private void welmebex$toggleVanillaBackground(Args args) {
        if (!LegacyConfig.get().nametagBackground) args.set(3, 0.0f);
    }

    @Inject(method = "method_6917", at = @At("TAIL"))
    private void welmebex$renderSeparateBadges(class_864 entity, String label, double x, double y, double z,
                                               int maxDistance, CallbackInfo ci) {
        // Nothing extra is drawn for a null entity or when entity.method_4446() returns true.
        if (entity == null || entity.method_4446()) return;
        // The cast through Object reaches the target class's method_10213; its field_2102 and
        // field_2103, plus field_3814 of the class_1600 instance from method_2965, go to the badge
        // renderer.
        class_550 renderer = ((class_551) (Object) this).method_10213();
        LegacyNametags.render(entity, x, y, z, maxDistance, renderer.field_2102, renderer.field_2103, class_1600.method_2965().field_3814);
    }
}
