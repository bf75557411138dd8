/*
 * Base for this mod's menus. Each frame, extractRenderState clears the hit regions, syncs text
 * input and calls the subclass's draw with a fresh Draw and the clamped frame time. During draw,
 * subclasses ease values with anim, open a scaled canvas and a clip rectangle, and register click
 * regions. Mouse, key and character events go first to the overridable hooks; clicks those hooks
 * leave unhandled are matched against the registered regions, topmost first. Every hook runs under
 * a guard that logs the first RuntimeException or LinkageError, returns to the parent and then
 * ignores later frames and input.
 */
package net.landavan.welmebex.qol.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** Base screen: animations, hit regions, key events and a crash guard. */
public abstract class QolScreen extends Screen {
    /**
     * Hit rectangle in screen coordinates, already clipped; left and right are the actions for the
     * primary and secondary buttons, and either may be null.
     */
    private record Region(float x1, float y1, float x2, float y2, Runnable left, Runnable right) {
    }

    protected final Screen parent;
    /**
     * Current animation values by id; entries persist across frames and are never removed.
     */
    private final Map<String, Float> anims = new HashMap<>();
    /**
     * Rebuilt every frame: cleared before draw, filled by region() during draw, then read by
     * mouseClicked.
     */
    private final List<Region> regions = new ArrayList<>();
    private long lastNanos = System.nanoTime();
    /**
     * Seconds since the previous frame, capped at 0.1.
     */
    private float dt;
    /**
     * Set once by fail; afterwards frames draw nothing and safe() skips every hook.
     */
    private boolean failed;
    /**
     * Last text-input state handed to Compat, so the state is only toggled when it changes.
     */
    private boolean textInputOn;

    protected int mouseX;
    protected int mouseY;

    /**
     * Active clip rectangle in the current drawing units; the infinite defaults mean no clipping.
     */
    private float clipX1 = -Float.MAX_VALUE;
    private float clipY1 = -Float.MAX_VALUE;
    private float clipX2 = Float.MAX_VALUE;
    private float clipY2 = Float.MAX_VALUE;

    /**
     * Screen offset and scale of the open canvas, used to map between canvas units and screen
     * pixels; only one level is held, so canvas and endCanvas go in pairs.
     */
    private float canvasX;
    private float canvasY;
    private float canvasScale = 1f;
    private boolean inCanvas;

    protected QolScreen(String title, Screen parent) {
        super(Component.literal(title));
        this.parent = parent;
    }

    protected abstract void draw(Draw d, float dt);

    protected boolean pressed(double x, double y, int button) {
        return false;
    }

    protected void released(double x, double y, int button) {
    }

    protected void dragged(double x, double y, int button) {
    }

    protected boolean scrolled(double x, double y, double amount) {
        return false;
    }

    protected boolean key(KeyEvent event) {
        return false;
    }

    protected void typed(int codepoint) {
    }

    /** Whether the screen currently wants text input; false by default. */
    protected boolean wantsTextInput() {
        return false;
    }

    /**
     * Eases the stored value toward target by the fraction dt*speed, capped at one so it never
     * overshoots; an unseen id starts at the target itself. Example: from 0 toward 1 with speed 14
     * and dt 0.016 the value becomes 0.224. Within 0.002 of the target it snaps, so it settles
     * exactly.
     */
    protected final float anim(String id, float target, float speed) {
        float value = anims.getOrDefault(id, target);
        value += (target - value) * Math.min(1f, dt * speed);
        if (Math.abs(target - value) < 0.002f) {
            value = target;
        }
        anims.put(id, value);
        return value;
    }

    /**
     * Plain 0-to-1 toggle at speed 14, as used for hover highlights.
     */
    protected final float anim(String id, boolean on) {
        return anim(id, on ? 1f : 0f, 14f);
    }

    /** Sets an animation value directly; it eases toward its target from there. */
    protected final void setAnim(String id, float value) {
        anims.put(id, value);
    }

    /**
     * Scales pxPerUnit by the same factor as the transform so pixel snapping inside the canvas
     * stays correct; endCanvas must follow to undo both.
     */
    protected final void canvas(Draw d, float x, float y, float scale) {
        d.push(x, y, scale);
        d.pxPerUnit *= scale;
        canvasX = x;
        canvasY = y;
        canvasScale = scale;
        inCanvas = true;
    }

    /** Design size of the root menu that modal windows are fitted against. */
    protected static final int MENU_W = 648;
    protected static final int MENU_H = 362;

    /** Mapped pixels per GUI unit below which modal windows keep one stable size. */
    private static final float MIN_PX_PER_UNIT = 1.8f;

    /**
     * Opens a scaled canvas for a modal window: fitted to the screen, never below
     * {@link #MIN_PX_PER_UNIT} effective pixels per unit, and animated between
     * {@code 0.965*s} and {@code s}. The returned sizes are the design size
     * clamped to the screen at the final scale.
     */
    protected final int[] windowCanvas(Draw d, int designW, int designH, float open) {
        // Scale at which the root menu design size fits with an 8-unit margin on each side, capped
        // at 1.1.
        float fit = Math.min(1.1f, Math.min((width - 16f) / MENU_W, (height - 16f) / MENU_H));
        // With few physical pixels per unit the scale is raised to reach 1.8 pixels per unit,
        // still capped at 1.1, even past the fit. Example: pxPerUnit 3 and fit 0.59 give max(0.59,
        // 0.6) = 0.6.
        float scale = Math.max(fit, Math.min(1.1f, MIN_PX_PER_UNIT / d.pxPerUnit));
        // Sizes shrink to what fits at that scale: at 0.6 on a 400-wide screen, (400-16)/0.6 =
        // 640, so a 360 design width is kept.
        int w = Math.min(designW, (int) ((width - 16f) / scale));
        int h = Math.min(designH, (int) ((height - 16f) / scale));
        // A closed window starts at 96.5% size and 6 units lower; the position is rounded to whole
        // physical pixels so edges stay sharp.
        float s = scale * (0.965f + 0.035f * open);
        float px = d.pxPerUnit;
        canvas(d, Math.round((width - w * s) / 2f * px) / px,
                Math.round(((height - h * s) / 2f + (1f - open) * 6f) * px) / px, s);
        return new int[]{w, h};
    }

    protected final void endCanvas(Draw d) {
        // Reverses the pxPerUnit change from canvas, relying on canvasScale still holding that
        // canvas's scale.
        d.pxPerUnit /= canvasScale;
        d.pop();
        inCanvas = false;
    }

    protected final float canvasX(double x) {
        return (float) ((x - canvasX) / canvasScale);
    }

    protected final float canvasY(double y) {
        return (float) ((y - canvasY) / canvasScale);
    }

    protected final boolean hover(int x, int y, int w, int h) {
        // Hover is tested in the units the caller draws in, and a point outside the active clip
        // never counts as hovering.
        float mx = inCanvas ? canvasX(mouseX) : mouseX;
        float my = inCanvas ? canvasY(mouseY) : mouseY;
        return mx >= x && mx < x + w && my >= y && my < y + h
                && mx >= clipX1 && mx < clipX2 && my >= clipY1 && my < clipY2;
    }

    /** Registers a clickable region for the current frame. Call while rendering. */
    protected final void region(int x, int y, int w, int h, Runnable left, Runnable right) {
        // Intersecting with the clip first means a scrolled-away part of a row can't be clicked;
        // an empty intersection registers nothing.
        float x1 = Math.max(x, clipX1);
        float y1 = Math.max(y, clipY1);
        float x2 = Math.min(x + w, clipX2);
        float y2 = Math.min(y + h, clipY2);
        if (x2 <= x1 || y2 <= y1) {
            return;
        }
        // Stored in screen coordinates because mouseClicked compares raw event positions.
        if (inCanvas) {
            x1 = canvasX + x1 * canvasScale;
            y1 = canvasY + y1 * canvasScale;
            x2 = canvasX + x2 * canvasScale;
            y2 = canvasY + y2 * canvasScale;
        }
        regions.add(new Region(x1, y1, x2, y2, left, right));
    }

    /**
     * Records the clip in the current drawing units for hover and region; endClip resets to
     * unlimited rather than restoring an outer clip.
     */
    protected final void beginClip(Draw d, int x, int y, int w, int h) {
        d.clip(x, y, w, h);
        clipX1 = x;
        clipY1 = y;
        clipX2 = x + w;
        clipY2 = y + h;
    }

    protected final void endClip(Draw d) {
        d.unclip();
        clipX1 = -Float.MAX_VALUE;
        clipY1 = -Float.MAX_VALUE;
        clipX2 = Float.MAX_VALUE;
        clipY2 = Float.MAX_VALUE;
    }

    protected static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    protected final void back() {
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    /**
     * Only the first error is reported; back() is queued on the client instead of called directly,
     * so the screen switch happens outside the current render or event call.
     */
    private void fail(Throwable error) {
        if (failed) {
            return;
        }
        failed = true;
        System.err.println("[WelmeBex Utilities] The menu failed and was closed: " + error);
        error.printStackTrace();
        Minecraft.getInstance().execute(this::back);
    }

    /**
     * Once failed it returns false so the event falls through to Screen; a caught error returns
     * true so that event counts as handled.
     */
    private boolean safe(BooleanSupplier action) {
        if (failed) {
            return false;
        }
        try {
            return action.getAsBoolean();
        } catch (RuntimeException | LinkageError error) {
            // Close the menu instead of taking the whole game down with it.
            fail(error);
            return true;
        }
    }

    /**
     * Folds every raw button other than 0 and 1 into 2.
     */
    private static int button(int raw) {
        return raw == 0 ? 0 : raw == 1 ? 1 : 2;
    }

    private void syncTextInput(boolean wanted) {
        if (wanted == textInputOn) {
            return;
        }
        // The flag is set before the Compat call, so a call that throws is not retried every
        // frame.
        textInputOn = wanted;
        try {
            if (wanted) {
                Compat.startTextInput(this);
            } else {
                Compat.stopTextInput(this);
            }
        } catch (RuntimeException ignored) {
        }
    }

    // --- rendering and input ---

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        // In a world, blur the game behind the menu; otherwise use the default background.
        if (Minecraft.getInstance().level != null) {
            extractBlurredBackground(graphics);
        } else {
            super.extractBackground(graphics, mouseX, mouseY, tickProgress);
        }
    }

    /** Whether the player has menu background blur turned on. */
    protected static boolean blurOn() {
        return Minecraft.getInstance().options.getMenuBackgroundBlurriness() > 0;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float tickProgress) {
        long now = System.nanoTime();
        // Measured before the failed check so the clock stays current; a 250 ms stall yields 0.1
        // rather than 0.25, which keeps animations from jumping.
        dt = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        if (failed) {
            return;
        }
        mouseX = mx;
        mouseY = my;
        regions.clear();
        try {
            syncTextInput(wantsTextInput());
            // Each frame starts outside any canvas, even if the previous draw threw before
            // endCanvas.
            inCanvas = false;
            if (MenuPerf.ON) {
                // Measures time, allocation and draw calls of this frame.
                long t0 = System.nanoTime();
                long a0 = MenuPerf.allocated();
                int ops0 = Draw.ops;
                int fills0 = Draw.fills;
                draw(new Draw(graphics, font, true), dt);
                MenuPerf.frame(graphics, System.nanoTime() - t0, Draw.ops - ops0,
                        Draw.fills - fills0, MenuPerf.allocated() - a0);
            } else {
                draw(new Draw(graphics, font, true), dt);
            }
        } catch (RuntimeException | LinkageError error) {
            fail(error);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return safe(() -> {
            int b = button(event.button());
            // The subclass hook gets the click first; returning true skips the regions.
            if (pressed(event.x(), event.y(), b)) {
                return true;
            }
            // Newest regions first, so where regions overlap the one drawn last, on top, wins.
            for (int i = regions.size() - 1; i >= 0; i--) {
                Region r = regions.get(i);
                if (event.x() >= r.x1 && event.x() < r.x2
                        && event.y() >= r.y1 && event.y() < r.y2) {
                    // A hit with the other button, or with no action for this one, is still
                    // consumed but plays no sound.
                    Runnable action = b == 0 ? r.left : (b == 1 ? r.right : null);
                    if (action != null) {
                        click();
                        action.run();
                    }
                    return true;
                }
            }
            return false;
        }) || super.mouseClicked(event, doubled);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release and drag hooks can't consume the event; Screen always handles it as well.
        safe(() -> {
            released(event.x(), event.y(), button(event.button()));
            return false;
        });
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        safe(() -> {
            dragged(event.x(), event.y(), button(event.button()));
            return false;
        });
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        // Only the vertical scroll amount reaches the hook.
        return safe(() -> scrolled(x, y, scrollY)) || super.mouseScrolled(x, y, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (safe(() -> key(event))) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        safe(() -> {
            typed(event.codepoint());
            return false;
        });
        // Typed characters are always consumed.
        return true;
    }

    @Override
    public void removed() {
        // Turns text input off whichever way the screen was closed.
        syncTextInput(false);
        super.removed();
    }

    @Override
    public void onClose() {
        // Close requests return to the parent screen.
        back();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
