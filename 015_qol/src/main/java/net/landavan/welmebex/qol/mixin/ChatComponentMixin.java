package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.modules.WorldShare;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Chat lines the local player receives, read by {@link WorldShare} for HomeRoot's own address line. */
@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    @Inject(method = "addMessage(Lnet/minecraft/network/chat/Component;)V", at = @At("HEAD"))
    private void welmebexQol$observeChat(Component message, CallbackInfo ci) {
        WorldShare.observeChat(message);
    }
}
