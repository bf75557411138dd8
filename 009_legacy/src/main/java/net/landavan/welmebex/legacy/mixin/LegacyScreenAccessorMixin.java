/*
 * Exposes class_388's field_1232 button list so other mixins, such as LegacyMenuButtonsMixin, can
 * cast a screen to this interface and read it.
 */
package net.landavan.welmebex.legacy.mixin;

import java.util.List;

import net.minecraft.class_356;
import net.minecraft.class_388;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_388.class)
public interface LegacyScreenAccessorMixin {
    @Accessor("field_1232")
    List<class_356> welmebex$getButtons();
}
