/*
 * A full-screen editor where HUD modules are moved and resized. It hit-tests each module's last
 * drawn box (lastX, lastY, lastW, lastH). Left-drag moves the grabbed module, snapping it to the
 * screen centre and edges, and stores its position as the fractions px and py of the free space.
 * Scrolling changes the scale in steps of 0.05, and right click opens ClickGuiScreen for that
 * module. Every change marks the config dirty, and saveIfDue runs when the screen is removed.
 */
package net.landavan.welmebex.qol.ui;

import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.QolConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class HudEditorScreen extends QolScreen {

    /**
     * Distance in GUI pixels within which a dragged module snaps to the centre or an edge.
     */
    private static final int SNAP = 5;

    private HudModule grabbed;
    private int grabDX;
    private int grabDY;
    /**
     * True while the dragged module's centre is snapped to the vertical centre line; draw() then
     * shows an orange guide line.
     */
    private boolean snapX;

    private boolean snapY;

    public HudEditorScreen(Screen parent) {
        super("WelmeBex HUD editor", parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress) {
        // The vanilla background is drawn only outside a world, so in game the world stays visible
        // behind the dim fill.
        if (Minecraft.getInstance().level == null) {
            super.extractBackground(graphics, mouseX, mouseY, tickProgress);
        }
    }

    /**
     * Boxes get a 2-pixel margin, and modules with no recorded width are skipped. The loop does
     * not stop at the first hit, so when boxes overlap the last match in ModuleManager.all() wins.
     */
    private HudModule at(double x, double y) {
        HudModule found = null;
        for (net.landavan.welmebex.qol.core.Module m : ModuleManager.all()) {
            if (m instanceof HudModule h && h.isEnabled() && h.lastW > 0
                    && x >= h.lastX - 2 && x < h.lastX + h.lastW + 2
                    && y >= h.lastY - 2 && y < h.lastY + h.lastH + 2) {
                found = h;
            }
        }
        return found;
    }

    @Override
    protected void draw(Draw d, float dt) {
        int sw = width, sh = height;
        d.fill(0, 0, sw, sh, 0x59000000);

        if (grabbed != null && snapX) {
            d.fill(sw / 2, 0, 1, sh, Theme.alpha(0xFFFF8A2A, 0.7f));
        }
        if (grabbed != null && snapY) {
            d.fill(0, sh / 2, sw, 1, Theme.alpha(0xFFFF8A2A, 0.7f));
        }

        HudRenderer.drawAll(d.plain(), sw, sh, true);
        // While dragging, the grabbed module stays highlighted even if the cursor slips outside
        // its box.
        HudModule hovered = grabbed != null ? grabbed : at(mouseX, mouseY);
        drawEditor(d, sw, sh, hovered);
    }

    private void drawEditor(Draw d, int sw, int sh, HudModule hovered) {
        int enabled = 0;
        for (net.landavan.welmebex.qol.core.Module m : ModuleManager.all()) {
            if (!(m instanceof HudModule h) || !h.isEnabled() || h.lastW <= 0) {
                continue;
            }
            enabled++;
            // The per-module fade value drives the fill alpha, the border colour mix and the
            // name-and-scale label together.
            float hv = anim("hud:" + h.id, h == hovered);
            int fx = h.lastX - 3, fy = h.lastY - 3, fw = h.lastW + 6, fh = h.lastH + 6;
            if (hv > 0.01f) {
                d.surface(fx, fy, fw, fh, 5, Theme.alpha(0x14FFFFFF, hv));
            }
            d.border(fx, fy, fw, fh, 5, Theme.mix(0x4DFFFFFF, 0xFFFF8A2A, hv));
            if (hv > 0.02f) {
                String name = h.name;
                String scale = h.scale.display();
                float s = 0.62f;
                int tw = Math.round(d.width(name, s, true) + d.width(scale, s, false)) + 18, th = 12;
                // The label goes above the frame unless that would put it above y=2; in that case
                // it is placed just below.
                int ty = fy - th - 3 < 2 ? fy + fh + 3 : fy - th - 3;
                int tx = Math.max(2, Math.min(sw - tw - 2, fx));
                d.alpha = hv;
                Ui.card(d, tx, ty, tw, th, th / 2, 0xE00E0F14, 0x1FFFFFFF);
                d.labelMid(name, tx + 7, ty + th / 2f, 0xFFECEEF2, s, true);
                d.labelMid(scale, tx + 11 + d.width(name, s, true), ty + th / 2f, 0xFFFF8A2A, s, false);
                d.alpha = 1f;
            }
        }

        String help = "Drag to move  \u00b7  Scroll to resize  \u00b7  Right click for settings";
        float hs = 0.66f;
        int bh = 24, bw = Math.min(sw - 16, Math.round(d.width(help, hs, false)) + 140), bx = (sw - bw) / 2, by = sh - 62;
        d.softShadow(bx, by, bw, bh, bh / 2, 12, 4, 0x73000000);
        Ui.card(d, bx, by, bw, bh, bh / 2, 0xE60E0F14, 0x1FFFFFFF);
        d.labelMid("HUD Editor", bx + 12, by + bh / 2f, 0xFFECEEF2, 0.76f, true);
        float titleW = d.width("HUD Editor", 0.76f, true);
        int doneW = 46;
        int doneX = bx + bw - doneW - 4;
        // The help text is shown only if more than 30 pixels are free between the title and Done,
        // and it is trimmed to fit that space.
        float room = doneX - 10 - (bx + 12 + titleW + 10);
        if (room > 30) {
            d.labelMid(d.fit(help, room, hs, false), bx + 12 + titleW + 10, by + bh / 2f, 0xFFA3A7B2, hs, false);
        }
        float dh = anim("done", hover(doneX, by + 4, doneW, 16));
        Ui.button(d, doneX, by + 4, doneW, 16, "Done", dh, true, false, 0.72f);
        region(doneX, by + 4, doneW, 16, this::back, null);

        if (enabled == 0) {
            String none = "No HUD mods are switched on yet.";
            float nw = d.width(none, 0.8f, false);
            Ui.card(d, Math.round((sw - nw) / 2f) - 10, sh / 2 - 10, Math.round(nw) + 20, 20, 10,
                    0xE60E0F14, 0x1FFFFFFF);
            d.labelMid(none, (sw - nw) / 2f, sh / 2f, 0xFFECEEF2, 0.8f, false);
        }
    }

    @Override
    protected boolean pressed(double x, double y, int button) {
        // Presses in the bottom bar's band are refused before hit-testing, so a module lying under
        // the bar cannot be grabbed there.
        if (y >= height - 62 && y < height - 38 && Math.abs(x - width / 2.0) < 280) {
            return false;
        }
        HudModule hud = at(x, y);
        if (hud == null) {
            return false;
        }
        if (button == 0) {
            grabbed = hud;
            // Stores where in the module the cursor grabbed it, so that point stays under the
            // cursor while dragging.
            grabDX = (int) x - hud.lastX;
            grabDY = (int) y - hud.lastY;
        } else if (button == 1) {
            click();
            Minecraft.getInstance().setScreenAndShow(new ClickGuiScreen(this, hud));
        }
        return true;
    }

    @Override
    protected void dragged(double x, double y, int button) {
        HudModule hud = grabbed;
        if (hud == null) {
            return;
        }
        // Free space is the screen size minus the module size, so any fraction from 0 to 1 keeps
        // the module fully on screen.
        int freeW = width - hud.lastW;
        int freeH = height - hud.lastH;
        int nx = (int) x - grabDX;
        int ny = (int) y - grabDY;

        // Centre snapping uses integer halves. With width 400 and a module 60 wide, nx=168 gives
        // 168+30-200 = -2, so it snaps to 170.
        snapX = Math.abs(nx + hud.lastW / 2 - width / 2) <= SNAP;
        snapY = Math.abs(ny + hud.lastH / 2 - height / 2) <= SNAP;
        if (snapX) {
            nx = width / 2 - hud.lastW / 2;
        }
        if (snapY) {
            ny = height / 2 - hud.lastH / 2;
        }

        // Edge snapping aims for a 2-pixel margin at either side.
        if (Math.abs(nx - 2) <= SNAP) {
            nx = 2;
        } else if (Math.abs(nx - (freeW - 2)) <= SNAP) {
            nx = freeW - 2;
        }
        if (Math.abs(ny - 2) <= SNAP) {
            ny = 2;
        } else if (Math.abs(ny - (freeH - 2)) <= SNAP) {
            ny = freeH - 2;
        }
        // A module as large as the screen has no free space and gets 0, which avoids dividing by
        // zero. Otherwise nx=170 with freeW=340 stores 0.5.
        hud.px = freeW <= 0 ? 0 : Math.max(0, Math.min(1, (float) nx / freeW));
        hud.py = freeH <= 0 ? 0 : Math.max(0, Math.min(1, (float) ny / freeH));
        QolConfig.markDirty();
    }

    @Override
    protected void released(double x, double y, int button) {
        grabbed = null;
        snapX = false;
        snapY = false;
    }

    @Override
    protected boolean scrolled(double x, double y, double amount) {
        HudModule hud = at(x, y);
        if (hud == null) {
            return false;
        }
        // Only the sign of the scroll is used, so each event changes the scale by exactly 0.05,
        // however large the amount is.
        hud.scale.set(hud.scale.value + Math.signum(amount) * 0.05);
        QolConfig.markDirty();
        return true;
    }

    @Override
    public void removed() {
        // Calls saveIfDue with true before the base screen's removal.
        QolConfig.saveIfDue(true);
        super.removed();
    }
}
