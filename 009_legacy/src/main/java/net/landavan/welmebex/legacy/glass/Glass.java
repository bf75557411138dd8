package net.landavan.welmebex.legacy.glass;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.minecraft.class_1600;
import net.minecraft.class_1636;
import net.minecraft.class_1653;
import net.minecraft.class_2403;
import net.minecraft.class_372;
import net.minecraft.class_389;

/**
 * Drawing for the legacy GUIs and HUDs: fills, gradients, and rounded glass surfaces whose corners
 * are baked from {@link Shapes} into nine-slice textures at the current GUI scale, so every texel
 * lands on one screen pixel; text in the UI font atlas, or in the game font when the atlas lacks a
 * character; and the colour helpers. Everything goes through the game's GL state manager, GUI
 * helper and texture manager. All methods run on the render thread.
 */
public final class Glass {
  /** Height of a capital at scale 1; labelMid centres it on the line. */
  private static final float CAP_HEIGHT = 6.6F;

  private static final int FILL = 1;
  private static final int RIM = 2;
  private static final int SHEEN = 3;
  private static final int SHADOW = 4;

  /** Baked slices by kind, radius, shadow blur and GUI scale. */
  private static final Map<Long, class_1653> SLICES = new HashMap<Long, class_1653>();
  private static final Font REGULAR = new Font("regular");
  private static final Font BOLD = new Font("bold");

  private Glass() {}

  /** Solid rect. */
  public static void fill(int x, int y, int w, int h, int argb) {
    if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
    class_372.method_988(x, y, x + w, y + h, argb);
  }

  /** Vertical gradient, one row per unit, each in the colour at its middle. */
  public static void gradient(int x, int y, int w, int h, int top, int bottom) {
    for (int i = 0; i < h; i++) fill(x, y + i, w, 1, mix(top, bottom, (i + 0.5F) / h));
  }

  /** Rounded rect filled with {@code argb}; anti-aliased corners. */
  public static void surface(int x, int y, int w, int h, int radius, int argb) {
    if (w < 2 || h < 2) {
      fill(x, y, w, h, argb);
      return;
    }
    int r = fitRadius(w, h, radius);
    nine(FILL, r, 0, x, y, w, h, r, argb, true);
  }

  /** Light inner edge of a rounded rect, brightest at the top. */
  public static void rim(int x, int y, int w, int h, int radius, int argb) {
    if (w < 4 || h < 4) return;
    int r = fitRadius(w, h, radius);
    nine(RIM, r, 0, x, y, w, h, r, argb, false);
  }

  /** Gloss over the top arc of a rounded rect, fading downward. */
  public static void sheen(int x, int y, int w, int h, int radius, int argb) {
    if (w < 4 || h < 4) return;
    int r = fitRadius(w, h, radius);
    nine(SHEEN, r, 0, x, y, w, h, r, argb, true);
  }

  /** Shadow of a rounded rect, spread by {@code blur} on every side and moved down by {@code dy}. */
  public static void softShadow(int x, int y, int w, int h, int radius, int blur, int dy, int argb) {
    if (w < 2 || h < 2) return;
    int r = fitRadius(w, h, radius);
    int b = Math.max(0, blur);
    nine(SHADOW, r, b, x - b, y - b + dy, w + 2 * b, h + 2 * b, r + b, argb, true);
  }

  /** Square outline {@code thickness} wide, inside the rect. */
  public static void outline(int x, int y, int w, int h, int argb, int thickness) {
    int t = Math.max(1, Math.min(thickness, Math.min(w, h) / 2));
    fill(x, y, w, t, argb);
    fill(x, y + h - t, w, t, argb);
    fill(x, y + t, t, h - 2 * t, argb);
    fill(x + w - t, y + t, t, h - 2 * t, argb);
  }

  /**
   * Screen backdrop: over a world a dimming veil that lets it show through, elsewhere an opaque
   * dark gradient.
   */
  public static void background(int w, int h, boolean inWorld) {
    if (inWorld) gradient(0, 0, w, h, 0x8C06060A, 0xB006060A);
    else gradient(0, 0, w, h, 0xFF14141B, 0xFF0A0A0F);
  }

  /** Text with its top-left at (x, y); {@code bold} picks the semibold face. */
  public static void label(String text, float x, float y, int argb, float scale, boolean bold) {
    if (text == null || text.isEmpty() || (argb >>> 24) <= 3) return;
    Font font = bold ? BOLD : REGULAR;
    if (font.covers(text)) {
      font.draw(text, x, y, scale, argb);
      return;
    }
    class_2403.method_9791();
    class_2403.method_9814(x, y, 0.0D);
    class_2403.method_9800(scale, scale, 1.0F);
    class_1600.method_2965().field_3814.method_9417(text, 0.0F, 0.0F, argb, false);
    class_2403.method_9792();
  }

  /** Text whose capitals are centred on {@code centerY}. */
  public static void labelMid(String text, float x, float centerY, int argb, float scale, boolean bold) {
    label(text, x, centerY - CAP_HEIGHT * scale / 2.0F, argb, scale, bold);
  }

  /** Width label would draw the text with. */
  public static float width(String text, float scale, boolean bold) {
    if (text == null) return 0.0F;
    Font font = bold ? BOLD : REGULAR;
    if (font.covers(text)) return font.width(text) * scale;
    return class_1600.method_2965().field_3814.method_954(text) * scale;
  }

  /** Whether the UI font atlas has a glyph for the character. */
  public static boolean supports(char c) {
    return REGULAR.has(c);
  }

  /** Scales a colour's alpha by {@code factor}, kept within 0..1; RGB stays. */
  public static int alpha(int argb, float factor) {
    int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0.0F, Math.min(1.0F, factor)));
    return (a << 24) | (argb & 0xFFFFFF);
  }

  /** Per-channel linear blend of two ARGB colours, {@code t} kept within 0..1. */
  public static int mix(int a, int b, float t) {
    t = Math.max(0.0F, Math.min(1.0F, t));
    int result = 0;
    for (int shift = 0; shift < 32; shift += 8) {
      int ca = (a >>> shift) & 0xFF;
      int cb = (b >>> shift) & 0xFF;
      result |= Math.round(ca + (cb - ca) * t) << shift;
    }
    return result;
  }

  /**
   * Glass button: orange when {@code primary}, dark glass otherwise, lit by {@code hover} (0..1) and
   * greyed when not {@code active}; the label, if any, is centred at {@code scale}.
   */
  public static void button(int x, int y, int w, int h, String label, float hover, boolean primary,
                            boolean active, float scale) {
    int body;
    int border;
    int color;
    if (!active) {
      body = 0xFF16161C;
      border = 0xFF22222B;
      color = 0xFF71717A;
    } else if (primary) {
      body = mix(0xFFF97316, 0xFFFB923C, hover);
      border = mix(0xFFFDBA74, 0xFFFED7AA, hover);
      color = 0xFFFFFFFF;
    } else {
      body = mix(0xFF1D1D27, 0xFF2A2A37, hover);
      border = mix(0x2FFFFFFF, 0xFFF97316, hover * 0.9F);
      color = mix(0xFFD4D4D8, 0xFFF4F4F5, hover);
    }
    surface(x, y, w, h, 4, body);
    sheen(x, y, w, h, 4, active ? 0x12FFFFFF : 0x06FFFFFF);
    rim(x, y, w, h, 4, border);
    if (label != null && !label.isEmpty()) {
      labelMid(label, x + (w - width(label, scale, true)) / 2.0F, y + h / 2.0F, color, scale, true);
    }
  }

  /** Radius kept within 1 and half the shorter side. */
  private static int fitRadius(int w, int h, int r) {
    return Math.max(1, Math.min(r, Math.min(w, h) / 2));
  }

  private static int guiScale() {
    return Math.max(1, new class_389(class_1600.method_2965()).method_1049());
  }

  /**
   * Draws a (2c+1)-unit slice texture as nine parts: the c-unit corners as they are, the centre
   * column and row stretched over the rest. Without {@code center} the middle part is left out.
   */
  private static void nine(int kind, int r, int param, int x, int y, int w, int h, int c, int argb, boolean center) {
    if (w <= 0 || h <= 0 || (argb >>> 24) == 0) return;
    int s = guiScale();
    class_1653 texture = slice(kind, r, param, s);
    int side = (2 * c + 1) * s;
    int[] dx = {x, x + c, x + w - c};
    int[] dw = {c, w - 2 * c, c};
    int[] dy = {y, y + c, y + h - c};
    int[] dh = {c, h - 2 * c, c};
    int[] u = {0, c * s, (c + 1) * s};
    int[] uw = {c * s, s, c * s};
    begin(texture, argb);
    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 3; col++) {
        if (dw[col] <= 0 || dh[row] <= 0 || (row == 1 && col == 1 && !center)) continue;
        class_372.method_6675(dx[col], dy[row], u[col], u[row], uw[col], uw[row], dw[col], dh[row], side, side);
      }
    }
    end();
  }

  /** The slice texture, baked and registered on first use. */
  private static class_1653 slice(int kind, int r, int param, int s) {
    long key = ((long) kind << 48) | ((long) r << 32) | ((long) param << 16) | s;
    class_1653 id = SLICES.get(key);
    if (id == null) {
      int[] px = kind == FILL ? Shapes.sliceFill(r, s)
          : kind == RIM ? Shapes.sliceRim(r, s)
          : kind == SHEEN ? Shapes.sliceSheen(r, s)
          : Shapes.sliceShadow(r, param, s);
      int side = (int) Math.round(Math.sqrt(px.length));
      id = register(px, side, side);
      SLICES.put(key, id);
    }
    return id;
  }

  private static class_1653 register(int[] argb, int w, int h) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, w, h, argb, 0, w);
    return class_1600.method_2965().method_5570().method_5851("welmebex_glass", new class_1636(image));
  }

  /** Binds the texture and tints the next quads with {@code argb}, blended. */
  private static void begin(class_1653 texture, int argb) {
    class_2403.method_9843();
    class_2403.method_9805(770, 771, 1, 0);
    class_2403.method_9855();
    class_2403.method_9825(((argb >> 16) & 0xFF) / 255.0F, ((argb >> 8) & 0xFF) / 255.0F,
        (argb & 0xFF) / 255.0F, ((argb >>> 24) & 0xFF) / 255.0F);
    class_1600.method_2965().method_5570().method_5847(texture);
  }

  private static void end() {
    class_2403.method_9825(1.0F, 1.0F, 1.0F, 1.0F);
    class_2403.method_9842();
  }

  /**
   * A face of the UI font: a PNG atlas of square glyph cells with a metrics table
   * (assets/welmebex_legacy/font/NAME.txt: "em", "cell", "pad", "baseline", "cols" and "size"
   * lines, then one "codepoint advance slot" line per glyph, advances in font units), loaded on
   * first use. A face that fails to load has no glyphs.
   */
  private static final class Font {
    /** Line size and ascent at scale 1. */
    private static final float SIZE = 9.0F;
    private static final float ASCENT = 7.0F;

    private final String name;
    private boolean loaded;
    private class_1653 texture;
    private int em = 72;
    private int cell = 96;
    private int pad = 12;
    private int baseline = 72;
    private int cols = 21;
    private int atlasW = 2048;
    private int atlasH = 1024;
    /** Code point to { advance in font units, slot }. */
    private final Map<Integer, float[]> glyphs = new HashMap<Integer, float[]>();

    Font(String name) {
      this.name = name;
    }

    private void load() {
      if (loaded) return;
      loaded = true;
      String base = "/assets/welmebex_legacy/font/" + name;
      try (InputStream metrics = Glass.class.getResourceAsStream(base + ".txt");
           InputStream png = Glass.class.getResourceAsStream(base + ".png")) {
        if (metrics == null || png == null) throw new IOException("missing " + base);
        BufferedReader in = new BufferedReader(new InputStreamReader(metrics, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
          String[] p = line.trim().split("\\s+");
          if (p.length == 2 && p[0].equals("em")) em = Integer.parseInt(p[1]);
          else if (p.length == 3 && p[0].equals("cell")) cell = Integer.parseInt(p[1]);
          else if (p.length == 2 && p[0].equals("pad")) pad = Integer.parseInt(p[1]);
          else if (p.length == 2 && p[0].equals("baseline")) baseline = Integer.parseInt(p[1]);
          else if (p.length == 2 && p[0].equals("cols")) cols = Integer.parseInt(p[1]);
          else if (p.length == 3 && p[0].equals("size")) {
            atlasW = Integer.parseInt(p[1]);
            atlasH = Integer.parseInt(p[2]);
          } else if (p.length == 3) {
            glyphs.put(Integer.parseInt(p[0]), new float[] {Float.parseFloat(p[1]), Integer.parseInt(p[2])});
          }
        }
        BufferedImage image = ImageIO.read(png);
        if (!glyphs.isEmpty()) {
          texture = class_1600.method_2965().method_5570().method_5851("welmebex_font", new class_1636(image));
        }
      } catch (IOException | RuntimeException e) {
        glyphs.clear();
        Logger.getLogger("WelmeBex Legacy").warning("UI font " + name + " could not be loaded: " + e);
      }
    }

    boolean has(int codePoint) {
      load();
      return glyphs.containsKey(codePoint);
    }

    boolean covers(String text) {
      for (int i = 0; i < text.length(); i++) if (!has(text.charAt(i))) return false;
      return true;
    }

    float width(String text) {
      float units = 0.0F;
      for (int i = 0; i < text.length(); i++) units += glyphs.get((int) text.charAt(i))[0];
      return units * SIZE / em;
    }

    /**
     * Drawn in font units: the origin moves to the top of the em box and is scaled down, so each
     * glyph is one whole-unit quad of its cell.
     */
    void draw(String text, float x, float y, float scale, int argb) {
      float k = SIZE * scale / em;
      begin(texture, argb);
      class_2403.method_9791();
      class_2403.method_9814(x, y + ASCENT * scale - baseline * k, 0.0D);
      class_2403.method_9800(k, k, 1.0F);
      float pen = 0.0F;
      for (int i = 0; i < text.length(); i++) {
        float[] g = glyphs.get((int) text.charAt(i));
        int slot = (int) g[1];
        if (text.charAt(i) != ' ') {
          class_372.method_6675(Math.round(pen) - pad, 0, (slot % cols) * cell, (slot / cols) * cell,
              cell, cell, cell, cell, atlasW, atlasH);
        }
        pen += g[0];
      }
      class_2403.method_9792();
      end();
    }
  }
}
