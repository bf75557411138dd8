// Stand-in for the game's SpriteLoader: what it prepares for an atlas upload (size, mip levels, placed sprites).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import net.minecraft.resources.Identifier;

public class SpriteLoader {
    public record Preparations(int width, int height, int mipLevel, Map<Identifier, TextureAtlasSprite> regions) {
    }
}
