/*
 * Reports the start and end of one login per class_1843 instance to SessionAuth, and wraps the
 * joinServer call inside method_8050 in a lock on SessionAuth.LOGIN_GATE. The
 * welmebex$nativeStarted flag pairs the calls: nativeLoginStarted fires on the first method_8050
 * call, and nativeLoginFinished fires once, on whichever of method_8049's return or method_7456's
 * head comes first.
 */
package net.landavan.welmebex.legacy.mixin;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.landavan.welmebex.legacy.SessionAuth;
import net.minecraft.class_1843;
import net.minecraft.class_1982;
import net.minecraft.class_2074;
import net.minecraft.class_710;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1843.class)
public abstract class ClientLoginNetworkHandlerMixin {
    /**
     * Per-handler flag that keeps SessionAuth from seeing a second start before a finish, or a
     * finish without a start.
     */
    private boolean welmebex$nativeStarted;

    /**
     * Runs before the redirected joinServer call below, so SessionAuth hears of the login before
     * the gate is taken; later method_8050 calls on the same handler do not report a new start.
     */
    @Inject(method = "method_8050", at = @At("HEAD"))
    private void welmebex$nativeStart(class_710 packet, CallbackInfo ci) {
        if (!welmebex$nativeStarted) {
            welmebex$nativeStarted = true;
            SessionAuth.nativeLoginStarted();
        }
    }

    @Inject(method = "method_8049", at = @At("RETURN"))
    private void welmebex$nativeSuccess(class_2074 packet, CallbackInfo ci) {
        if (welmebex$nativeStarted) {
            welmebex$nativeStarted = false;
            SessionAuth.nativeLoginFinished();
        }
    }

    /**
     * Same reset as on method_8049, so a login that ends through method_7456 still reports its
     * finish; if method_8049 already cleared the flag, nothing is reported twice.
     */
    @Inject(method = "method_7456", at = @At("HEAD"))
    private void welmebex$nativeDisconnect(class_1982 reason, CallbackInfo ci) {
        if (welmebex$nativeStarted) {
            welmebex$nativeStarted = false;
            SessionAuth.nativeLoginFinished();
        }
    }

    /**
     * joinServer runs while holding the LOGIN_GATE monitor, so it waits for any other holder; an
     * AuthenticationException still reaches method_8050, and the monitor is released on the way
     * out.
     */
    @Redirect(method = "method_8050", at = @At(value = "INVOKE", target =
            "Lcom/mojang/authlib/minecraft/MinecraftSessionService;joinServer(Lcom/mojang/authlib/GameProfile;Ljava/lang/String;Ljava/lang/String;)V"))
    private void welmebex$coordinateVanillaLogin(MinecraftSessionService service, GameProfile profile, String accessToken, String serverHash)
            throws AuthenticationException {
        // Serialize the vanilla session join with the mod's own logins through the shared gate.
        synchronized (SessionAuth.LOGIN_GATE) {
            service.joinServer(profile, accessToken, serverHash);
        }
    }
}
