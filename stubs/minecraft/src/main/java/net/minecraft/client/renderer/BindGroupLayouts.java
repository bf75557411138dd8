// Stand-in for the game's BindGroupLayouts: the vanilla uniform layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = BindGroupLayout.builder().build();
    public static final BindGroupLayout PROJECTION = BindGroupLayout.builder().build();
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = BindGroupLayout.builder().build();
    public static final BindGroupLayout FOG = BindGroupLayout.builder().build();
    public static final BindGroupLayout SAMPLER0 = BindGroupLayout.builder().build();
}
