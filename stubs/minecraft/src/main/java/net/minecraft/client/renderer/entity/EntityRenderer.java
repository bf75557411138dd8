// Stand-in for the game's EntityRenderer; finalizeRenderState is a client mixin's target.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer {
    protected void finalizeRenderState(Entity entity, EntityRenderState state) {
    }
}
