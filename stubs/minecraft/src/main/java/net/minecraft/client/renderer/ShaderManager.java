// Stand-in for the game's ShaderManager: the loaded shaders and post chains (the stand-in loads none).
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

import java.util.Set;

public class ShaderManager {
    public PostChain getPostChain(Identifier id, Set<Identifier> targets) {
        return null;
    }
}
