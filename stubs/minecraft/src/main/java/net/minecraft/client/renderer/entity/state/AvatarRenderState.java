// Stand-in for the game's AvatarRenderState: a player as one frame draws it.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public boolean isCrouching;
}
