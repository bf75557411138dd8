/*
 * Applied to both class_376 and class_385, it adds the mod's buttons to the screen's button list
 * after method_1044, offers each click in method_1027 to LegacyMenuButtons.handle before vanilla,
 * and draws tooltips after method_1025. The list comes through LegacyScreenAccessorMixin, so
 * attach and renderTooltip work on the screen's own field.
 */
package net.landavan.welmebex.legacy.mixin;

import java.util.List;

import net.landavan.welmebex.legacy.LegacyMenuButtons;
import net.minecraft.class_356;
import net.minecraft.class_376;
import net.minecraft.class_385;
import net.minecraft.class_388;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({class_376.class, class_385.class})
public abstract class LegacyMenuButtonsMixin {
    @Inject(method = "method_1044", at = @At("TAIL"))
    private void welmebex$addMenuButtons(CallbackInfo ci) {
        List<class_356> screenButtons = ((LegacyScreenAccessorMixin) this).welmebex$getButtons();
        LegacyMenuButtons.attach(screenButtons);
    }

    // A true return cancels vanilla handling of that button; the cast to class_388 relies on both
    // targets being that type.
    @Inject(method = "method_1027", at = @At("HEAD"), cancellable = true)
    private void welmebex$openMenuButton(class_356 button, CallbackInfo ci) {
        if (LegacyMenuButtons.handle((class_388) (Object) this, button)) ci.cancel();
    }

    @Inject(method = "method_1025", at = @At("TAIL"))
    private void welmebex$renderMenuTooltip(int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // The screen's field_1230 goes to renderTooltip with the mouse position; running at TAIL
        // puts tooltips over everything the vanilla render drew.
        class_388 screen = (class_388) (Object) this;
        List<class_356> screenButtons = ((LegacyScreenAccessorMixin) this).welmebex$getButtons();
        LegacyMenuButtons.renderTooltip(screenButtons, screen.field_1230, mouseX, mouseY);
    }
}
