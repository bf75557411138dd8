package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.landavan.welmebex.qol.modules.TimeChanger;
import net.minecraft.client.ClientClockManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Forces the world time while {@link TimeChanger} is active by replacing the
 * client clock's total tick count.
 */
@Mixin(ClientClockManager.class)
public abstract class ClockInstanceMixin {

    @ModifyReturnValue(method = "getTotalTicks", at = @At("RETURN"))
    private long welmebexQol$fixedTime(long ticks) {
        // The real tick count is only masked, so turning TimeChanger off shows the real value
        // again on the next call.
        return TimeChanger.active ? TimeChanger.ticks : ticks;
    }
}
