// Stand-in for the 1.8.9 game's TextureMap (a texture atlas): its stitched sprites and base path, under the field
// names the mods read; loading it posts Forge's TextureStitchEvent.Post. Nothing is uploaded.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.IResourceManager;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.common.MinecraftForge;

public class TextureMap {
    private final Map<String, TextureAtlasSprite> mapUploadedSprites;
    private final String basePath;

    public TextureMap(String basePath, Map<String, TextureAtlasSprite> sprites) {
        this.basePath = basePath;
        this.mapUploadedSprites = new HashMap<>(sprites);
    }

    public void loadTextureAtlas(IResourceManager manager) {
        MinecraftForge.EVENT_BUS.post(new TextureStitchEvent.Post(this));
    }
}
