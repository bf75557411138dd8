package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;

/**
 * Run-length alpha shapes for menus: each run of five ints (x, y, width, height,
 * alpha) is drawn as one quad whose alpha is the run's alpha weighted by the
 * shape colour's alpha. The element is added to the GUI render state with the
 * current scissor area.
 */
final class RunsElement extends Compat.PlainGuiElement {
    private static final MethodHandle STATE;
    private static final MethodHandle SCISSOR_STACK;
    private static final MethodHandle PEEK;
    /** False when the renderer internals could not be resolved: shapes stay single fills. */
    static final boolean AVAILABLE;

    static {
        MethodHandle state = null;
        MethodHandle stack = null;
        MethodHandle peek = null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Fields are matched by type, and the scissor stack by the end of its type name,
            // rather than by field name.
            for (Field f : GuiGraphicsExtractor.class.getDeclaredFields()) {
                if (f.getType() == GuiRenderState.class) {
                    f.setAccessible(true);
                    state = lookup.unreflectGetter(f);
                } else if (f.getType().getSimpleName().endsWith("ScissorStack")) {
                    f.setAccessible(true);
                    stack = lookup.unreflectGetter(f);
                    Method m = f.getType().getDeclaredMethod("peek");
                    m.setAccessible(true);
                    peek = lookup.unreflect(m);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            System.out.println("[WelmeBex Utilities] small menu shapes are drawn as single fills: " + e);
            // Clearing state makes AVAILABLE false even if other handles were resolved.
            state = null;
        }
        STATE = state;
        SCISSOR_STACK = stack;
        PEEK = peek;
        AVAILABLE = state != null && stack != null && peek != null;
    }

    private final Matrix3x2f pose;
    private final int[] runs;
    private final int rgb;
    private final int alpha;
    private final ScreenRectangle scissor;
    private final ScreenRectangle bounds;

    private RunsElement(Matrix3x2f pose, int[] runs, int argb, ScreenRectangle scissor, ScreenRectangle bounds) {
        this.pose = pose;
        this.runs = runs;
        this.rgb = argb & 0xFFFFFF;
        this.alpha = argb >>> 24;
        this.scissor = scissor;
        this.bounds = bounds;
    }

    /**
     * Submits one alpha shape. Returns false when the renderer internals could
     * not be resolved or submitting failed; a shape where every run rounds to
     * zero alpha is simply not drawn.
     */
    static boolean submit(GuiGraphicsExtractor graphics, Matrix3x2f pose, int[] runs, int boxW, int boxH, int argb) {
        if (!AVAILABLE) {
            return false;
        }
        int alpha = argb >>> 24;
        boolean visible = false;
        for (int i = 0; i < runs.length && !visible; i += 5) {
            // Uses the same rounding as buildVertices. Example: shape alpha 255 with run alpha 1
            // gives (255 + 127) / 255 = 1; shape alpha 1 with run alpha 127 gives 0.
            visible = (alpha * runs[i + 4] + 127) / 255 > 0;
        }
        if (!visible) {
            // True so the caller does not fall back to a fill for a shape that would draw nothing.
            return true;
        }
        try {
            GuiRenderState state = (GuiRenderState) STATE.invoke(graphics);
            ScreenRectangle scissor = (ScreenRectangle) PEEK.invoke(SCISSOR_STACK.invoke(graphics));
            // Bounds are the box mapped through the pose, then cut to the scissor when one is
            // active.
            ScreenRectangle bounds = new ScreenRectangle(0, 0, boxW, boxH).transformMaxBounds(pose);
            if (scissor != null) {
                bounds = scissor.intersection(bounds);
            }
            state.addGuiElement(new RunsElement(pose, runs, argb, scissor, bounds));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void buildVertices(VertexConsumer vertices) {
        for (int i = 0; i < runs.length; i += 5) {
            int a = (alpha * runs[i + 4] + 127) / 255;
            if (a <= 0) {
                continue;
            }
            int color = a << 24 | rgb;
            float x0 = runs[i];
            float y0 = runs[i + 1];
            float x1 = x0 + runs[i + 2];
            float y1 = y0 + runs[i + 3];
            // Each run becomes four corners in order: top-left, bottom-left, bottom-right,
            // top-right.
            vertices.addVertexWith2DPose(pose, x0, y0).setColor(color);
            vertices.addVertexWith2DPose(pose, x0, y1).setColor(color);
            vertices.addVertexWith2DPose(pose, x1, y1).setColor(color);
            vertices.addVertexWith2DPose(pose, x1, y0).setColor(color);
        }
    }

    @Override
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }
}
