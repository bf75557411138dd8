// Stand-in for the renderer's GpuTextureView: a view of a GPU texture (the stand-in draws nothing).
package com.mojang.renderpearl.api.textures;

public class GpuTextureView {
}
