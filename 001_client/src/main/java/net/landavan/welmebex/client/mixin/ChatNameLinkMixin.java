package net.landavan.welmebex.client.mixin;

import net.landavan.welmebex.client.ChatNameLinks;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ChatComponent.class)
public abstract class ChatNameLinkMixin {
    /**
     * Replaces the message before addMessage reads it, so the chat only sees the text with its
     * player names made clickable.
     */
    @ModifyVariable(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private Component welmebex$linkPlayerNames(Component message) {
        return ChatNameLinks.decorate(message);
    }
}
