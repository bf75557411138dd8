// Stand-in for the render API's FilterMode: texture sampling.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    LINEAR,
    NEAREST
}
