// Stand-in for the game's NameTagFeatureRenderer: draws the collected name tags; render and renderTranslucent are client mixin targets.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollection;

public class NameTagFeatureRenderer {
    public void render(SubmitNodeCollection nodes, MultiBufferSource.BufferSource buffers, Font font) {
    }

    public void renderTranslucent(SubmitNodeCollection nodes, MultiBufferSource.BufferSource buffers, Font font) {
    }
}
