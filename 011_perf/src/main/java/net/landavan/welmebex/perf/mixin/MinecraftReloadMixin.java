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

/**
 * Two small hooks around reloads.
 *
 * <ul>
 *   <li>A {@code reloadResourcePacks} call made while {@link SeamlessReload} is busy is deferred
 *       to it.</li>
 *   <li>The {@code GameLoadCookie} created in the {@code Minecraft} constructor is handed to
 *       {@link EarlyTitle}.</li>
 * </ul>
 */
@Mixin(Minecraft.class)
abstract class MinecraftReloadMixin {
    /**
     * The full descriptor selects the overload that takes a boolean and a cookie.
     */
    @Inject(method = "reloadResourcePacks(ZLnet/minecraft/client/GameLoadCookie;)Ljava/util/concurrent/CompletableFuture;",
            at = @At("HEAD"), cancellable = true)
    private void welmebex$once(boolean force, GameLoadCookie cookie,
                               CallbackInfoReturnable<CompletableFuture<Void>> cir) {
        try {
            // Callers get the deferred future in place of a new reload, so they still have
            // something to wait on. When the reload is not busy, the call runs as usual.
            if (SeamlessReload.busy()) cir.setReturnValue(SeamlessReload.defer(force, cookie));
        } catch (RuntimeException | LinkageError ignored) {
            // Optimisations do not break the client.
        }
    }

    /**
     * With require = 0, EarlyTitle gets no cookie if the constructor no longer creates one this
     * way. The client still starts.
     */
    @WrapOperation(method = "<init>",
            at = @At(value = "NEW", target = "net/minecraft/client/GameLoadCookie"),
            require = 0)
    private GameLoadCookie welmebex$cookie(RealmsClient realms, GameConfig.QuickPlayData quickPlay,
                                           Operation<GameLoadCookie> original) {
        // The original construction always runs first. Its result is returned even if noting it
        // fails.
        GameLoadCookie made = original.call(realms, quickPlay);
        try {
            EarlyTitle.noteCookie(made);
        } catch (RuntimeException | LinkageError ignored) {
            // Optimisations do not break the client.
        }
        return made;
    }
}
