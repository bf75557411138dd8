// Stand-in for the render API's TextureFormat: pixel formats.
package com.mojang.renderpearl.api.textures;

public enum TextureFormat {
}
