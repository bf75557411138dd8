// Stand-in for the game's AtlasManager: the texture atlases by id.
package net.minecraft.client.resources.model.sprite;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new TreeMap<>();

    public void add(TextureAtlas atlas, Identifier id) {
        atlases.put(id, atlas);
    }

    public void forEach(BiConsumer<Identifier, TextureAtlas> action) {
        atlases.forEach(action);
    }
}
