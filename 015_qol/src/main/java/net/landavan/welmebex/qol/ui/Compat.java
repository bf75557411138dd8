/*
 * Thin wrappers over Minecraft client calls used by the UI. They cover text input start and stop,
 * key polling, dynamic textures with a chosen sampler filter, a check for the shader-transparency
 * setting, and a GUI render-state base class that uses the plain GUI pipeline with no texture.
 */
package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;

public final class Compat {

    private Compat() {
    }

    /**
     * The screen argument is not used; the call acts on the client's single text input manager.
     */
    public static void startTextInput(Screen screen) {
        Minecraft.getInstance().textInputManager().startTextInput();
    }

    public static void stopTextInput(Screen screen) {
        Minecraft.getInstance().textInputManager().stopTextInput();
    }

    /**
     * Only keyboard symbol keys with a positive code are polled. Mouse buttons and codes of zero
     * or below return false without querying the window.
     */
    public static boolean keyDown(InputConstants.Key key) {
        return key.getType() == InputConstants.Type.KEYSYM
                && key.getValue() > 0
                && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key.getValue());
    }

    /**
     * The double-brace anonymous subclass sets the sampler in its initializer, after the
     * DynamicTexture constructor has run. LINEAR blends neighbouring texels when the image is
     * scaled, and clamp-to-edge stops the edges from wrapping.
     */
    public static DynamicTexture smoothTexture(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(label, image) {{
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }};
    }

    /**
     * Same as smoothTexture, but NEAREST keeps hard pixel edges.
     */
    public static DynamicTexture pixelTexture(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(label, image) {{
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        }};
    }

    public static boolean rawKeyDown(int code) {
        return code > 0 && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), code);
    }

    public static void ctrlClickEmulatesRightClick(Minecraft mc, boolean value) {
    }

    public static boolean separateTransparency(Minecraft mc) {
        // Returns false while no game renderer exists, instead of dereferencing null.
        return mc.gameRenderer != null && mc.gameRenderer.gameRenderState().useShaderTransparency();
    }

    /**
     * Subclasses supply only geometry, because the pipeline and texture setup are fixed by final
     * methods.
     */
    public abstract static class PlainGuiElement implements GuiElementRenderState {

        public final RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        public final TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }
    }
}
