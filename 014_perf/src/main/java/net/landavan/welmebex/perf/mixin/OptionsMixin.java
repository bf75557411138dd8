package net.landavan.welmebex.perf.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.landavan.welmebex.perf.PerfClientMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.server.level.ClientInformation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// VIEW-DISTANCE RAMP: lowers the view distance sent to the server while the ramp asks for a
// smaller value, and reports a connect when the information is built with no level loaded.
@Mixin(Options.class)
abstract class OptionsMixin {

    @ModifyReturnValue(method = "buildPlayerInformation", at = @At("RETURN"))
    private ClientInformation welmebex$ramp(ClientInformation info) {
        try {
            // No level yet and no active ramp: this build belongs to a new connection.
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null && !PerfClientMod.rampActive()) {
                PerfClientMod.worldChange("connecting");
            }
            int shaped = PerfClientMod.rampDistance(info.viewDistance());
            // Only lowering is applied. A result of zero or below, or one at or above the
            // requested distance, leaves the info untouched. For example, a request of 12 with a
            // ramp of 6 sends 6.
            if (shaped > 0 && shaped < info.viewDistance()) {
                // The cast goes through Object because the compiler treats ClientInformation and
                // the accessor interface as unrelated types.
                ClientInformationAccessor accessor = (ClientInformationAccessor) (Object) info;
                accessor.welmebex$setViewDistance(shaped);
            }
        } catch (RuntimeException | LinkageError swallowed) {
            // never break options reading over a view-distance shaping tweak
        }
        return info;
    }
}
