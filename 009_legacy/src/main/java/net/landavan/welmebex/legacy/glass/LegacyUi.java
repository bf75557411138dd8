package net.landavan.welmebex.legacy.glass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.opengl.GL11;

/**
 * Immediate-mode widget helpers for the legacy GUIs: clipped scroll regions
 * with animated scrollbars, eased hover animation, toggles, sliders,
 * segmented controls, cursor blinks, and filled-square spinners.
 * Click targets are registered per frame from the same geometry the draw
 * pass uses, so hit-testing stays in sync with what is drawn.
 */
public final class LegacyUi {

  public static final int ORANGE = 0xFFF97316;
  public static final int AMBER = 0xFFFBBF24;
  public static final int RED = 0xFFEF4444;
  public static final int GREEN = 0xFF22C55E;
  public static final int BLUE = 0xFF38BDF8;
  public static final int TEXT = 0xFFF4F4F5;
  public static final int MUTED = 0xFFA1A1AA;
  public static final int DIM = 0xFF71717A;

  // Glass surface palette.
  public static final int PANEL = 0xEC0E0E13;
  public static final int PANEL_SOFT = 0xD816161D;
  public static final int PANEL_LIFT = 0xE61E1E28;
  public static final int BORDER = 0x2FFFFFFF;

  /** Button style. */
  public enum Style { PRIMARY, SECONDARY, DANGER, SUCCESS, GHOST }

  /** UI text render scale. */
  private static final float TEXT_SCALE = 0.86F;

  /** Platform callbacks supplied by the screen. */
  public interface Host {
    boolean inWorld();
    void playClick();
    boolean drawHead(String name, int x, int y, int size);
    void drawTextMixed(String text, float x, float y, int color, float scale, boolean bold);
    float measureMixed(String text, float scale, boolean bold);
    String clipboard();
    int guiScale();
    int windowHeight();
    void close();
  }

  private static final class Region {
    final int x;
    final int y;
    final int w;
    final int h;
    final int cx1;
    final int cy1;
    final int cx2;
    final int cy2;
    final Runnable left;
    final Runnable right;

    /**
     * The clip bounds are copied into fields, so later pushClip or popClip calls do not change
     * this region's hit area.
     */
    Region(int x, int y, int w, int h, int[] clip, Runnable left, Runnable right) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.cx1 = clip[0];
      this.cy1 = clip[1];
      this.cx2 = clip[2];
      this.cy2 = clip[3];
      this.left = left;
      this.right = right;
    }

    /**
     * The hit test uses the overlap of the region and the clip captured when the region was
     * registered. Edges are half-open, so parts scrolled outside a scroll viewport cannot be
     * clicked.
     */
    boolean contains(double px, double py) {
      if (px < Math.max(x, cx1) || px >= Math.min(x + w, cx2)) return false;
      if (py < Math.max(y, cy1) || py >= Math.min(y + h, cy2)) return false;
      return true;
    }
  }

  private static final class Scroll {
    float target;
    float current;
    int x1;
    int y1;
    int x2;
    int y2;
    int contentHeight;
    boolean seen;
  }

  private static final class SliderState {
    final int x;
    final int y;
    final int w;
    final int h;
    final double min;
    final double max;
    final DoubleConsumer onChange;
    /** Clip bounds active when the slider was drawn. */
    int[] clipBox = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};

    SliderState(int x, int y, int w, int h, double min, double max, DoubleConsumer onChange) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
      this.min = min;
      this.max = max;
      this.onChange = onChange;
    }

    /**
     * Maps the cursor x to a value along the track and clamps it to the ends. Math.max(1, w) keeps
     * a zero-width slider from dividing by zero. With x=100, w=200, min 0 and max 10, a cursor at
     * 150 gives 0.25 and reports 2.5.
     */
    void apply(double mx) {
      double frac = clamp((float) ((mx - x) / Math.max(1, w)), 0F, 1F);
      onChange.accept(min + frac * (max - min));
    }
  }

  public interface DoubleConsumer {
    void accept(double value);
  }

  /** Host callback for segmented-control selection. */
  public interface IntConsumer {
    void accept(int index);
  }

  private final Map<String, Float> anims = new HashMap<>();
  private final Map<String, Scroll> scrolls = new HashMap<>();

  private final List<Region> regions = new ArrayList<>();
  private final List<Scroll> frameScrolls = new ArrayList<>();
  private final Map<String, SliderState> sliderRegions = new HashMap<>();

  private final List<int[]> clipStack = new ArrayList<>();
  private int[] clip = {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
  private Host host;
  private LegacyTextField focus;
  private String draggingSlider;
  private float time;
  private float intro;

  /** Global content opacity (view transition) applied by {@link #faded(int)}. */
  public float alpha = 1F;

  /** Current frame geometry (final GUI coordinates). */
  public int width;
  public int height;
  public int mouseX;
  public int mouseY;
  public float dt;

  /** Starts a frame: resets hit regions and advances timers. */
  public void beginFrame(Host host, int width, int height, int mouseX, int mouseY, float dt) {
    this.host = host;
    this.width = width;
    this.height = height;
    this.mouseX = mouseX;
    this.mouseY = mouseY;
    // The frame delta is kept between 0.0001 and 0.1 seconds. This stops a stall from making eased
    // animations jump past their targets in one frame.
    this.dt = Math.min(0.1F, Math.max(0.0001F, dt));
    this.time += this.dt;
    // The intro fade reaches full opacity after 0.25 seconds of accumulated frames. Intro is never
    // reset here, so the fade plays once per instance.
    intro = Math.min(1F, intro + this.dt / 0.25F);
    alpha = easeOut(intro);
    // Hit regions, scroll areas and sliders are rebuilt from scratch every frame. Input handlers
    // only see what the last drawn frame registered.
    regions.clear();
    frameScrolls.clear();
    sliderRegions.clear();
    clip = new int[] {0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE};
    clipStack.clear();
    Glass.background(width, height, host.inWorld());
  }

  /** Ends a frame: resets the scroll target of regions not drawn this frame. */
  public void endFrame() {
    // A scroll area that was not drawn this frame drops its target to zero, so it eases back to
    // the top when it reappears. The seen flag is cleared for the next frame.
    for (Scroll s : scrolls.values()) {
      if (!s.seen) s.target = 0F;
      s.seen = false;
    }
  }

  /** Routes a click; returns whether anything consumed it. */
  public boolean mouseDown(double mx, double my, int button) {
    if (button == 0) {
      for (Map.Entry<String, SliderState> e : sliderRegions.entrySet()) {
        SliderState s = e.getValue();
        // Sliders are tested before ordinary regions, so they take the click first. Their hit area
        // extends 4 px past each end of the track.
        if (mx >= Math.max(s.x - 4, s.clipBox[0]) && mx < Math.min(s.x + s.w + 4, s.clipBox[2])
            && my >= Math.max(s.y, s.clipBox[1]) && my < Math.min(s.y + s.h, s.clipBox[3])) {
          draggingSlider = e.getKey();
          s.apply(mx);
          host.playClick();
          return true;
        }
      }
    }
    // Any click clears text focus first. A text field's own region restores focus when the click
    // lands on that field.
    focus = null;
    // Walks from newest to oldest, so the last drawn, topmost region wins where regions overlap.
    for (int i = regions.size() - 1; i >= 0; i--) {
      Region r = regions.get(i);
      if (!r.contains(mx, my)) continue;
      Runnable action = button == 1 ? r.right : r.left;
      if (action != null) {
        host.playClick();
        action.run();
        return true;
      }
      // A click on a disabled hit area still belongs to the GUI.
      return true;
    }
    return false;
  }

  /** Slider drag tracking; consumes the drag while a handle is held. */
  public boolean mouseDrag(double mx, double my, int button) {
    if (draggingSlider != null) {
      // The slider is found by id among the last frame's registrations. If it was not drawn, the
      // drag is not consumed.
      SliderState s = sliderRegions.get(draggingSlider);
      if (s != null) {
        s.apply(mx);
        return true;
      }
    }
    return false;
  }

  /** Releases any held slider handle. */
  public boolean mouseUp(double mx, double my, int button) {
    boolean was = draggingSlider != null;
    draggingSlider = null;
    return was;
  }

  /** Smooth scrolling for clipped regions under the cursor. */
  public boolean mouseScroll(double mx, double my, double amount) {
    // endScroll adds inner areas before their outer one, so a nested area under the cursor wins
    // the wheel.
    for (Scroll s : frameScrolls) {
      if (mx >= s.x1 && mx < s.x2 && my >= s.y1 && my < s.y2) {
        int max = Math.max(0, s.contentHeight - (s.y2 - s.y1));
        // Each wheel unit moves the target 28 px, and positive amounts move toward the top. The
        // bounds come from the last frame's content height.
        s.target = clamp(s.target - (float) amount * 28F, 0F, max);
        return true;
      }
    }
    return false;
  }

  /** Routes a key to the focused field; returns whether it was consumed. */
  public boolean keyDown(int keyCode, char typed, boolean paste) {
    if (focus == null) return false;
    // Returns true for every key while a field is focused, including keys that are ignored. Paste
    // is checked before typed characters. Control characters below 32 and DEL are never inserted.
    if (keyCode == 1) focus = null;
    else if (keyCode == 14) focus.backspace();
    else if (keyCode == 28 || keyCode == 156) focus.submit();
    else if (paste) focus.paste(host.clipboard());
    else if (keyCode == 15) {
      // Tab does nothing in focused fields.
    } else if (typed >= 32 && typed != 127) focus.type(typed);
    return true;
  }

  public boolean hasFocus() {
    return focus != null;
  }

  public void clearFocus() {
    focus = null;
  }

  public void focus(LegacyTextField input) {
    focus = input;
  }

  public float time() {
    return time;
  }

  public static int clampInt(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  public static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  public static float easeOut(float t) {
    float f = 1F - clamp(t, 0F, 1F);
    return 1F - f * f * f;
  }

  /** Applies an alpha factor to an ARGB color. */
  public static int withAlpha(int argb, float alpha) {
    return Glass.alpha(argb, alpha);
  }

  /** Blends between two ARGB colors. */
  public static int mix(int a, int b, float t) {
    return Glass.mix(a, b, t);
  }

  /** Applies the current global content opacity to a drawn color. */
  public int faded(int argb) {
    // Scales only the alpha byte. At alpha 0.5, an alpha of 0xEC (236) becomes 118.
    int a = Math.round(((argb >>> 24) & 0xFF) * alpha);
    return (Math.max(0, Math.min(255, a)) << 24) | (argb & 0x00FFFFFF);
  }

  /** Eased 0-1 animation value chasing {@code target}. */
  public float anim(String id, boolean target) {
    return anim(id, target ? 1F : 0F, 12F);
  }

  /** Eased animation chasing an arbitrary target at the given speed. */
  public float anim(String id, float target, float speed) {
    // An id seen for the first time starts at its target, so nothing animates on first appearance.
    Float prior = anims.get(id);
    float value = prior == null ? target : prior;
    // Each frame moves a dt*speed share of the remaining gap. At dt 0.016 and speed 12 that is
    // about 19%.
    float k = Math.min(1F, dt * speed);
    value = value + (target - value) * k;
    // Snaps once within 0.002, so the value settles exactly on the target.
    if (Math.abs(target - value) < 0.002F) value = target;
    anims.put(id, value);
    return value;
  }

  /** True when the cursor is over the given rect and inside the active clip. */
  public boolean isHover(int x, int y, int w, int h) {
    // The cursor must also be inside the active clip, so content scrolled out of view is not
    // hovered.
    return mouseX >= x
        && mouseX < x + w
        && mouseY >= y
        && mouseY < y + h
        && mouseX >= clip[0]
        && mouseX < clip[2]
        && mouseY >= clip[1]
        && mouseY < clip[3];
  }

  /** Registers a hit region with explicit click handlers (no drawing). */
  public void region(int x, int y, int w, int h, Runnable left, Runnable right) {
    regions.add(new Region(x, y, w, h, clip, left, right));
  }

  /** Compact-density threshold on panel height. */
  public boolean compact(int panelHeight) {
    return panelHeight < 270;
  }

  // ─────────────────────────── Shapes ───────────────────────────

  /** Solid rect modulated by the global alpha. */
  public void rect(int x, int y, int w, int h, int argb) {
    Glass.fill(x, y, w, h, faded(argb));
  }

  /** Opacity-modulated vertical gradient. */
  public void vgradient(int x, int y, int w, int h, int top, int bottom) {
    Glass.gradient(x, y, w, h, faded(top), faded(bottom));
  }

  /** Rounded glass surface; falls back to a plain rect when too small. */
  public void rrect(int x, int y, int w, int h, int radius, int argb) {
    if (w < 2 || h < 2) {
      rect(x, y, w, h, argb);
      return;
    }
    Glass.surface(x, y, w, h, radius, faded(argb));
  }

  /** Bordered rounded rect: rim of {@code border} over {@code fill}. */
  public void rrectBordered(int x, int y, int w, int h, int radius, int border, int fill) {
    Glass.surface(x, y, w, h, radius, faded(fill));
    Glass.rim(x, y, w, h, radius, faded(border));
  }

  /** Soft accent glow around a rect; {@code strength} scales intensity. */
  public void glow(int x, int y, int w, int h, int radius, int argb, float strength) {
    if (strength <= 0.01F) return;
    Glass.softShadow(x, y, w, h, radius, 4, 0, faded(withAlpha(argb, Math.min(1F, strength * 0.45F))));
  }

  /** Horizontal line fading in from both ends. */
  public void fadeLine(int x, int y, int w, int argb, float peak) {
    // Uses one segment per 6 px, capped at 32. t is a triangle that is 1 at the middle and falls
    // toward the ends, and t*(2-t) softens it. With w=60 there are 10 segments, and the outermost
    // get t=0.1, which is 0.19 of peak.
    int steps = Math.max(1, Math.min(32, w / 6));
    for (int i = 0; i < steps; i++) {
      int x1 = x + w * i / steps;
      int x2 = x + w * (i + 1) / steps;
      float t = 1F - Math.abs((i + 0.5F) / steps - 0.5F) * 2F;
      rect(x1, y, x2 - x1, 1, withAlpha(argb, peak * t * (2F - t)));
    }
  }

  /** Subtle 1px horizontal divider spanning {@code w}. */
  public void divider(int x, int y, int w) {
    fadeLine(x, y, w, 0xFFFFFFFF, 0.13F);
  }

  /** Centered glass panel with an accent top line. */
  public int[] panel(int maxWidth, int maxHeight) {
    // The panel is at least 240 by 170 unless maxWidth or maxHeight is smaller. This holds even
    // when it exceeds the screen less its 12 px margins.
    int w = Math.min(maxWidth, Math.max(240, width - 24));
    int h = Math.min(maxHeight, Math.max(170, height - 24));
    int x = (width - w) / 2;
    int y = (height - h) / 2;
    // The panel slides in from 8 px below while the intro fade runs.
    y += Math.round((1F - alpha) * 8F);

    Glass.softShadow(x, y, w, h, 10, 12, 3, faded(0x88000000));
    Glass.surface(x, y, w, h, 10, faded(host.inWorld() ? 0xC80E0E14 : PANEL));
    Glass.sheen(x, y, w, h, 10, faded(0x16FFFFFF));
    Glass.rim(x, y, w, h, 10, faded(BORDER));
    // Top accent line fading to both ends.
    fadeLine(x + 20, y, w - 40, ORANGE, 0.72F);
    return new int[] {x, y, w, h};
  }

  /** Elevated surface card with animated hover and selection rims. */
  public void card(int x, int y, int w, int h, float hover, float selected) {
    if (selected > 0.02F) glow(x, y, w, h, 5, ORANGE, selected * 0.8F);
    int body = mix(PANEL_SOFT, PANEL_LIFT, Math.max(hover, selected * 0.6F));
    int rim = mix(mix(0x28FFFFFF, 0x45FFFFFF, hover), ORANGE, selected);
    Glass.surface(x, y, w, h, 5, faded(body));
    vgradient(x + 2, y + 1, Math.max(0, w - 4), Math.min(18, Math.max(0, h - 2)), withAlpha(ORANGE, 0.13F * selected + 0.05F * hover), 0x00000000);
    Glass.sheen(x, y, w, h, 5, faded(withAlpha(0xFFFFFFFF, 0.06F + 0.07F * hover)));
    Glass.rim(x, y, w, h, 5, faded(rim));
  }

  // ─────────────────────────── Text ───────────────────────────

  /** Height in pixels of one text line at the UI scale. */
  public int lineHeight() {
    return 9;
  }

  /** Rendered width of text at the UI scale. */
  public int textWidth(String text) {
    return text == null || text.isEmpty() ? 0 : Math.round(host.measureMixed(text, TEXT_SCALE, false));
  }

  /** Truncates with an ellipsis to fit a width. */
  public String fit(String text, int width) {
    if (text == null) return "";
    if (textWidth(text) <= width) return text;
    // Drops one character per pass until the text plus ellipsis fits. It stops at one character,
    // so the result can still be wider than the target width.
    int end = text.length();
    while (end > 1 && textWidth(text.substring(0, end) + "...") > width) end--;
    return text.substring(0, end) + "...";
  }

  public void text(String value, int x, int y, int color) {
    if (value == null || value.isEmpty()) return;
    host.drawTextMixed(value, x, y, faded(color), TEXT_SCALE, false);
  }

  public void textBold(String value, int x, int y, int color) {
    if (value == null || value.isEmpty()) return;
    host.drawTextMixed(value, x, y, faded(color), TEXT_SCALE, true);
  }

  public void textCentered(String value, int cx, int y, int color) {
    text(value, cx - textWidth(value) / 2, y, color);
  }

  public void textRight(String value, int rx, int y, int color) {
    text(value, rx - textWidth(value), y, color);
  }

  /** Larger bold text for hero headlines, scaled off the base text scale. */
  public void textScaled(String value, int x, int y, int color, float scale) {
    if (value == null || value.isEmpty()) return;
    host.drawTextMixed(value, x, y, faded(color), TEXT_SCALE * scale, true);
  }

  /**
   * Wordmark: three rising bars followed by a two-tone ELO/TIERS word.
   * Returns the rendered width so surrounding elements can sit beside it.
   */
  public int logo(int x, int y, float scale) {
    // At scale 1 the bars are 2 px wide and 2, 4 and 7 px tall. The words start 11 px right of x.
    int low = Math.round(7F * scale);
    int barW = Math.max(2, Math.round(2F * scale));

    for (int i = 0; i < 3; i++) {
      int h = Math.max(2, low * (i + 1) / 3);
      int tone = i == 2 ? ORANGE : withAlpha(ORANGE, 0.40F + 0.25F * i);
      rect(x + i * (barW + 1), y + low - h, barW, h, tone);
    }

    int tx = x + 3 * barW + 2 + Math.round(3F * scale);
    String elo = "ELO";
    String tiers = "TIERS";
    float textScale = TEXT_SCALE * scale;
    int eloWidth = Math.round(host.measureMixed(elo, textScale, true));
    host.drawTextMixed(elo, tx, y, faded(ORANGE), textScale, true);
    host.drawTextMixed(tiers, tx + eloWidth, y, faded(TEXT), textScale, true);
    return (tx - x) + eloWidth + Math.round(host.measureMixed(tiers, textScale, true));
  }

  public void subtitle(String value, int x, int y) {
    text(value, x, y, DIM);
  }

  public boolean head(String name, int x, int y, int size) {
    return host.drawHead(name, x, y, size);
  }

  /** Draws a player skull, or a rounded initial badge when the skin is unavailable. */
  public void headOrInitial(String name, int x, int y, int size) {
    if (head(name, x, y, size)) return;
    rrect(x, y, size, size, 3, 0xFF282834);
    if (name != null && !name.isEmpty()) {
      String initial = name.substring(0, 1).toUpperCase(Locale.ROOT);
      textCentered(initial, x + size / 2, y + Math.max(1, (size - 8) / 2), MUTED);
    }
  }

  // ─────────────────────────── Clip + scroll ───────────────────────────

  /** Applies the top clip rect through a scissor, in window coordinates. */
  private void applyScissor() {
    int factor = Math.max(1, host.guiScale());
    int windowHeight = host.windowHeight();
    int x1 = Math.max(0, clip[0]);
    int y1 = Math.max(0, clip[1]);
    int x2 = Math.min(width, clip[2]);
    int y2 = Math.min(height, clip[3]);
    // An empty clip still enables scissoring, with a zero-size box, so nothing draws. Turning
    // clipping off instead would let content draw unclipped.
    if (x2 <= x1 || y2 <= y1) {
      GL11.glEnable(GL11.GL_SCISSOR_TEST);
      GL11.glScissor(0, 0, 0, 0);
      return;
    }
    GL11.glEnable(GL11.GL_SCISSOR_TEST);
    // The GL scissor uses window pixels with a bottom-left origin. GUI coordinates are therefore
    // multiplied by the GUI scale and y is flipped. At scale 2 in a 480 px window, a clip bottom
    // at 100 gives a scissor y of 280.
    GL11.glScissor(x1 * factor, windowHeight - y2 * factor, (x2 - x1) * factor, (y2 - y1) * factor);
  }

  public void pushClip(int x1, int y1, int x2, int y2) {
    clipStack.add(clip);
    // A new clip is intersected with the enclosing one, so nested clips can only shrink.
    clip = new int[] {Math.max(clip[0], x1), Math.max(clip[1], y1), Math.min(clip[2], x2), Math.min(clip[3], y2)};
    applyScissor();
  }

  /**
   * Must pair with an earlier pushClip. When the stack is back at its base, the unbounded clip is
   * restored and the scissor test is turned off.
   */
  public void popClip() {
    clip = clipStack.remove(clipStack.size() - 1);
    if (clipStack.isEmpty()) {
      GL11.glDisable(GL11.GL_SCISSOR_TEST);
    } else {
      applyScissor();
    }
  }

  /** Starts a clipped, mouse-wheel scrolling region; returns the scroll offset to apply. */
  public int beginScroll(String id, int x1, int y1, int x2, int y2) {
    Scroll s = scrolls.get(id);
    if (s == null) {
      s = new Scroll();
      scrolls.put(id, s);
    }
    s.x1 = x1;
    s.y1 = y1;
    s.x2 = x2;
    s.y2 = y2;
    s.seen = true;
    // Eases toward the target at speed 14 and snaps within 0.3 px. The target is clamped in
    // endScroll, once the content height is known.
    s.current = s.current + (s.target - s.current) * Math.min(1F, dt * 14F);
    if (Math.abs(s.target - s.current) < 0.3F) s.current = s.target;
    pushClip(x1, y1, x2, y2);
    return Math.round(s.current);
  }

  /** Ends the scroll region and draws its hover-animated scrollbar. */
  public void endScroll(String id, int contentHeight) {
    Scroll s = scrolls.get(id);
    // The clip is popped before the scrollbar is drawn, even when the id is unknown. This keeps
    // pushes and pops balanced.
    popClip();
    if (s == null) return;
    s.contentHeight = contentHeight;
    frameScrolls.add(s);
    int viewport = s.y2 - s.y1;
    int max = Math.max(0, contentHeight - viewport);
    s.target = clamp(s.target, 0F, max);
    if (max <= 0) return;

    int trackX = s.x2 - 3;
    // Handle length is proportional to the visible share, with a minimum of 16 px. A viewport of
    // 100 over content of 400 gives 25.
    int handleHeight = Math.max(16, viewport * viewport / Math.max(1, contentHeight));
    int handleY = s.y1 + (int) ((viewport - handleHeight) * (s.current / max));
    boolean over = mouseX >= s.x1 && mouseX < s.x2 && mouseY >= s.y1 && mouseY < s.y2;
    float hover = anim("sb:" + id, over);
    rrect(trackX, s.y1 + 2, 3, viewport - 4, 1, withAlpha(0xFFFFFFFF, 0.05F + 0.04F * hover));
    rrect(trackX, handleY + 2, 3, Math.max(8, handleHeight - 4), 1, withAlpha(ORANGE, 0.55F + 0.4F * hover));
  }

  // ─────────────────────────── Widgets ───────────────────────────

  /** Animated, glowing button; returns whether it is hovered. */
  public boolean button(String id, int x, int y, int w, int h, String label, Style style, boolean enabled, Runnable action) {
    boolean hover = enabled && isHover(x, y, w, h);
    float hv = anim("btn:" + id, hover);
    // The button lifts 1 px once hover passes the halfway point.
    int rise = Math.round(hv);
    int by = y - rise;

    int top;
    int bottom;
    int border;
    int color;
    switch (style) {
      case PRIMARY:
        top = mix(ORANGE, 0xFFFB923C, hv);
        bottom = mix(0xFFEA580C, ORANGE, hv);
        border = mix(0xFFFDBA74, 0xFFFED7AA, hv);
        color = 0xFFFFFFFF;
        break;
      case DANGER:
        top = mix(0xFFDC2626, RED, hv);
        bottom = mix(0xFFB91C1C, 0xFFDC2626, hv);
        border = mix(0xFFFCA5A5, 0xFFFECACA, hv);
        color = 0xFFFFF5F5;
        break;
      case SUCCESS:
        top = mix(0xFF16A34A, GREEN, hv);
        bottom = mix(0xFF15803D, 0xFF16A34A, hv);
        border = mix(0xFF86EFAC, 0xFFBBF7D0, hv);
        color = 0xFFFFFFFF;
        break;
      case GHOST:
        top = mix(0x0AFFFFFF, 0x22FFFFFF, hv);
        bottom = mix(0x05FFFFFF, 0x16FFFFFF, hv);
        border = mix(0x1FFFFFFF, withAlpha(ORANGE, 0.8F), hv);
        color = mix(MUTED, TEXT, hv);
        break;
      case SECONDARY:
      default:
        top = mix(0xFF1D1D27, 0xFF2A2A37, hv);
        bottom = mix(0xFF16161E, 0xFF202029, hv);
        border = mix(BORDER, withAlpha(ORANGE, 1F), hv * 0.9F);
        color = mix(0xFFD4D4D8, TEXT, hv);
        break;
    }
    // Disabled colors override the style colors chosen in the switch.
    if (!enabled) {
      top = 0xFF16161C;
      bottom = 0xFF121218;
      border = 0xFF22222B;
      color = DIM;
    }

    if (enabled && (style == Style.PRIMARY || style == Style.DANGER || style == Style.SUCCESS)) {
      int glowColor =
          style == Style.PRIMARY ? ORANGE : style == Style.DANGER ? RED : GREEN;
      glow(x, by, w, h, 4, glowColor, 0.35F + hv * 0.8F);
    }

    rrectBordered(x, by, w, h, 4, border, bottom);
    vgradient(x + 2, by + 1, Math.max(0, w - 4), Math.max(1, (h - 2) / 2), top, bottom);
    if (enabled && style != Style.GHOST) {
      rect(x + 3, by + 1, Math.max(0, w - 6), 1, withAlpha(0xFFFFFFFF, style == Style.SECONDARY ? 0.07F : 0.28F));
      rect(x + 3, by + h - 2, Math.max(0, w - 6), 1, 0x30000000);
    }
    String shown = fit(label, Math.max(4, w - 8));
    textCentered(shown, x + w / 2, by + (h - 7) / 2, color);
    // The enabled hit area reaches 1 px higher to cover the lifted button. A disabled button still
    // registers an area with no handlers, which swallows clicks.
    if (enabled && action != null) region(x, y - 1, w, h + 1, action, null);
    else region(x, y, w, h, null, null);
    return hover;
  }

  /** Themed close (x) button anchored to the panel's top-right corner. */
  public void closeButton(int px, int py, int pw) {
    button("close", px + pw - 36, py + 11, 20, 18, "x", Style.GHOST, true, new Runnable() {
      @Override
      public void run() {
        host.close();
      }
    });
  }

  /** Capsule toggle with an eased knob slide; clicking fires the handler. */
  public void toggle(String id, int x, int y, boolean value, Runnable onToggle) {
    int w = 30;
    int h = 14;
    float on = anim("tg:" + id, value);
    float hover = anim("tgh:" + id, isHover(x, y, w, h));
    int track = mix(0xFF2B2B35, ORANGE, on);
    if (on > 0.05F) glow(x, y, w, h, 7, ORANGE, on * 0.7F);
    rrect(x, y, w, h, 7, mix(track, 0xFFFFFFFF, hover * 0.12F));
    // The 10 px knob slides from 2 px to 18 px across the 30 px track.
    int knob = Math.round(2 + (w - h) * on);
    rrect(x + knob, y + 2, h - 4, h - 4, 5, mix(0xFFA1A1AA, 0xFFFFFFFF, on));
    region(x, y, w, h, onToggle, null);
  }

  /** Slider with an eased fill and knob; dragging updates via the consumer. */
  public void slider(String id, int x, int y, int w, double min, double max, double value, DoubleConsumer onChange) {
    int h = 12;
    // The range is floored at 0.0001, so min == max cannot divide by zero.
    float frac = (float) ((value - min) / Math.max(0.0001D, max - min));
    frac = clamp(frac, 0F, 1F);
    float hover = anim("slh:" + id, id.equals(draggingSlider) || isHover(x - 4, y - 2, w + 8, h + 4));

    int cy = y + h / 2;
    rrect(x, cy - 2, w, 4, 2, 0xFF272732);
    int fw = Math.round(w * frac);
    // The fill is skipped below 3 px, where a rounded bar would not fit.
    if (fw >= 3) rrect(x, cy - 2, fw, 4, 2, mix(ORANGE, 0xFFFB923C, hover));
    int kx = x + Math.round(w * frac) - 4;
    rrect(kx, cy - 4, 8, 8, 4, 0xFFFFFFFF);
    if (hover > 0.05F) glow(kx, cy - 4, 8, 8, 4, ORANGE, hover * 0.8F);

    // Sliders are registered by id. A second slider with the same id in one frame replaces the
    // first.
    SliderState state = new SliderState(x, y - 2, w, h + 4, min, max, onChange);
    state.clipBox = clip;
    sliderRegions.put(id, state);
  }

  /** Segmented control with an eased sliding highlight across the selected cell. */
  public void segmented(String id, int x, int y, int w, int h, String[] labels, int selected, boolean[] enabled, IntConsumer onSelect) {
    // labels must be non-empty. A null enabled array enables every cell; otherwise it needs an
    // entry for each label.
    int n = labels.length;
    int cell = Math.max(1, w / n);
    rrectBordered(x, y, w, h, 5, 0x26FFFFFF, 0xFF0B0B10);
    // The selected index is animated as a float so the highlight slides between cells. With w=200
    // and four labels, each cell is 50 px.
    float sel = anim("seg:" + id, selected, 14F);
    int hx = x + 2 + Math.round(sel * cell);
    // A single cell gets back the 2 px gap.
    int hw = cell - 2 + (n == 1 ? 2 : 0);
    rrect(hx, y + 2, hw, Math.max(2, h - 4), 4, 0xFF282834);
    // Bottom accent bar marks the selection cell.
    rrect(hx + hw / 2 - hw / 4, y + h - 4, Math.max(4, hw / 2), 2, 1, ORANGE);

    for (int i = 0; i < n; i++) {
      int cx = x + 2 + i * cell;
      boolean on = enabled == null || enabled[i];
      float hv = anim("segh:" + id + i, on && isHover(cx, y, cell, h));
      int color = !on ? DIM : i == selected ? TEXT : mix(MUTED, TEXT, hv);
      String shown = fit(labels[i], cell - 4);
      textCentered(shown, cx + (cell - 2) / 2, y + (h - 7) / 2, color);
      if (on) {
        final int index = i;
        region(cx, y, cell, h, new Runnable() {
          @Override
          public void run() {
            onSelect.accept(index);
          }
        }, null);
      }
    }
  }

  /** Text field chrome; typing is routed globally by {@link #keyDown}. */
  public void textInput(String id, final LegacyTextField input, int x, int y, int w, int h, String placeholder) {
    boolean focused = focus == input;
    float f = anim("in:" + id, focused);
    float hover = anim("inh:" + id, isHover(x, y, w, h));
    if (f > 0.02F) glow(x, y, w, h, 4, ORANGE, f * 0.45F);
    rrectBordered(x, y, w, h, 4, mix(mix(0x30FFFFFF, 0x50FFFFFF, hover), ORANGE, f), 0xFF0B0B10);
    int ty = y + (h - 7) / 2;
    String value = input.value();
    if (value.isEmpty()) {
      text(fit(placeholder, w - 16), x + 8, ty, DIM);
    } else {
      text(fit(value, w - 16), x + 8, ty, TEXT);
    }
    // The caret shows for half a second and hides for half a second. It sits after the fitted
    // text, so with truncated text it follows the ellipsis.
    if (focused && (int) (time * 2F) % 2 == 0) {
      rect(x + 8 + textWidth(fit(value, w - 16)), y + 4, 1, Math.max(4, h - 8), ORANGE);
    }
    region(x, y, w, h, new Runnable() {
      @Override
      public void run() {
        focus = input;
      }
    }, null);
  }

  /** Tiny colored pill; returns its width. */
  public int badge(int x, int y, String label, int color) {
    // Width is the label plus 5 px padding on each side. The pill is a tinted rim around a darker
    // inset.
    int w = textWidth(label) + 10;
    rrect(x, y, w, 11, 5, withAlpha(color, 0.42F));
    rrect(x + 1, y + 1, w - 2, 9, 4, mix(0xFF101015, color, 0.16F));
    text(label, x + 5, y + 2, color);
    return w;
  }

  /** Status dot with an optional pulse ring. */
  public void dot(int cx, int cy, int color, boolean pulse) {
    if (pulse) {
      // The pulse follows sin(time*5), about 1.26 seconds per cycle.
      float p = (float) (0.5D + 0.5D * Math.sin(time * 5F));
      rrect(cx - 4, cy - 4, 9, 9, 4, withAlpha(color, 0.12F + 0.2F * p));
    }
    rrect(cx - 2, cy - 2, 5, 5, 2, color);
  }

  /** Spinner: a rotating ring of fading filled squares. */
  public void spinner(int cx, int cy, int radius, int color) {
    for (int i = 0; i < 8; i++) {
      // Eight squares sit at 45 degree steps and rotate at 6 radians per second. The brightest
      // square advances twelve positions per second.
      double angle = i * Math.PI / 4D - time * 6F;
      int px = cx + (int) Math.round(Math.cos(angle) * radius);
      int py = cy + (int) Math.round(Math.sin(angle) * radius);
      float fade = ((i + (int) (time * 12F)) % 8) / 8F;
      rrect(px - 1, py - 1, 3, 3, 1, withAlpha(color, 0.25F + 0.75F * fade));
    }
  }
}
