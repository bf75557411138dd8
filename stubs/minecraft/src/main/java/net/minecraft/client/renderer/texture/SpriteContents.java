// Stand-in for the game's SpriteContents: a sprite's image size and animation frames.
package net.minecraft.client.renderer.texture;

import java.util.List;
import java.util.stream.IntStream;

public class SpriteContents {
    private final int width;
    private final int height;
    private final List<Integer> uniqueFrames;

    /**
     * Unlike the game's, no image is held; frames are just indices 0 to frames-1.
     */
    public SpriteContents(int width, int height, int frames) {
        this.width = width;
        this.height = height;
        this.uniqueFrames = IntStream.range(0, frames).boxed().toList();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Integer> getUniqueFrames() {
        return uniqueFrames;
    }
}
