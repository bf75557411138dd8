package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.util.Util;

/** Wrappers around game and renderer calls used by the UI. */
public final class Compat {
    private Compat() {}

    /**
     * The screen argument is not used; text input is started on the game-wide text input manager.
     */
    public static void startTextInput(Screen screen) {
        Minecraft.getInstance().textInputManager().startTextInput();
    }

    public static void stopTextInput(Screen screen) {
        Minecraft.getInstance().textInputManager().stopTextInput();
    }

    /** True when the keyboard bind is currently held. */
    public static boolean keyDown(InputConstants.Key key) {
        // Only keyboard binds with a positive code are polled. Mouse binds and unbound keys always
        // report false.
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() > 0
                && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), key.getValue());
    }

    /** Texture sampled with linear filtering, clamped to the edge. */
    public static DynamicTexture smoothTexture(Supplier<String> label, NativeImage image) {
        // The instance initializer runs after the DynamicTexture constructor, so this sampler
        // replaces whatever the constructor set.
        return new DynamicTexture(label, image) {
            { this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR); }
        };
    }

    /** Texture sampled nearest-neighbour, so pixel art keeps crisp edges when magnified. */
    public static DynamicTexture pixelTexture(Supplier<String> label, NativeImage image) {
        return new DynamicTexture(label, image) {
            { this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST); }
        };
    }

    /**
     * Codes of zero or below return false without querying the window.
     */
    public static boolean rawKeyDown(int code) {
        return code > 0 && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), code);
    }

    /** Intentionally does nothing. */
    public static void ctrlClickEmulatesRightClick(Minecraft mc, boolean value) {}

    /** True when the game renderer currently uses shader transparency. */
    public static boolean separateTransparency(Minecraft mc) {
        // The null check lets this be called before the game renderer exists.
        return mc.gameRenderer != null && mc.gameRenderer.gameRenderState().useShaderTransparency();
    }

    /** GUI element drawn with the plain GUI pipeline and no texture. */
    public abstract static class PlainGuiElement implements GuiElementRenderState {
        /**
         * Final, so subclasses can only supply geometry and drawing, never a different pipeline or
         * texture.
         */
        @Override
        public final RenderPipeline pipeline() {
            return RenderPipelines.GUI;
        }

        @Override
        public final TextureSetup textureSetup() {
            return TextureSetup.noTexture();
        }

    }

    /** Opens a folder through the platform helper. */
    public static void openFolder(Path folder) {
        Util.getPlatform().openPath(folder);
    }
}
