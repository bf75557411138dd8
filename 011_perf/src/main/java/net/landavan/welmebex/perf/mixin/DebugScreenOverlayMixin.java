/*
 * Hooks DebugScreenOverlay.extractRenderState so that RenderCaches handles the debug text. At the
 * head of each call RenderCaches.debugFrame receives the current level. Each
 * DebugScreenEntry.display call inside is routed to RenderCaches.debugEntry with the display
 * arguments and the Operation that performs the original display. Both injections use require = 0,
 * so a game build without these targets still loads, with the hooks left out.
 */
package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.perf.RenderCaches;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** F3 screen: each frame ages the text cache, and each entry is served from it or recorded into it. */
@Mixin(DebugScreenOverlay.class)
abstract class DebugScreenOverlayMixin {
    @Inject(method = "extractRenderState", at = @At("HEAD"), require = 0)
    private void welmebex$debugFrame(CallbackInfo ci) {
        // The client's level is null outside a world and is passed on unchanged.
        RenderCaches.debugFrame(Minecraft.getInstance().level);
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/"
            + "components/debug/DebugScreenEntry;display(Lnet/minecraft/client/gui/components/debug/DebugScreenDisplayer;"
            + "Lnet/minecraft/world/level/Level;Lnet/minecraft/world/level/chunk/LevelChunk;"
            + "Lnet/minecraft/world/level/chunk/LevelChunk;)V"), require = 0)
    private void welmebex$debugEntry(DebugScreenEntry entry, DebugScreenDisplayer out, Level level,
                                     LevelChunk client, LevelChunk server, Operation<Void> original) {
        // RenderCaches decides whether the original display runs, since it receives the Operation
        // and the arguments untouched.
        RenderCaches.debugEntry(entry, out, level, client, server, original);
    }
}
