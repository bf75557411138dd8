// Stand-in for the game's LevelTargetBundle: the render targets of the level pass.
package net.minecraft.client.renderer;

import net.minecraft.resources.Identifier;

import java.util.Set;

public class LevelTargetBundle {
    public static final Set<Identifier> MAIN_TARGETS = Set.of(Identifier.withDefaultNamespace("main"));
}
