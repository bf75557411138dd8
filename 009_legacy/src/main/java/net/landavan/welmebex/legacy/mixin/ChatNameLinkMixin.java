/*
 * Passes the first class_1982 argument of class_357.method_6691 through ChatNameLinks.decorate
 * before the method body runs, so the method works with the returned value.
 */
package net.landavan.welmebex.legacy.mixin;

import net.landavan.welmebex.legacy.ChatNameLinks;
import net.minecraft.class_1982;
import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_357.class)
public abstract class ChatNameLinkMixin {
    /**
     * argsOnly with ordinal 0 selects the first class_1982 parameter, and whatever decorate
     * returns replaces it.
     */
    @ModifyVariable(method = "method_6691", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private class_1982 welmebex$linkPlayerNames(class_1982 text) {
        return ChatNameLinks.decorate(text);
    }
}
