/*
 * Feeds WeatherChanger's rain and thunder values into the base color calculation of the
 * atmospheric fog environment, so the fog tint follows the faked weather. Both wrappers first read
 * the real level value and pass it to WeatherChanger, which returns the value to use. When
 * WeatherChanger does not drive the atmosphere, the real value passes through unchanged. No
 * ClientLevel check is needed because the wrapped calls already take a ClientLevel.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.qol.modules.WeatherChanger;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment")
public abstract class WeatherColorsMixin {

    @WrapOperation(
            method = "getBaseColor",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getRainLevel(F)F")
    )
    private float welmebexQol$fogRain(ClientLevel level, float partialTick, Operation<Float> original) {
        float real = original.call(level, partialTick);
        return WeatherChanger.drivesAtmosphere() ? WeatherChanger.rainLevel(real) : real;
    }

    @WrapOperation(
            method = "getBaseColor",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getThunderLevel(F)F")
    )
    private float welmebexQol$fogThunder(ClientLevel level, float partialTick, Operation<Float> original) {
        float real = original.call(level, partialTick);
        return WeatherChanger.drivesAtmosphere() ? WeatherChanger.thunderLevel(real) : real;
    }
}
