/*
 * Alters the client weather renderer at three points: the rain strength read while building the
 * weather render state, the rain columns left in that state, and splash particle spawning during
 * the rain particle tick. Rain strength follows WeatherChanger only while it drives precipitation,
 * which is a separate switch from the atmosphere switch used by the fog and attribute hooks.
 * Hiding columns and splashes depends only on OptimizedRain, whether or not the weather is faked.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.qol.modules.OptimizedRain;
import net.landavan.welmebex.qol.modules.WeatherChanger;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherEffectRendererMixin {

    // Rain level used while filling the weather render state.
    @WrapOperation(
            method = "extractRenderState",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getRainLevel(F)F")
    )
    private float welmebexQol$shownRain(ClientLevel level, float partialTick, Operation<Float> original) {
        float real = original.call(level, partialTick);
        return WeatherChanger.drivesPrecipitation() ? WeatherChanger.rainLevel(real) : real;
    }

    /**
     * Runs at RETURN so the state is already filled. Clearing the list then leaves no vanilla rain
     * columns to draw for that frame, while the rest of the state stays as built.
     */
    @Inject(method = "extractRenderState", at = @At("RETURN"), require = 0)
    private void welmebexQol$noRainColumns(ClientLevel level, float partialTick, Vec3 cameraPos,
                                           WeatherRenderState state, CallbackInfo ci) {
        if (OptimizedRain.hidesVanillaRain()) {
            state.rainColumns.clear();
        }
    }

    /** Rain splash particles are left out while Optimized Rain hides them. */
    @WrapWithCondition(
            method = "tickRainParticles",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V")
    )
    private boolean welmebexQol$splashes(ClientLevel level, ParticleOptions particle, double x, double y, double z,
                                         double dx, double dy, double dz) {
        // Returning false skips only this addParticle call; the rest of the rain particle tick
        // still runs.
        return !OptimizedRain.hideSplashes();
    }
}
