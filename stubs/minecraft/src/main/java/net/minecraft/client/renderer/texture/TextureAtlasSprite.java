// Stand-in for the game's TextureAtlasSprite: a sprite's place in its atlas and its contents.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final int x;
    private final int y;
    private final SpriteContents contents;
    private final Transparency transparency;

    /**
     * Unlike the game's sprite, this keeps no atlas id and no UV coordinates.
     */
    public TextureAtlasSprite(int x, int y, SpriteContents contents, Transparency transparency) {
        this.x = x;
        this.y = y;
        this.contents = contents;
        this.transparency = transparency;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public SpriteContents contents() {
        return contents;
    }

    public boolean isAnimated() {
        return contents.getUniqueFrames().size() > 1;
    }

    public Transparency transparency() {
        return transparency;
    }
}
