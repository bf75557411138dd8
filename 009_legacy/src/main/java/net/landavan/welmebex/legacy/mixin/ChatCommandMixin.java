/*
 * Hooks the start of class_518.method_9720 so each String it receives is first offered to
 * LegacyCommands.handle.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyCommands;
import net.minecraft.class_518;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_518.class)
public abstract class ChatCommandMixin {
    @Inject(method = "method_9720", at = @At("HEAD"), cancellable = true)
    private void welmebex$command(String message, CallbackInfo ci) {
        // A true result cancels the callback, so the rest of method_9720 does not run for that
        // message; false leaves the vanilla path untouched.
        if (LegacyCommands.handle(message)) ci.cancel();
    }
}
