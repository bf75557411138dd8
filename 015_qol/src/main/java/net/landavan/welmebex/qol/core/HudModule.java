package net.landavan.welmebex.qol.core;

import net.landavan.welmebex.qol.ui.Draw;

/**
 * A movable HUD element. The GUI editor drags it across the screen and its position persists
 * through {@link #px}/{@link #py}, fractions of the viewport so it keeps working across resolutions.
 */
public abstract class HudModule extends Module {
    // Position used on first start and when the position is reset.
    public final float defaultX;
    public final float defaultY;
    /**
     * Fractions of the viewport. Config load clamps them to 0..1 and turns NaN into 0.
     */
    public float px, py;

    public final Setting.Slider scale = add(new Setting.Slider("scale", "Scale", 0.5, 2.5, 0.05, 1.0, "x"));
    public final Setting.Bool background = add(new Setting.Bool("background", "Background", true));
    public final Setting.Mode plateStyle = add(new Setting.Mode("plate_style", "Plate style", 0, "Flat", "Glass"));
    /** The colour used on the readouts that carry the module's data. */
    public final Setting.Tint accent = add(new Setting.Tint("accent", "Accent color", 0));

    /** The box from the last {@link #draw}, whichever coordinate space that one ran in. */
    public int lastX, lastY, lastW, lastH;

    /**
     * Position starts at the default until config load overwrites px/py.
     */
    protected HudModule(String id, String name, String description, Category category, String icon,
            boolean def, float defaultX, float defaultY) {
        super(id, name, description, category, icon, def);
        this.defaultX = defaultX;
        this.defaultY = defaultY;
        this.px = defaultX;
        this.py = defaultY;
    }

    public abstract int width(Draw d, boolean preview);

    public abstract int height(Draw d, boolean preview);

    public abstract void draw(Draw d, boolean preview);

    /** Paints the element's background plate in the chosen plate style. */
    protected final void plate(Draw d, int x, int y, int w, int h, int round) {
        // Index 1 is "Glass", the second mode name. Any other index draws the flat plate. Glass
        // lays a lighter base under the glass layer.
        if (plateStyle.index == 1) {
            d.rrect(x, y, w, h, round, 0x6E0A0C12);
            d.glass(x, y, w, h, round, 0x40FFFFFF, 0x66FFFFFF);
        } else {
            d.rrect(x, y, w, h, round, 0x8C0B0C10);
        }
    }

    /**
     * Also resets scale to 1.0. It marks the config dirty so the reset is saved through the usual
     * debounce.
     */
    public final void resetPosition() {
        px = defaultX;
        py = defaultY;
        scale.set(1.0);
        QolConfig.markDirty();
    }

    /** Optional per frame hook; does nothing by default. */
    public void frame(Draw d, int sw, int sh, boolean preview) {}

    /** Optional overlay hook; does nothing by default. */
    public void drawOverlay(Draw d, int sw, int sh, boolean preview) {}
}
