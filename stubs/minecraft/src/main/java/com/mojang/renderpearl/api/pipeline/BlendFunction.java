// Stand-in for the render API's BlendFunction: how drawn colours mix with what is there.
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    LIGHTNING,
    TRANSLUCENT
}
