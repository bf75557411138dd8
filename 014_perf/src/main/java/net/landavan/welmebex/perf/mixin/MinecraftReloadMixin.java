package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.realmsclient.client.RealmsClient;

import java.util.concurrent.CompletableFuture;

import net.landavan.welmebex.perf.EarlyTitle;
import net.landavan.welmebex.perf.SeamlessReload;
import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Seamless reload + early title, woven into Minecraft's own reload and construction.
//   * While SeamlessReload is busy, further resource pack reloads return an already completed future.
//   * The GameLoadCookie built in the constructor is handed to EarlyTitle.
@Mixin(Minecraft.class)
abstract class MinecraftReloadMixin {

    /**
     * The full descriptor pins the two-argument overload that takes a GameLoadCookie.
     */
    @Inject(method = "reloadResourcePacks(ZLnet/minecraft/client/GameLoadCookie;)"
                   + "Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true)
    private void welmebex$once(boolean force, GameLoadCookie cookie,
                               CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        try {
            if (SeamlessReload.busy()) {
                // Vanilla's reload is skipped. Callers get a future that is already complete, so
                // anything chained on it runs at once.
                cir.setReturnValue(CompletableFuture.completedFuture(null));
            }
        } catch (RuntimeException | LinkageError swallowed) {
            // never break the reload path
        }
    }

    // Passes the constructor's cookie to EarlyTitle right after it is created.
    @WrapOperation(
            method = "<init>",
            at = @At(value = "NEW", target = "net/minecraft/client/GameLoadCookie"),
            require = 0)
    private GameLoadCookie welmebex$cookie(RealmsClient realms, GameConfig.QuickPlayData quickPlay,
                                           Operation<GameLoadCookie> original) {
        // The original construction runs outside the try, so a failure there still propagates as
        // it would in vanilla.
        GameLoadCookie made = original.call(realms, quickPlay);
        try {
            EarlyTitle.noteCookie(made);
        } catch (RuntimeException | LinkageError swallowed) {
            // never break startup
        }
        // The same instance is returned, so the constructor keeps the cookie that EarlyTitle saw.
        return made;
    }
}
