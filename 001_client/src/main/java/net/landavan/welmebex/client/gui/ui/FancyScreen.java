package net.landavan.welmebex.client.gui.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

/**
 * An immediate-mode widget layer over {@link UiScreen}. Subclasses implement {@link #drawContent()},
 * place widgets with the helpers below, and the framework handles animation state, scrolling,
 * click routing and the shared glassmorphism theme. All colors are authored as {@code 0xAARRGGBB}
 * and attenuated through {@link #faded(int)} so everything fades consistently with the open animation.
 */
public abstract class FancyScreen extends UiScreen {

    // ---------------------------------------------------------------- theme
    protected static final int ORANGE = 0xFFF97316;
    protected static final int AMBER = 0xFFFBBF24;
    protected static final int RED = 0xFFEF4444;
    protected static final int GREEN = 0xFF22C55E;
    protected static final int TEXT = 0xFFF4F4F5;
    protected static final int MUTED = 0xFFA1A1AA;
    protected static final int DIM = 0xFF71717A;
    protected static final int PANEL = 0xF40E0E13;
    protected static final int PANEL_SOFT = 0xFF16161D;
    protected static final int PANEL_LIFT = 0xFF1E1E28;
    protected static final int BORDER = 0xFF2B2B36;

    /** Button visual style. */
    public enum Style { PRIMARY, SECONDARY, DANGER, SUCCESS, GHOST }

    /**
     * The hit box is the widget rect cut down to the clip captured at registration. That array is
     * never changed in place, because pushClip and popClip replace it, so it still holds the clip
     * as it was when the region was added.
     */
    private record Region(int x, int y, int w, int h, int[] clip, Runnable left, Runnable right) {
        boolean contains(double px, double py) {
            return px >= Math.max(x, clip[0]) && px < Math.min(x + w, clip[2])
                    && py >= Math.max(y, clip[1]) && py < Math.min(y + h, clip[3]);
        }
    }

    /** A recorded scrollable viewport, driven per frame from {@link #beginScroll}/{@link #endScroll}. */
    private static final class Scroll {
        float target, current;
        int x1, y1, x2, y2, contentHeight;
        boolean seen;
    }

    private final Map<String, Float> anims = new HashMap<>();
    private final Map<String, Scroll> scrolls = new HashMap<>();
    private final List<Region> regions = new ArrayList<>();
    private final List<Scroll> frameScrolls = new ArrayList<>();

    private int[] clip = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
    private final List<int[]> clipStack = new ArrayList<>();
    private TextInput focus;
    private float time;
    private float globalAlpha = 1f;
    private float introProgress;

    protected int mouseX, mouseY;
    protected float dt;
    protected Gfx g;

    protected FancyScreen(String title, Object parent) {
        super(title, parent);
    }

    /** Subclasses draw their entire interface each frame using the helpers in this class. */
    protected abstract void drawContent();

    @Override
    protected void onLayout(int width, int height) {
    }

    @Override
    protected final void onDraw(Gfx graphics, int mouseX, int mouseY, float dt) {
        this.g = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.dt = dt;
        this.time += dt;
        // The intro completes after 0.28s of accumulated frame time. For example, at dt 0.05 it
        // takes 6 frames, adding about 0.18 each.
        introProgress = Math.min(1f, introProgress + dt / 0.28f);
        globalAlpha = easeOut(introProgress);

        // Regions, registered scrolls and the clip are rebuilt from scratch by drawContent each
        // frame. Clicks and wheel events between frames are tested against the previous frame's
        // layout.
        regions.clear();
        frameScrolls.clear();
        sliderRegions.clear();
        sliderClips.clear();
        clip = new int[]{0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
        clipStack.clear();

        drawBackdrop();
        drawContent();

        // Text input stays enabled while a field is focused or the screen asks for it.
        syncTextInput(focus != null || wantsTextInput());

        // Age scroll viewports: ones not re-registered this frame ease back to the top.
        for (Map.Entry<String, Scroll> entry : scrolls.entrySet()) {
            Scroll s = entry.getValue();
            if (!s.seen) {
                s.target = 0;
            }
            s.seen = false;
        }
    }

    @Override
    protected boolean onClick(double mouseX, double mouseY, int button) {
        // Focus is dropped before hit-testing. A text field's own region sets it again, so
        // clicking anywhere else unfocuses the field.
        focus = null;
        // Walks regions from newest to oldest, so the widget drawn last (on top) wins. A matching
        // region with no action for the pressed button still returns true, so it swallows the
        // click and nothing underneath receives it.
        for (int i = regions.size() - 1; i >= 0; i--) {
            Region region = regions.get(i);
            if (!region.contains(mouseX, mouseY)) {
                continue;
            }
            Runnable action = button == 1 ? region.right : region.left;
            if (action != null) {
                playClick();
                action.run();
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        // Only viewports closed by endScroll in the last frame are considered. An inner viewport
        // ends before its outer one, so it is listed first and takes the wheel. Each wheel unit
        // moves 28px, and positive amounts scroll toward the top.
        for (Scroll s : frameScrolls) {
            if (mouseX >= s.x1 && mouseX < s.x2 && mouseY >= s.y1 && mouseY < s.y2) {
                // Maximum offset is content height minus viewport height. For example, 400 content
                // in a 100 viewport gives 300. Content shorter than the viewport gives 0.
                int max = Math.max(0, s.contentHeight - (s.y2 - s.y1));
                s.target = clamp(s.target - (float) amount * 28f, 0, max);
                return true;
            }
        }
        return false;
    }

    /** Seconds elapsed since the screen opened; handy for pulsing status lights. */
    protected final float time() {
        return time;
    }

    /** Whether the screen wants text input enabled even when no field is focused. */
    protected boolean wantsTextInput() {
        return false;
    }

    @Override
    protected boolean onChar(int codepoint) {
        if (focus == null) {
            return false;
        }
        focus.type(codepoint);
        return true;
    }

    @Override
    protected boolean onKey(int key) {
        if (focus == null) {
            return false;
        }
        // Codes other than these fall through unhandled. Code 4 is consumed without effect.
        switch (key) {
            case 1 -> focus.backspace();
            case 2 -> focus.submit();
            case 3 -> focus = null;
            case 4 -> {}
            case 5 -> focus.paste(clipboard());
            default -> { return false; }
        }
        return true;
    }

    /** Draw a text field with a blinking caret; clicking it gives the field focus. */
    protected final void textInput(String id, TextInput input, int x, int y, int w, int h, String placeholder) {
        boolean focused = focus == input;
        float active = anim("in:" + id, focused);
        boolean hover = isHover(x, y, w, h);
        if (active > 0.02f) {
            glow(x, y, w, h, 4, ORANGE, active * 0.45f);
        }
        rrect(x, y, w, h, 4, mix(mix(BORDER, 0xFF44444F, hover ? 1f : 0f), ORANGE, active));
        rrect(x + 1, y + 1, w - 2, h - 2, 3, 0xFF0B0B10);
        rect(x + 3, y + 1, w - 6, 1, 0x40000000);

        int tx = x + 8;
        int ty = y + (h - 8) / 2;
        String value = input.value();
        if (value.isEmpty()) {
            text(fit(placeholder, w - 16), tx, ty, DIM);
        } else {
            text(fit(value, w - 16), tx, ty, TEXT);
        }

        // Blinks at 1Hz: on for half a second, off for half a second. The caret sits after the
        // visible text, which includes the ellipsis when the value is truncated.
        if (focused && (int) (time * 2) % 2 == 0) {
            rect(tx + textWidth(fit(value, w - 16)), y + 4, 1, h - 8, ORANGE);
        }
        region(x, y, w, h, () -> focus = input, null);
    }

    protected final boolean isInputFocused(TextInput input) {
        return focus == input;
    }

    protected final void clearInputFocus() {
        focus = null;
    }

    // ---------------------------------------------------------------- color

    /** Attenuates an ARGB color by the current fade-in alpha. */
    protected final int faded(int argb) {
        // >>> keeps the alpha in 0..255 regardless of sign. For example, alpha 0xF4 (244) at
        // globalAlpha 0.5 becomes 122.
        int a = (int) ((argb >>> 24) * globalAlpha);
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    protected static int withAlpha(int argb, float factor) {
        // Scales the existing alpha rather than replacing it. For example, ORANGE at 0.42 gives
        // alpha 107. The result still passes through faded() when drawn.
        int a = (int) (((argb >>> 24) & 0xFF) * clamp(factor, 0, 1));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    protected static int mix(int a, int b, float t) {
        t = clamp(t, 0, 1);
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Per-channel linear blend, alpha included, truncated toward zero. For example,
        // mix(0xFF000000, 0xFFFFFFFF, 0.5f) gives 0xFF7F7F7F.
        return ((int) (aa + (ba - aa) * t) << 24) | ((int) (ar + (br - ar) * t) << 16)
                | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    protected static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    protected static int clampInt(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    protected static float easeOut(float t) {
        t = clamp(t, 0, 1);
        float inv = 1f - t;
        // Cubic ease-out. For example, t = 0.5 gives 0.875.
        return 1f - inv * inv * inv;
    }

    // ---------------------------------------------------------------- animation

    /** A smoothed 0-to-1 value that eases toward a boolean target over time. */
    protected final float anim(String id, boolean target) {
        return anim(id, target ? 1f : 0f, 12f);
    }

    protected final float anim(String id, float target, float speed) {
        // An id seen for the first time starts at its target, so a widget appears in its final
        // state without animating in. Entries are never removed, so ids must stay unique per
        // widget.
        float value = anims.getOrDefault(id, target);
        // Exponential approach. With speed 12 and dt 0.05, each frame covers 60% of the remaining
        // gap. When dt * speed reaches 1 it jumps straight to the target.
        value += (target - value) * Math.min(1f, dt * speed);
        // Snaps the last tiny gap so the value reaches its target exactly and comparisons like
        // active > 0.02f settle.
        if (Math.abs(target - value) < 0.002f) {
            value = target;
        }
        anims.put(id, value);
        return value;
    }

    protected final boolean isHover(int x, int y, int w, int h) {
        // Also requires the pointer to be inside the current clip, so rows scrolled out of a
        // viewport never report hover.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h
                && mouseX >= clip[0] && mouseX < clip[2] && mouseY >= clip[1] && mouseY < clip[3];
    }

    // ---------------------------------------------------------------- primitives

    protected final void rect(int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, faded(argb));
    }

    /** Filled rounded rectangle built from horizontal spans to approximate corners. */
    protected final void rrect(int x, int y, int w, int h, int radius, int argb) {
        // The radius is capped at half the shorter side, so a square with radius = side / 2 draws
        // as a circle.
        radius = Math.min(radius, Math.min(w, h) / 2);
        int color = faded(argb);
        if (radius <= 0) {
            g.fill(x, y, x + w, y + h, color);
            return;
        }
        g.fill(x, y + radius, x + w, y + h - radius, color);
        for (int row = 0; row < radius; row++) {
            double dy = radius - row - 0.5;
            // Insets each corner row using the circle equation at the row's centre. For example,
            // radius 4 gives an inset of 2 on row 0 and 0 on row 3.
            int inset = radius - (int) Math.round(Math.sqrt(Math.max(0, (double) radius * radius - dy * dy)));
            g.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
            g.fill(x + inset, y + h - row - 1, x + w - inset, y + h - row, color);
        }
    }

    /** Rounded rect with a 1px border ring. */
    protected final void rrectBordered(int x, int y, int w, int h, int radius, int border, int fill) {
        // The border colour fills the whole rect, so a translucent fill blends with it instead of
        // showing the background.
        rrect(x, y, w, h, radius, border);
        rrect(x + 1, y + 1, w - 2, h - 2, Math.max(0, radius - 1), fill);
    }

    /** A soft outer glow drawn as stacked translucent rings behind a shape. */
    protected final void glow(int x, int y, int w, int h, int radius, int color, float strength) {
        for (int i = 6; i >= 1; i--) {
            // Rings are drawn outermost first, with alpha rising inward from 0.015 to 0.09 times
            // strength. The overlap makes the glow densest next to the shape.
            rrect(x - i, y - i, w + i * 2, h + i * 2, radius + i, withAlpha(color, strength * 0.045f * (7 - i) / 3f));
        }
    }

    /** Drop shadow under a panel. */
    protected final void shadow(int x, int y, int w, int h, int radius) {
        for (int i = 8; i >= 1; i--) {
            // Offset 5px downward. The centre lies under all 8 rings of alpha 0x0D.
            rrect(x - i, y - i + 5, w + i * 2, h + i * 2, radius + i, 0x0D000000);
        }
    }

    /** A 1px line that fades toward both ends. */
    protected final void fadeLine(int x, int y, int w, int color, float peak) {
        // About one segment per 6px, between 1 and 32. Segment edges come from w * i / segments,
        // so they tile exactly with no gaps. For example, w = 20 gives 3 segments split at 0, 6,
        // 13 and 20.
        int segments = Math.max(1, Math.min(32, w / 6));
        for (int i = 0; i < segments; i++) {
            int x1 = x + w * i / segments;
            int x2 = x + w * (i + 1) / segments;
            float t = (i + 0.5f) / segments;
            // edge is 0 at the ends and 1 at the centre. edge * (2 - edge) raises the middle so
            // the fade is concentrated near the ends.
            float edge = 1f - Math.abs(t - 0.5f) * 2f;
            rect(x1, y, x2 - x1, 1, withAlpha(color, peak * edge * (2f - edge)));
        }
    }

    protected final void divider(int x, int y, int w) {
        fadeLine(x, y, w, 0xFFFFFFFF, 0.13f);
    }

    protected final void card(int x, int y, int w, int h, float hover, float selected) {
        if (selected > 0.02f) {
            glow(x, y, w, h, 5, ORANGE, selected * 0.8f);
        }
        int border = mix(mix(BORDER, 0xFF45454F, hover), ORANGE, selected);
        rrect(x, y, w, h, 5, border);
        rrect(x + 1, y + 1, w - 2, h - 2, 4, mix(PANEL_SOFT, PANEL_LIFT, Math.max(hover, selected * 0.6f)));
        // Top light line + subtle inner gradient.
        vgradient(x + 2, y + 1, w - 4, Math.min(20, h - 2), withAlpha(ORANGE, 0.13f * selected + 0.05f * hover), 0);
        rect(x + 4, y + 1, w - 8, 1, withAlpha(0xFFFFFFFF, 0.05f + 0.06f * hover));
    }

    protected final void vgradient(int x, int y, int w, int h, int top, int bottom) {
        g.gradient(x, y, x + w, y + h, faded(top), faded(bottom));
    }

    // ---------------------------------------------------------------- text

    protected final void text(String s, int x, int y, int argb) {
        g.text(s, x, y, faded(argb));
    }

    protected final void textCentered(String s, int cx, int y, int argb) {
        g.text(s, cx - g.width(s) / 2, y, faded(argb));
    }

    protected final void textRight(String s, int rx, int y, int argb) {
        g.text(s, rx - g.width(s), y, faded(argb));
    }

    protected final void textScaled(String s, int x, int y, int argb, float scale) {
        g.scaledText(s, x, y, faded(argb), scale);
    }

    protected final int textWidth(String s) {
        return g.width(s);
    }

    /** Truncates with an ellipsis so {@code s} fits within {@code maxWidth}. */
    protected final String fit(String s, int maxWidth) {
        if (s == null) {
            return "";
        }
        if (g.width(s) <= maxWidth) {
            return s;
        }
        String ellipsis = "...";
        int end = s.length();
        // Stops at one character, so a string whose first character plus "..." is still too wide
        // is returned wider than maxWidth. Each step re-measures the whole prefix.
        while (end > 1 && g.width(s.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return s.substring(0, end) + ellipsis;
    }

    protected final boolean head(String name, int x, int y, int size) {
        return g.head(name, x, y, size);
    }

    /** Draws an item icon at the given scale. */
    protected final void item(String itemId, int x, int y, float scale) {
        g.item(itemId, x, y, scale);
    }

    // ---------------------------------------------------------------- clip / regions

    protected final void pushClip(int x1, int y1, int x2, int y2) {
        clipStack.add(clip);
        // The stored clip is the intersection with the enclosing clip, so nested regions cannot
        // reach outside their parents.
        clip = new int[]{Math.max(clip[0], x1), Math.max(clip[1], y1), Math.min(clip[2], x2), Math.min(clip[3], y2)};
        g.scissor(x1, y1, x2, y2);
    }

    /**
     * Must pair with an earlier pushClip in the same frame. The stack is cleared at frame start,
     * and popping it empty throws.
     */
    protected final void popClip() {
        g.endScissor();
        clip = clipStack.remove(clipStack.size() - 1);
    }

    protected final void region(int x, int y, int w, int h, Runnable left, Runnable right) {
        regions.add(new Region(x, y, w, h, clip, left, right));
    }

    // ---------------------------------------------------------------- scrolling

    /** Opens a scrollable viewport. Pair with {@link #endScroll}. Returns the eased vertical offset. */
    protected final int beginScroll(String id, int x1, int y1, int x2, int y2) {
        Scroll s = scrolls.computeIfAbsent(id, key -> new Scroll());
        s.x1 = x1;
        s.y1 = y1;
        s.x2 = x2;
        s.y2 = y2;
        s.seen = true;
        // The scroll offset eases at speed 14 and snaps once within 0.3px.
        s.current += (s.target - s.current) * Math.min(1f, dt * 14f);
        if (Math.abs(s.target - s.current) < 0.3f) {
            s.current = s.target;
        }
        pushClip(x1, y1, x2, y2);
        return Math.round(s.current);
    }

    /** Closes the viewport and draws a scrollbar if content overflows. */
    protected final void endScroll(String id, int contentHeight) {
        Scroll s = scrolls.get(id);
        // Pops the clip even for an unknown id, so begin and end stay paired.
        popClip();
        if (s == null) {
            return;
        }
        s.contentHeight = contentHeight;
        frameScrolls.add(s);

        int viewport = s.y2 - s.y1;
        int max = Math.max(0, contentHeight - viewport);
        // The target is clamped here because the content height is only known at the end. When
        // content shrinks, current eases down to the new maximum.
        s.target = clamp(s.target, 0, max);
        if (max > 0) {
            int trackX = s.x2 - 3;
            // Bar height is viewport² / content, at least 16. For example, viewport 100 and
            // content 400 give a 25px bar that travels 75px as the offset goes from 0 to 300.
            int barH = Math.max(16, viewport * viewport / contentHeight);
            int barY = s.y1 + (int) ((viewport - barH) * (s.current / max));
            boolean hovered = mouseX >= s.x1 && mouseX < s.x2 && mouseY >= s.y1 && mouseY < s.y2;
            float hv = anim("sb:" + id, hovered);
            rrect(trackX, s.y1 + 2, 3, viewport - 4, 1, withAlpha(0xFFFFFFFF, 0.05f + 0.04f * hv));
            rrect(trackX, barY + 2, 3, barH - 4, 1, withAlpha(ORANGE, 0.55f + 0.4f * hv));
        }
    }

    // ---------------------------------------------------------------- controls

    /**
     * A styled button. The pressed {@code click} action is resolved by hit-testing, so callers
     * simply pass a lambda. Returns whether the button is currently hovered.
     */
    protected final boolean button(String id, int x, int y, int w, int h, String label, Style style, boolean enabled, Runnable action) {
        boolean hovered = enabled && isHover(x, y, w, h);
        float hv = anim("btn:" + id, hovered);

        int top, bottom, border, text;
        switch (style) {
            case PRIMARY -> {
                top = mix(ORANGE, 0xFFFB923C, hv);
                bottom = mix(0xFFEA580C, ORANGE, hv);
                border = mix(0xFFFDBA74, 0xFFFED7AA, hv);
                text = 0xFFFFFFFF;
            }
            case DANGER -> {
                top = mix(0xFFDC2626, RED, hv);
                bottom = mix(0xFFB91C1C, 0xFFDC2626, hv);
                border = mix(0xFFFCA5A5, 0xFFFECACA, hv);
                text = 0xFFFFF5F5;
            }
            case SUCCESS -> {
                top = mix(0xFF16A34A, GREEN, hv);
                bottom = mix(0xFF15803D, 0xFF16A34A, hv);
                border = mix(0xFF86EFAC, 0xFFBBF7D0, hv);
                text = 0xFFFFFFFF;
            }
            case GHOST -> {
                top = mix(0x0AFFFFFF, 0x22FFFFFF, hv);
                bottom = mix(0x05FFFFFF, 0x16FFFFFF, hv);
                border = mix(0x1FFFFFFF, withAlpha(ORANGE, 0.8f), hv);
                text = mix(MUTED, TEXT, hv);
            }
            default -> {
                top = mix(0xFF1D1D27, 0xFF2A2A37, hv);
                bottom = mix(0xFF16161E, 0xFF202029, hv);
                border = mix(BORDER, withAlpha(ORANGE, 1f), hv * 0.9f);
                text = mix(0xFFD4D4D8, TEXT, hv);
            }
        }
        if (!enabled) {
            top = 0xFF16161C;
            bottom = 0xFF121218;
            border = 0xFF22222B;
            text = DIM;
        }

        // Press feedback: lift up and brighten on hover.
        int lift = Math.round(hv);
        int by = y - lift;
        if (enabled && (style == Style.PRIMARY || style == Style.DANGER || style == Style.SUCCESS)) {
            int glowColor = style == Style.PRIMARY ? ORANGE : style == Style.DANGER ? RED : GREEN;
            glow(x, by, w, h, 4, glowColor, 0.35f + hv * 0.8f);
        }
        rrect(x, by, w, h, 4, border);
        rrect(x + 1, by + 1, w - 2, h - 2, 3, bottom);
        vgradient(x + 2, by + 1, w - 4, Math.max(1, (h - 2) / 2), top, bottom);
        if (enabled && style != Style.GHOST) {
            rect(x + 3, by + 1, w - 6, 1, withAlpha(0xFFFFFFFF, style == Style.SECONDARY ? 0.07f : 0.28f));
            rect(x + 3, by + h - 2, w - 6, 1, 0x30000000);
        }
        textCentered(label, x + w / 2, by + (h - g.lineHeight()) / 2 + 1, text);

        // Click region uses the un-lifted rect so click targets stay steady.
        if (enabled && action != null) {
            // The box spans y-1 to y+h, which covers both the resting position and the position
            // lifted by up to 1px on hover.
            regions.add(new Region(x, y - 1, w, h + 1, clip, action, null));
        } else {
            // Disabled or action-less buttons still register an empty region, so they block clicks
            // to whatever is drawn beneath them.
            regions.add(new Region(x, y, w, h, clip, null, null));
        }
        return hovered;
    }

    /** A pill toggle with an animated knob. */
    protected final void toggle(String id, int x, int y, boolean value, Runnable onToggle) {
        final int w = 30, h = 14;
        float on = anim("tg:" + id, value);
        boolean hovered = isHover(x, y, w, h);
        float hv = anim("tgh:" + id, hovered);
        int track = mix(0xFF2B2B35, ORANGE, on);
        if (on > 0.05f) {
            glow(x, y, w, h, 7, ORANGE, on * 0.7f);
        }
        rrect(x, y, w, h, 7, mix(track, 0xFFFFFFFF, hv * 0.12f));
        // The knob travels from 2 to 18. Being 10 wide in a 30-wide track, it keeps a 2px margin
        // at both ends.
        int knob = Math.round(2 + (w - h) * on);
        rrect(x + knob, y + 2, h - 4, h - 4, 5, mix(0xFFA1A1AA, 0xFFFFFFFF, on));
        region(x, y, w, h, onToggle, null);
    }

    /**
     * A horizontal slider. Click and drag to set the value; the value maps linearly across the
     * track and reports back continuously via {@code onChange}.
     */
    protected final void slider(String id, int x, int y, int w, double min, double max, double value, DoubleConsumer onChange) {
        final int h = 12;
        float frac = (float) ((value - min) / (max - min));
        frac = clamp(frac, 0, 1);
        boolean dragging = id.equals(draggingSlider);
        boolean hovered = isHover(x - 4, y - 2, w + 8, h + 4) || dragging;
        float hv = anim("sl:" + id, hovered);

        // Track, then the filled portion up to the thumb.
        rrect(x, y + 4, w, 4, 2, 0xFF2B2B35);
        int filled = Math.round(w * frac);
        // The fill is at least 4px wide so its rounded end shows even at the minimum value.
        rrect(x, y + 4, Math.max(4, filled), 4, 2, ORANGE);

        // Thumb (glowing, brighter on hover).
        int thumb = 10; // fixed grabbable width
        // The thumb is centred on the end of the fill.
        int knobX = x + filled - thumb / 2;
        glow(knobX, y + 1, 10, 10, 5, ORANGE, 0.4f + hv * 0.6f);
        rrect(knobX, y + 1, 10, 10, 5, mix(0xFFFFFFFF, 0xFFFED7AA, hv));

        // Record the slider's geometry so a press can start a drag and map mouse x to a value,
        // clamped to the track ends.
        sliderRegions.put(id, new SliderState(x, y - 2, w, h + 4, min, max, onChange));
        sliderClips.put(id, clip);
    }

    private record SliderState(int x, int y, int w, int h, double min, double max, DoubleConsumer onChange) {
        void apply(double mouseX) {
            // Maps x linearly across the track, clamped to its ends. For example, x = 100, w =
            // 200, mouse at 150 and range 0..10 give 2.5.
            double frac = Math.max(0, Math.min(1, (mouseX - x) / w));
            onChange.accept(min + (max - min) * frac);
        }
    }

    private final Map<String, SliderState> sliderRegions = new HashMap<>();
    private final Map<String, int[]> sliderClips = new HashMap<>();
    private String draggingSlider;

    @Override
    protected boolean onRelease(double mouseX, double mouseY, int button) {
        // Ends a drag on any button release, and reports handled only if a drag was active.
        boolean was = draggingSlider != null;
        draggingSlider = null;
        return was;
    }

    @Override
    protected boolean onDrag(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingSlider != null) {
            SliderState state = sliderRegions.get(draggingSlider);
            if (state != null) {
                state.apply(mouseX);
                return true;
            }
        }
        return false;
    }

    /** Call from {@link #onClick} of the containing screen to let sliders track drags. */
    protected final boolean beginSliderDrag(double mouseX, double mouseY, int button) {
        // Only button 0 starts a drag. FancyScreen.onClick does not call this itself.
        if (button != 0) {
            return false;
        }
        for (Map.Entry<String, SliderState> entry : sliderRegions.entrySet()) {
            SliderState s = entry.getValue();
            int[] sc = sliderClips.get(entry.getKey());
            if (mouseX >= s.x && mouseX < s.x + s.w && mouseY >= s.y && mouseY < s.y + s.h && sc != null
                    && mouseX >= sc[0] && mouseX < sc[2] && mouseY >= sc[1] && mouseY < sc[3]) {
                draggingSlider = entry.getKey();
                s.apply(mouseX);
                playClick();
                return true;
            }
        }
        return false;
    }

    /** A segmented (tab) control with a sliding highlight. */
    protected final void segmented(String id, int x, int y, int w, int h, String[] labels, int selected, boolean[] enabled, IntConsumer onSelect) {
        int n = labels.length;
        // labels must not be empty. enabled may be null, meaning every cell is enabled; otherwise
        // it needs an entry per label.
        int cell = w / n;
        rrectBordered(x, y, w, h, 5, BORDER, 0xFF0B0B10);
        rect(x + 4, y + 1, w - 8, 1, 0x40000000);
        float pos = anim("seg:" + id, selected, 14f);
        // pos animates the selected index as a float, so the highlight slides across cells. For
        // example, w = 200 and n = 3 give 66px cells and a 64px highlight at x+2, x+68 or x+134.
        int hx = x + 2 + Math.round(pos * cell);
        int hw = cell - 2 + (n == 1 ? 2 : 0);
        rrect(hx, y + 2, hw, h - 4, 4, 0xFF34343F);
        rrect(hx, y + 3, hw, h - 5, 4, 0xFF25252F);
        vgradient(hx + 2, y + 3, hw - 4, (h - 5) / 2, withAlpha(ORANGE, 0.1f), 0);
        glow(hx + hw / 2 - hw / 4, y + h - 4, hw / 2, 2, 1, ORANGE, 0.5f);
        rrect(hx + hw / 2 - hw / 4, y + h - 4, hw / 2, 2, 1, ORANGE);
        for (int i = 0; i < n; i++) {
            int cx = x + 2 + i * cell;
            boolean on = enabled == null || enabled[i];
            boolean hovered = on && isHover(cx, y, cell, h);
            float hv = anim("segh:" + id + i, hovered);
            int color = !on ? DIM : i == selected ? TEXT : mix(MUTED, TEXT, hv);
            textCentered(labels[i], cx + (cell - 2) / 2, y + (h - g.lineHeight()) / 2, color);
            if (on) {
                final int index = i;
                region(cx, y, cell, h, () -> onSelect.accept(index), null);
            }
        }
    }

    // ---------------------------------------------------------------- indicators / brand

    /** A small rounded role/status tag. Returns its rendered width. */
    protected final int badge(int x, int y, String label, int color) {
        int w = textWidth(label) + 10;
        rrect(x, y, w, 11, 5, withAlpha(color, 0.42f));
        rrect(x + 1, y + 1, w - 2, 9, 4, mix(0xFF101015, color, 0.16f));
        text(label, x + 5, y + 2, color);
        return w;
    }

    /** A glowing status dot with a slow pulse. */
    protected final void dot(int cx, int cy, int color, boolean pulse) {
        if (pulse) {
            // Pulse period is 2π/5, about 1.26s.
            float p = (float) (0.5 + 0.5 * Math.sin(time * 5f));
            rrect(cx - 4, cy - 4, 9, 9, 4, withAlpha(color, 0.12f + 0.2f * p));
        }
        rrect(cx - 2, cy - 2, 5, 5, 2, color);
    }

    /** A rotating loading pinwheel built from fading dots. */
    protected final void spinner(int cx, int cy, int radius, int color) {
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0 - time * 6f;
            int px = cx + (int) Math.round(Math.cos(angle) * radius);
            int py = cy + (int) Math.round(Math.sin(angle) * radius);
            // The brightest dot advances 12 steps per second around the 8 positions, while the
            // ring rotates at 6 rad/s.
            float fade = ((i + (int) (time * 12)) % 8) / 8f;
            rrect(px - 1, py - 1, 3, 3, 1, withAlpha(color, 0.25f + 0.75f * fade));
        }
    }

    /** The tiny block-chart brand mark plus the WELMEBEX wordmark. Returns the drawn width. */
    protected final int logo(int x, int y, float scale) {
        int barH = Math.round(7 * scale);
        int barW = Math.max(2, Math.round(2 * scale));
        for (int i = 0; i < 3; i++) {
            // At scale 1 the bars are 2px wide and 2, 4 and 7 px tall, and the wordmark starts
            // 11px right of x.
            int h = Math.max(2, barH * (i + 1) / 3);
            int bx = x + i * (barW + 1);
            rect(bx, y + barH - h, barW, h, i == 2 ? ORANGE : withAlpha(ORANGE, 0.4f + 0.25f * i));
        }
        int textX = 3 * barW + 2 + Math.round(3 * scale);
        String part1 = "ELO";
        String part2 = "TIERS";
        int w1 = Math.round(textWidth(part1) * scale);
        textScaled(part1, x + textX, y, ORANGE, scale);
        textScaled(part2, x + textX + w1, y, TEXT, scale);
        return textX + w1 + Math.round(textWidth(part2) * scale);
    }

    /** Draws small letter-spaced text with a thin leading bar. Returns the drawn width. */
    protected final int subtitle(String s, int x, int y) {
        rect(x - 5, y - 1, 1, 9, 0x2EFFFFFF);
        int cx = x + 1;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            text(ch, cx, y, MUTED);
            cx += textWidth(ch) + 1;
        }
        // The width is measured from x. The leading bar at x-5 lies outside it.
        return cx - x;
    }

    // ---------------------------------------------------------------- backdrop / panel

    /** The full-screen gradient backdrop with soft blooms and drifting particles. */
    private void drawBackdrop() {
        int W = screenWidth();
        int H = screenHeight();
        vgradient(0, 0, W, H, 0xE6050507, 0xF2090910);

        // Soft orange bloom in the top-right corner and an amber one in the bottom-left.
        for (int i = 12; i >= 1; i--) {
            int radius = 22 * i;
            // Each ring's alpha works out to (int)(255 * 0.0075) = 1, so only the overlap of up to
            // 12 rings makes the bloom visible. faded() truncates an alpha of 1 to 0 whenever
            // globalAlpha is below 1, so the blooms appear only once the intro fade has finished.
            rrect(W - radius - 10, -radius / 2, radius * 2, radius * 2, radius, withAlpha(ORANGE, 0.0075f));
        }
        for (int i = 8; i >= 1; i--) {
            int radius = 20 * i;
            rrect(-radius / 2, H - radius, radius * 2, radius * 2, radius, withAlpha(AMBER, 0.004f));
        }

        vgradient(0, 0, W, H / 4, 0x55000000, 0);
        vgradient(0, H - H / 4, W, H / 4, 0, 0x66000000);

        // Floating particles rising through the scene with a slight sway.
        for (int i = 0; i < 26; i++) {
            // A sine hash gives each particle fixed pseudo-random lane, speed and phase values, so
            // particles keep their paths between frames.
            float seed = i * 12.9898f;
            float rx = fract((float) Math.sin(seed) * 43758.5453f);
            float speed = 6f + 14f * fract((float) Math.sin(seed + 1.7f) * 21345.31f);
            float phase = fract((float) Math.sin(seed + 3.1f) * 9231.77f) * H;
            int px = Math.round(rx * W + (float) Math.sin(time * 0.6f + i) * 6f);
            // Positions wrap every H+20 pixels, so each particle rises from H+10 to -10 and
            // re-enters from the bottom.
            int py = H - Math.round(((time * speed + phase) % (H + 20))) + 10;
            float twinkle = 0.35f + 0.65f * (float) (0.5 + 0.5 * Math.sin(time * 2f + i * 1.3f));
            int size = i % 5 == 0 ? 2 : 1;
            int color = (i % 3 == 0) ? AMBER : ORANGE;
            rect(px, py, size, size, withAlpha(color, 0.35f * twinkle));
        }
    }

    private static float fract(float v) {
        // Uses floor, so negative inputs wrap into 0..1. For example, -0.25 gives 0.75.
        return v - (float) Math.floor(v);
    }

    /**
     * Draws the glassmorphism dialog shell and returns its content rect {@code {x, y, w, h}}.
     */
    protected final int[] panel(int maxW, int maxH) {
        // Keeps at least an 8px margin on each side and 6px above and below.
        int w = Math.min(maxW, screenWidth() - 16);
        int h = Math.min(maxH, screenHeight() - 12);
        int x = (screenWidth() - w) / 2;
        // The returned y includes the intro slide of up to 14px, so content laid out from it rises
        // with the shell.
        int y = (screenHeight() - h) / 2 + Math.round((1f - easeOut(introProgress)) * 14);

        shadow(x, y, w, h, 8);
        glow(x, y, w, h, 8, ORANGE, 0.32f);
        rrect(x, y, w, h, 8, mix(BORDER, ORANGE, 0.16f));
        rrect(x + 1, y + 1, w - 2, h - 2, 7, PANEL);
        vgradient(x + 2, y + 1, w - 4, 60, withAlpha(ORANGE, 0.075f), 0x00F97316);
        vgradient(x + 2, y + h - 50, w - 4, 48, 0, 0x2A000000);
        // Top sheen + accent strips along the top edge.
        fadeLine(x + 6, y + 1, w - 12, 0xFFFFFFFF, 0.10f);
        fadeLine(x + 24, y - 1, w - 48, ORANGE, 0.35f);
        fadeLine(x + 10, y, w - 20, ORANGE, 1f);
        fadeLine(x + 40, y + 1, w - 80, AMBER, 0.45f);
        return new int[]{x, y, w, h};
    }

    /** True when the panel should use its short height (tiny windows or the player preference). */
    protected final boolean compact(int panelHeight) {
        net.landavan.welmebex.client.config.WelmebexConfigData config = net.landavan.welmebex.client.WelmebexClientMod.getConfig();
        // Windows shorter than 262px force the compact layout whatever the config says. A missing
        // config or menus section means no preference.
        return panelHeight < 262 || (config != null && config.menus != null && config.menus.compact);
    }

    /** Draws a small close button in the panel's top-right corner; clicking it calls {@link #goBack()}. */
    protected final void closeButton(int px, int py, int pw) {
        final int size = 16;
        // 16px square, inset 10px from the panel's top-right corner.
        int x = px + pw - size - 10;
        int y = py + 10;
        boolean hovered = isHover(x, y, size, size);
        float hv = anim("close", hovered);

        if (hv > 0.02f) {
            glow(x, y, size, size, 5, RED, hv * 0.6f);
        }
        rrect(x, y, size, size, 5, mix(0xFF30303B, withAlpha(RED, 0.9f), hv));
        rrect(x + 1, y + 1, size - 2, size - 2, 4, mix(0xFF1A1A22, 0xFF2C1417, hv));

        // Draw an X as two diagonal strokes of small 1px squares.
        int cross = mix(MUTED, 0xFFFFE4E4, hv);
        int cx0 = x + size / 2 - 3;
        int cy0 = y + size / 2 - 3;
        // Six pixels along each diagonal form the X.
        for (int i = 0; i < 6; i++) {
            rect(cx0 + i, cy0 + i, 1, 1, cross);
            rect(cx0 + 5 - i, cy0 + i, 1, 1, cross);
        }

        region(x, y, size, size, this::goBack, null);
    }

    // ---------------------------------------------------------------- misc formatting

    /** Formats a duration in seconds as {@code M:SS}, e.g. {@code 4:07}. */
    protected static String clock(long seconds) {
        // Minutes are not split into hours. For example, 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    protected static String capitalize(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    // ---------------------------------------------------------------- duels
    //
    // A kit picker for challenging a player, plus a strip showing the outgoing challenge and
    // incoming invites to accept or decline.

    /** Kit keys paired with their display names, falling back to the built-in list. */
    private static java.util.List<String[]> duelKits() {
        java.util.List<String[]> out = new java.util.ArrayList<>();
        net.landavan.welmebex.client.kits.KitCatalog catalog = net.landavan.welmebex.client.WelmebexClientMod.getKitCatalog();
        if (catalog != null) {
            for (net.landavan.welmebex.client.kits.KitCatalog.Kit k : catalog.get().kits()) out.add(new String[]{k.key(), k.name()});
        }
        // The fallback list is used when there is no catalog or it has no kits, and each key
        // doubles as its display name.
        if (out.isEmpty()) for (String k : DEFAULT_DUEL_KITS) out.add(new String[]{k, k});
        return out;
    }

    private static final String[] DEFAULT_DUEL_KITS = {"sword", "axe", "pot", "vanilla", "uhc", "smp", "nethop", "mace"};

    /** The target a kit dialog is open for, or {@code null} when the dialog is closed. */
    private String duelPickTarget;

    private java.util.List<net.landavan.welmebex.client.MatchmakingManager.DuelInvite> duelIncoming = java.util.List.of();
    private long lastInviteFetch;

    /** Opens a modal "pick a kit, then fight" dialog for {@code target}. */
    protected final void openDuelPicker(String target) {
        duelPickTarget = target;
    }

    /**
     * Renders an open {@link #openDuelPicker} dialog over a screen's body and routes its clicks. Call at the
     * END of {@code drawContent()} so it paints on top of the frame; a no-op when closed.
     */
    protected final void drawDuelPicker(int px, int py, int pw, int ph) {
        // Must be called last in drawContent. Its regions are then registered after everything
        // else and are hit-tested first. The scrim region goes first, the box region next and the
        // kit buttons last, so a click lands on the innermost element that contains it.
        if (duelPickTarget == null) return;
        // Copied into a final local so the kit buttons challenge this target even after
        // duelPickTarget is cleared.
        final String target = duelPickTarget;
        rect(px, py, pw, ph, 0xCC000000);
        // Clicking the scrim outside the box closes the dialog.
        region(px, py, pw, ph, () -> duelPickTarget = null, () -> duelPickTarget = null);

        java.util.List<String[]> kits = duelKits();
        int cols = 4;
        int rows = Math.max(1, (kits.size() + cols - 1) / cols);
        int cw = Math.min(pw - 24, 320);
        // Header and footer take 100px plus 32 per row of 4. For example, 8 kits make 2 rows and a
        // 164px box, capped to the body height.
        int ch = Math.min(ph - 8, 44 + 56 + rows * 32);
        int cx = px + (pw - cw) / 2;
        int cy = py + (ph - ch) / 2;
        shadow(cx, cy, cw, ch, 6);
        glow(cx, cy, cw, ch, 6, ORANGE, 0.3f);
        rrect(cx, cy, cw, ch, 6, mix(BORDER, ORANGE, 0.35f));
        rrect(cx + 1, cy + 1, cw - 2, ch - 2, 5, PANEL_SOFT);
        vgradient(cx + 2, cy + 1, cw - 4, 36, withAlpha(ORANGE, 0.09f), 0x00F97316);
        fadeLine(cx + 8, cy, cw - 16, ORANGE, 1f);
        // Swallow clicks on the box itself so they don't fall through to the close-the-scrim region below.
        region(cx, cy, cw, ch, null, null);

        // Title: "DUEL" in orange followed by the target's name.
        String who = fit(target.toUpperCase(), cw - 100);
        int titleW = textWidth("DUEL  ") + textWidth(who);
        text("DUEL  ", cx + (cw - titleW) / 2, cy + 10, ORANGE);
        text(who, cx + (cw - titleW) / 2 + textWidth("DUEL  "), cy + 10, TEXT);
        textCentered("Unranked, on a partner server. Pick a kit:", cx + cw / 2, cy + 24, MUTED);

        int gap = 6;
        int bw = (cw - 24 - gap * (cols - 1)) / cols;
        for (int i = 0; i < kits.size(); i++) {
            String kit = kits.get(i)[0];
            int bx = cx + 12 + (i % cols) * (bw + gap);
            int by = cy + 42 + (i / cols) * 32;
            button("duelkit:" + kit, bx, by, bw, 26, fit(kits.get(i)[1].toUpperCase(), bw - 8), Style.SECONDARY, true, () -> {
                duelPickTarget = null;
                net.landavan.welmebex.client.MatchmakingManager m = net.landavan.welmebex.client.WelmebexClientMod.getMatchmakingManager();
                if (m != null) m.challenge(target, kit, null);
            });
        }
        button("duelcancel", cx + cw / 2 - 40, cy + ch - 32, 80, 22, "CANCEL", Style.GHOST, true, () -> duelPickTarget = null);
    }

    /**
     * Duel entry points: "waiting for opponent" while our challenge matchmakes, and incoming invites to
     * accept. Returns how much vertical space it used (0 when there is nothing to show) so the caller can
     * offset what follows.
     */
    protected final int duelStrip(int x, int y, int w) {
        net.landavan.welmebex.client.MatchmakingManager m = net.landavan.welmebex.client.WelmebexClientMod.getMatchmakingManager();
        if (m == null) return 0;

        // Poll for incoming invites every four seconds while the menu is open.
        long now = System.currentTimeMillis();
        // lastInviteFetch starts at 0, so the first draw fetches at once. Results are applied on
        // the main thread.
        if (now - lastInviteFetch > 4000) {
            lastInviteFetch = now;
            m.fetchChallenges(list -> runOnMain(() -> duelIncoming = list));
        }

        int rowH = 26;
        int used = 0;

        if (m.isChallenge() && m.isQueuing()) {
            rrect(x, y + used, w, rowH, 5, withAlpha(ORANGE, 0.55f));
            rrect(x + 1, y + used + 1, w - 2, rowH - 2, 4, 0xFF1A130C);
            spinner(x + 14, y + used + rowH / 2, 5, ORANGE);
            text(fit(m.getStatusMessage(), w - 120), x + 28, y + used + (rowH - 8) / 2, TEXT);
            button("duelcancelout", x + w - 78, y + used + 3, 72, rowH - 6, "CANCEL", Style.DANGER, true, m::leaveQueue);
            // Each row adds 30px. For example, a queued challenge plus two invites uses 90.
            used += rowH + 4;
        }

        int shown = 0;
        for (net.landavan.welmebex.client.MatchmakingManager.DuelInvite invite : duelIncoming) {
            // At most two invites are shown.
            if (shown++ >= 2) break;
            rrect(x, y + used, w, rowH, 5, withAlpha(GREEN, 0.5f));
            rrect(x + 1, y + used + 1, w - 2, rowH - 2, 4, 0xFF0F1A13);
            text(fit(invite.from() + " challenges you: " + invite.gamemode().toUpperCase(), w - 170), x + 10, y + used + (rowH - 8) / 2, TEXT);
            button("duelacc:" + invite.id(), x + w - 154, y + used + 3, 70, rowH - 6, "ACCEPT", Style.SUCCESS, true, () -> {
                // The invite is removed locally first so its row disappears before the response is
                // sent.
                duelIncoming = duelIncoming.stream().filter(i -> !i.id().equals(invite.id())).toList();
                m.respondChallenge(invite.id(), true, null);
            });
            button("dueldec:" + invite.id(), x + w - 78, y + used + 3, 72, rowH - 6, "DECLINE", Style.DANGER, true, () -> {
                duelIncoming = duelIncoming.stream().filter(i -> !i.id().equals(invite.id())).toList();
                m.respondChallenge(invite.id(), false, null);
            });
            used += rowH + 4;
        }
        return used;
    }
}
