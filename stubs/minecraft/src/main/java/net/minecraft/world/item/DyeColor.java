// Stand-in for the game's DyeColor: the sixteen dyes.
package net.minecraft.world.item;

public enum DyeColor {
    RED(0xB02E26);

    private final int diffuse;

    DyeColor(int diffuse) {
        this.diffuse = diffuse;
    }

    public int getTextureDiffuseColor() {
        return 0xFF000000 | diffuse;
    }
}
