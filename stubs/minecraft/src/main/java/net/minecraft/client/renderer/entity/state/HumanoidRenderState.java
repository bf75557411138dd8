// Stand-in for the game's HumanoidRenderState: a humanoid (player or mob) as one frame draws it.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends EntityRenderState {
}
