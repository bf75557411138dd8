package net.landavan.welmebex.perf.mixin;

import net.minecraft.server.level.ClientInformation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

// Lets the view-distance ramp in OptionsMixin overwrite ClientInformation's final viewDistance field.
@Mixin(ClientInformation.class)
public interface ClientInformationAccessor {
    @Mutable @Accessor("viewDistance") void welmebex$setViewDistance(int value);
}
