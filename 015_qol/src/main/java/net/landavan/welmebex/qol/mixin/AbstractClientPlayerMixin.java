package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.landavan.welmebex.qol.modules.NoFovEffects;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Passes the player's FOV modifier through No FOV Effects, with the ticks a bow has been drawn (else 0). */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @ModifyReturnValue(method = "getFieldOfViewModifier", at = @At("RETURN"))
    private float welmebexQol$noFov(float modifier) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        int ticks = player.isUsingItem() && player.getUseItem().is(Items.BOW) ? player.getTicksUsingItem() : 0;
        return NoFovEffects.apply(modifier, ticks);
    }
}
