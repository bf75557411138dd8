package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Records the radius the server asks for at login and passes the radius from later
// chunk-cache-radius packets through PerfClientMod.clientRadius before it is applied.
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {

    // 1) Record what the server asked for at login.
    @Inject(method = "handleLogin", at = @At("HEAD"))
    private void welmebex$serverRadius(ClientboundLoginPacket packet, CallbackInfo ci) {
        // HEAD runs before vanilla applies the login packet, so the requested radius is recorded
        // before anything uses it.
        PerfClientMod.serverLogin(packet.chunkRadius());
    }

    // 2) Adjust the server render distance stored in the options.
    @ModifyArg(method = "handleSetChunkCacheRadius", index = 0,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Options;setServerRenderDistance(I)V"))
    private int welmebex$optionsRadius(int radius) {
        // Both call sites get the same adjustment, so the options and the chunk cache end up
        // agreeing on one radius.
        return PerfClientMod.clientRadius(radius);
    }

    // 3) Adjust the view radius handed to the client chunk cache.
    @ModifyArg(method = "handleSetChunkCacheRadius", index = 0,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientChunkCache;updateViewRadius(I)V"))
    private int welmebex$cacheRadius(int radius) {
        return PerfClientMod.clientRadius(radius);
    }

    /**
     * TAIL traces only after vanilla has finished handling the login, and only if it returned
     * normally.
     */
    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void welmebex$login(ClientboundLoginPacket packet, CallbackInfo ci) {
        PerfClientMod.trace("login received");
    }

    // A respawn packet means a dimension change; report it as a world change.
    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void welmebex$respawn(ClientboundRespawnPacket packet,
                                  CallbackInfo ci) {
        try { PerfClientMod.worldChange("dimension change"); }
        catch (RuntimeException | LinkageError e) { /* never break packet handling */ }
    }

}
