/*
 * Makes players glow and sets their outline color from a client-side store of glow colors keyed by
 * player UUID. Both injections run at the head of the vanilla methods and return early only for a
 * Player whose UUID has a stored entry; any other entity, or a player with no entry, gets the
 * vanilla result.
 */
package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.GlowColorStore;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityGlowOverrideMixin {

    @Inject(method = "isCurrentlyGlowing()Z", at = @At("HEAD"), cancellable = true)
    private void welmebex$forceGlowing(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object is needed because the mixin class is not a subtype of Entity at
        // compile time.
        Entity self = (Entity) (Object) this;
        // Forces true for any Player with a stored glow; everyone else falls through to the
        // original method.
        if (self instanceof Player player && GlowColorStore.hasGlow(player.getUUID())) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getTeamColor()I", at = @At("HEAD"), cancellable = true)
    private void welmebex$overrideGlowColor(CallbackInfoReturnable<Integer> cir) {
        Entity self = (Entity) (Object) this;
        if (self instanceof Player player) {
            Integer color = GlowColorStore.getGlow(player.getUUID());
            if (color != null) {
                // Masking keeps the low 24 RGB bits and drops alpha, e.g. a stored 0xFF00FF00
                // returns 0x0000FF00.
                cir.setReturnValue(color & 0x00FFFFFF);
            }
        }
    }
}
