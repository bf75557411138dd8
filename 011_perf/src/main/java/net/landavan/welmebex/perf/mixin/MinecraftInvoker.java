package net.landavan.welmebex.perf.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.GameLoadCookie;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers of two private {@code Minecraft} methods: the resource pack reload and the step run
 * after a resource load has finished.
 */
@Mixin(Minecraft.class)
public interface MinecraftInvoker {
    /**
     * The names are bound to Minecraft's methods when the mixin is applied. The interface is
     * public so that callers can cast Minecraft to it.
     */
    @Invoker("onResourceLoadFinished")
    void welmebex$onResourceLoadFinished(GameLoadCookie cookie);

    @Invoker("reloadResourcePacks")
    CompletableFuture<Void> welmebex$reload(boolean force, GameLoadCookie cookie);
}
