package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.ShulkerTooltip;
import net.minecraft.world.item.component.ItemContainerContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Leaves a shulker box's text list of contents out of its tooltip while the grid shows them. */
@Mixin(ItemContainerContents.class)
public abstract class ItemContainerContentsMixin {

    @Inject(method = "addToTooltip", at = @At("HEAD"), cancellable = true)
    private void welmebexQol$hideList(CallbackInfo ci) {
        if (ShulkerTooltip.replacesText()) {
            ci.cancel();
        }
    }
}
