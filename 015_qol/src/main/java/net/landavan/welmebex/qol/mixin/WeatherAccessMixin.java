/*
 * Substitutes WeatherChanger's rain and thunder strengths for the level's real values inside the
 * weather-attribute accessor. This happens only when the level is a ClientLevel and WeatherChanger
 * reports that it drives the atmosphere. Each wrapper first calls the original read, then hands
 * that real value to WeatherChanger, which returns the value to use. With require = 0, a missing
 * target skips the injection instead of failing the load.
 */
package net.landavan.welmebex.qol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.landavan.welmebex.qol.modules.WeatherChanger;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// WeatherAttributes readers call the level directly, so fake weather must hook
// the level read, not only rendering helpers.
@Mixin(targets = "net.minecraft.world.attribute.WeatherAttributes$WeatherAccess$1")
public abstract class WeatherAccessMixin {

    @WrapOperation(
            method = "rainLevel",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getRainLevel(F)F")
    )
    private float welmebexQol$rain(Level level, float partialTick, Operation<Float> original) {
        float real = original.call(level, partialTick);
        // The ClientLevel check matters because the wrapped call takes any Level, so a non-client
        // level keeps its real rain strength.
        return level instanceof ClientLevel && WeatherChanger.drivesAtmosphere() ? WeatherChanger.rainLevel(real) : real;
    }

    @WrapOperation(
            method = "thunderLevel",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;getThunderLevel(F)F")
    )
    private float welmebexQol$thunder(Level level, float partialTick, Operation<Float> original) {
        float real = original.call(level, partialTick);
        // The same rule as for rain applies here: WeatherChanger's thunder value is used only for
        // a client level while WeatherChanger drives the atmosphere.
        return level instanceof ClientLevel && WeatherChanger.drivesAtmosphere() ? WeatherChanger.thunderLevel(real) : real;
    }
}
