package net.landavan.welmebex.perf.mixin;

import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Invoker for Minecraft's onResourceLoadFinished(GameLoadCookie), so the seamless reload
// (SeamlessReload) can run the finish logic directly.
@Mixin(Minecraft.class)
public interface MinecraftInvoker {
    /**
     * The generated method forwards to the private vanilla method with the given cookie, bypassing
     * its access restriction.
     */
    @Invoker("onResourceLoadFinished") void welmebex$onResourceLoadFinished(GameLoadCookie cookie);
}
