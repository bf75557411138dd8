// Stand-in for the game's RenderTypes: the vanilla render types the mods use.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    public static RenderType textSeeThrough(Identifier texture) {
        return null;
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return null;
    }
}
