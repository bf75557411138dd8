// Stand-in for the game's RenderType: a named way of drawing; create is private to the game (the mods reach it through an invoker mixin).
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private static RenderType create(String name, RenderSetup setup) {
        return new RenderType();
    }
}
