// Stand-in for the 1.8.9 game's TextureAtlasSprite: a sprite's place, size and animation frames in its atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final int x, y, width, height, frames;

    public TextureAtlasSprite(int x, int y, int width, int height, int frames) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public int func_130010_a() {
        return x;
    }

    public int func_110967_i() {
        return y;
    }

    public int func_94211_a() {
        return width;
    }

    public int func_94216_b() {
        return height;
    }

    public int func_110970_k() {
        return frames;
    }
}
