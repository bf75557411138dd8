/*
 * Tells PerfClientMod that the world changed, with a reason string, after a login packet and
 * before a respawn packet. Any RuntimeException or LinkageError from that call is swallowed so
 * packet handling goes on.
 */
package net.landavan.welmebex.perf.mixin;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Two world-change signals: login and respawn. */
@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {

    /**
     * TAIL runs after vanilla has finished handling the login.
     */
    @Inject(method = "handleLogin", at = @At("TAIL"))
    private void welmebex$login(ClientboundLoginPacket packet, CallbackInfo ci) {
        try {
            PerfClientMod.worldChange("login received");
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * HEAD runs before vanilla's own respawn handling.
     */
    @Inject(method = "handleRespawn", at = @At("HEAD"))
    private void welmebex$respawn(ClientboundRespawnPacket packet, CallbackInfo ci) {
        try {
            PerfClientMod.worldChange("dimension change");
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
