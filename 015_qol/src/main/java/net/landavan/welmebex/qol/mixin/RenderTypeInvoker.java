package net.landavan.welmebex.qol.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes {@code RenderType.create} so custom render types can be built. */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {

    /**
     * Mixin replaces this body with a call to RenderType.create; the throw runs only if the
     * invoker was never applied.
     */
    @Invoker("create")
    static RenderType welmebexQol$create(String name, RenderSetup setup) {
        throw new AssertionError();
    }
}
