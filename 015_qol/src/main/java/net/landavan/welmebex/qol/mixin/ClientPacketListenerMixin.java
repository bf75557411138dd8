/*
 * Passes three client packet handlers into the PvP modules after vanilla has applied each packet.
 * Motion and damage packets aimed at the local player go to JumpReset, and every sound packet goes
 * to ShieldStatus with its path and position.
 */
package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.JumpReset;
import net.landavan.welmebex.qol.modules.ShieldStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Packets the PvP modules read: knockback and hits on the local player (Jump Reset), sounds (Shield Status). */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    /**
     * Every entity's motion packet reaches this handler, and only one whose id matches the local
     * player's counts as knockback.
     */
    @Inject(method = "handleSetEntityMotion", at = @At("TAIL"))
    private void welmebexQol$knockback(ClientboundSetEntityMotionPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // mc.player is null before a world is joined, so it is checked before its id is read.
        if (mc.player != null && packet.id() == mc.player.getId()) {
            JumpReset.onKnockback();
        }
    }

    /** Only a hit on the local player whose cause is another player counts. */
    @Inject(method = "handleDamageEvent", at = @At("TAIL"))
    private void welmebexQol$playerHit(ClientboundDamageEventPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // The cause id is looked up in the client level, so an id with no loaded entity gives null
        // and fails the instanceof test. attacker != mc.player drops damage the player caused to
        // itself.
        if (mc.player != null && mc.level != null && packet.entityId() == mc.player.getId()
                && mc.level.getEntity(packet.sourceCauseId()) instanceof Player attacker && attacker != mc.player) {
            JumpReset.onPlayerHit();
        }
    }

    @Inject(method = "handleSoundEvent", at = @At("TAIL"))
    private void welmebexQol$sound(ClientboundSoundPacket packet, CallbackInfo ci) {
        // Only the path part of the sound's registry name is passed, so sounds with the same path
        // in different namespaces look alike to ShieldStatus.
        ShieldStatus.onSound(packet.sound().value().location().getPath(), packet.x(), packet.y(), packet.z());
    }
}
