/*
 * Exposes RenderType's create factory, which takes a name and a RenderSetup, as a static call. The
 * throwing body is never meant to run, because Mixin replaces it.
 */
package net.landavan.welmebex.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for {@link RenderType}'s {@code create} factory.
 */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {

  @Invoker("create")
  static RenderType welmebex$create(String name, RenderSetup setup) {
    throw new AssertionError();
  }
}
