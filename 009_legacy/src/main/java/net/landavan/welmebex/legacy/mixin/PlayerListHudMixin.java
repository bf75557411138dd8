/*
 * Extends the String that class_2308.method_9523 returns for a class_2346 entry with a friend
 * star, a tag and a badge, each gated by its own LegacyConfig flag. The finished string comes from
 * LegacyLabels.compose, which also receives the clanTags and tablist flags.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.LegacyConfig;
import net.landavan.welmebex.legacy.LegacyLabels;
import net.landavan.welmebex.legacy.ProfileCache;
import net.landavan.welmebex.legacy.SocialManager;
import net.landavan.welmebex.legacy.SocialSummaryCache;
import net.minecraft.class_2308;
import net.minecraft.class_2346;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2308.class)
public abstract class PlayerListHudMixin {
    @Inject(method = "method_9523", at = @At("RETURN"), cancellable = true)
    private void welmebex$appendBadge(class_2346 player, CallbackInfoReturnable<String> callback) {
        // Skips when the entry, its method_9671() value or the vanilla result is null, leaving the
        // vanilla result as is; otherwise every lookup uses method_9671().getId().
        if (player == null || player.method_9671() == null || callback.getReturnValue() == null) return;
        LegacyConfig config = LegacyConfig.get();
        String tag = config.clanTags ? SocialSummaryCache.tag(player.method_9671().getId()) : "";
        String gamemodeBadge = config.tablist ? ProfileCache.badge(player.method_9671().getId(), true) : "";
        // A disabled feature contributes an empty string; the friend prefix goes before the
        // vanilla text and ends with §r to reset formatting, while tag and badge are passed to
        // compose separately.
        String friend = config.friends && SocialManager.isFriend(player.method_9671().getId()) ? "§a★ §r" : "";
        callback.setReturnValue(LegacyLabels.compose(friend + callback.getReturnValue(), tag, gamemodeBadge,
                config.clanTags, config.tablist));
    }
}
