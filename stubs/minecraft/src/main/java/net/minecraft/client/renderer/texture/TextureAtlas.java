// Stand-in for the game's TextureAtlas: the stitched sprites of one atlas and its texture; upload takes a prepared layout (the stand-in draws nothing).
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas {
    private final Identifier location;
    private List<TextureAtlasSprite> sprites = List.of();
    private Map<Identifier, TextureAtlasSprite> texturesByName = Map.of();
    private int width;
    private int height;
    private int maxMipLevel;
    private TextureResources texture;
    private GpuTextureView[] mipViews = new GpuTextureView[0];

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public void upload(SpriteLoader.Preparations preparations) {
        clearTextureData();
        width = preparations.width();
        height = preparations.height();
        maxMipLevel = preparations.mipLevel();
        createTexture(width, height, maxMipLevel);
        texturesByName = Map.copyOf(preparations.regions());
        sprites = List.copyOf(texturesByName.values());
        uploadInitialContents();
    }

    /**
     * The size is ignored here and no GPU texture is made; the game allocates one of that size
     * with mipLevels + 1 levels.
     */
    private void createTexture(int width, int height, int mipLevels) {
        texture = new TextureResources();
        mipViews = new GpuTextureView[mipLevels + 1];
    }

    private void uploadInitialContents() {
    }

    public void clearTextureData() {
        sprites = List.of();
        texturesByName = Map.of();
        texture = null;
        mipViews = new GpuTextureView[0];
    }
}
