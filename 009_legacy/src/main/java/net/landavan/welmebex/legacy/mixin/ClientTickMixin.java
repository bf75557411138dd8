/*
 * Drives the mod's per-tick work: after each run of class_1600.method_2954 finishes, it calls the
 * tick methods of twelve managers in a fixed order.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.AutoKitManager;
import net.landavan.welmebex.legacy.FfaManager;
import net.landavan.welmebex.legacy.LegacyCommands;
import net.landavan.welmebex.legacy.LegacyDiscord;
import net.landavan.welmebex.legacy.LegacyEvents;
import net.landavan.welmebex.legacy.LegacyFxBridge;
import net.landavan.welmebex.legacy.LegacyHotkeys;
import net.landavan.welmebex.legacy.LegacyNametagWidthCache;
import net.landavan.welmebex.legacy.QueueManager;
import net.landavan.welmebex.legacy.SessionAuth;
import net.landavan.welmebex.legacy.SocialManager;
import net.landavan.welmebex.legacy.SocialSummaryCache;
import net.minecraft.class_1600;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1600.class)
public abstract class ClientTickMixin {
    /**
     * TAIL places the calls at the method's return, so they see the state the vanilla tick left
     * behind.
     */
    @Inject(method = "method_2954", at = @At("TAIL"))
    private void welmebex$tick(CallbackInfo ci) {
        // The calls run one after another on the same thread as method_2954; an exception from one
        // skips all that follow for this tick, and the order decides which manager sees another's
        // changes within the same tick.
        LegacyCommands.tick();
        LegacyHotkeys.tick();
        AutoKitManager.tick();
        SocialSummaryCache.tick();
        SessionAuth.tick();
        LegacyEvents.tick();
        SocialManager.tick();
        FfaManager.tick();
        QueueManager.tick();
        LegacyDiscord.tick();
        LegacyNametagWidthCache.tickSweep();
        LegacyFxBridge.tick();
    }
}
