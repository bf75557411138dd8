// Stand-in for the game's SubmitNodeCollector: what the world renderer is asked to draw this frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** A model drawn with the given render type (the stand-in draws nothing). */
    default <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
                                 int color, TextureAtlasSprite sprite, int outlineColor) {
    }
}
