package net.landavan.welmebex.qol.mixin;

import net.minecraft.client.Screenshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

// With -Dwelmebex.debug.menu.alpha=true the opaque alpha mask becomes 0,
// so saved screenshots keep the captured alpha.
@Mixin(Screenshot.class)
public abstract class ScreenshotMixin {

    /**
     * require = 0 means a missing constant is not an error, and screenshots then simply stay
     * opaque.
     */
    @ModifyConstant(
            method = "lambda$takeScreenshot$1",
            constant = @Constant(intValue = 0xFF000000),
            require = 0
    )
    private static int welmebexQol$keepAlpha(int opaque) {
        // The property is read on every call, so it can be flipped at runtime without a restart.
        return Boolean.getBoolean("welmebex.debug.menu.alpha") ? 0 : opaque;
    }
}
