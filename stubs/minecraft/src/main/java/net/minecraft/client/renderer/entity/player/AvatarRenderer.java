// Stand-in for the game's AvatarRenderer (players); submitNameDisplay is a client mixin's target.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public class AvatarRenderer extends EntityRenderer {
    /**
     * Empty here, where the game submits the player's name tag.
     */
    protected void submitNameDisplay(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector,
                                     CameraRenderState camera) {
    }
}
