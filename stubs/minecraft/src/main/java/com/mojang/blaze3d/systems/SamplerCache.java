// Stand-in for the game's SamplerCache: shared texture samplers.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clampToEdge = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return clampToEdge.computeIfAbsent(filter, f -> new GpuSampler());
    }

    public GpuSampler getClampToEdge(com.mojang.blaze3d.textures.FilterMode filter) {
        return getClampToEdge(FilterMode.valueOf(filter.name()));
    }
}
