/*
 * Draws the current prompt card from Notifications at the top right, then the current toast 4 px
 * below it, both sliding in from the right by wall-clock time. Each draw() first clears the static
 * prompt id and the Accept/Deny boxes. It records them again only on an interactive draw once the
 * prompt has finished sliding in. click() works only against those stored boxes, so a click lands
 * only after such a draw. A HUD draw, or a frame in mid-animation, leaves nothing to hit.
 */
package net.landavan.welmebex.client.gui.ui;

import net.landavan.welmebex.client.notify.Notifications;

/**
 * Draws the notification center's current prompt card and toast. Shared by
 * the in-game HUD layer and menu screens, and remembers the last-drawn
 * accept/deny button boxes so screens can route clicks to them.
 */
public final class NotificationOverlay {

    /**
     * Card width. The cards sit at x = screenWidth - 176 - 6, so a 320-wide screen gives x = 138.
     */
    private static final int WIDTH = 176;
    private static final int MARGIN = 6;
    private static final int TEXT = 0xFFF4F4F5;
    private static final int MUTED = 0xFFA1A1AA;
    private static final int DIM = 0xFF71717A;
    private static final int BORDER = 0xFF2B2B36;
    private static final int PANEL = 0xF0101016;

    /**
     * State left by the last draw(). Boxes are {x, y, w, h}, and null means there is no clickable
     * prompt.
     */
    private static String promptId;
    private static int[] acceptBox;
    private static int[] denyBox;

    private NotificationOverlay() {}

    /**
     * Paints prompt then toast, top-down. When {@code interactive}, the
     * prompt's Accept/Deny buttons are drawn as real clickable boxes.
     */
    public static void draw(Gfx g, int screenWidth, int mouseX, int mouseY, boolean interactive) {
        // Cleared every frame so a prompt that has gone, or a non-interactive draw, leaves no
        // boxes behind to answer.
        acceptBox = null;
        denyBox = null;
        promptId = null;
        long now = System.currentTimeMillis();

        int x = screenWidth - WIDTH - MARGIN;
        int y = MARGIN;
        Notifications.Prompt prompt = Notifications.prompt();
        if (prompt != null) {
            // The toast starts 4 px below the prompt, which is 52 px tall.
            y += drawPrompt(g, prompt, x, y, mouseX, mouseY, interactive, now) + 4;
        }
        Notifications.Toast toast = Notifications.toast();
        if (toast != null) {
            drawToast(g, toast, x, y, now);
        }
    }

    /** Routes a click to the prompt's last-drawn buttons; true if consumed. */
    public static boolean click(double mx, double my) {
        String id = promptId;
        if (id == null) {
            return false;
        }
        if (inside(acceptBox, mx, my)) {
            Notifications.answer(id, true);
            return true;
        }
        if (inside(denyBox, mx, my)) {
            Notifications.answer(id, false);
            return true;
        }
        return false;
    }

    private static boolean inside(int[] box, double mx, double my) {
        // Half-open bounds: the box {10, 20, 76, 14} accepts x from 10 up to but not including 86.
        return box != null && mx >= box[0] && mx < box[0] + box[2] && my >= box[1] && my < box[1] + box[3];
    }

    private static int drawPrompt(Gfx g, Notifications.Prompt p,
                                  int x, int y, int mx, int my, boolean interactive, long now) {
        int h = 52;
        int accent = "duel".equals(p.kind) ? 0xFFF97316
                : "clan".equals(p.kind) ? 0xFF38BDF8 : 0xFF22C55E;
        // Slide-in over 200 ms. The offset is (1 - ease(t)) * 182, so t = 0 starts fully off to
        // the right, t = 0.5 gives about 23 px, and t >= 1 gives 0. A creation time ahead of the
        // clock gives a negative t, which ease() clamps to the full offset.
        float t = Math.min(1F, (now - p.createdAt) / 200F);
        int slide = Math.round((1F - ease(t)) * (WIDTH + 6));
        x += slide;

        card(g, x, y, WIDTH, h, accent);
        int lh = g.lineHeight();
        // When Gfx.head reports that nothing was drawn, a grey 16x16 square takes its place.
        if (!g.head(p.head, x + 8, y + 8, 16)) {
            g.fill(x + 8, y + 8, x + 24, y + 24, 0xFF2A2A35);
        }
        g.text(p.title, x + 30, y + 7, accent);
        // The count of waiting prompts is shown as a "+N" pill at the top right.
        int waiting = Notifications.waiting();
        if (waiting > 0) {
            String more = "+" + waiting;
            int mw = g.width(more) + 8;
            g.fill(x + WIDTH - mw - 6, y + 6, x + WIDTH - 6, y + 6 + lh + 1, 0x33FFFFFF);
            g.text(more, x + WIDTH - mw - 2, y + 7, TEXT);
        }
        g.text(fit(g, p.body, WIDTH - 40), x + 30, y + 8 + lh, TEXT);

        // Buttons sit 19 px above the card's bottom and are 14 px tall.
        int by = y + h - 19;
        if (interactive) {
            int bw = 76;
            int ax = x + 8;
            // Accept ends at x + 84 and Deny starts at x + 92, leaving an 8 px gap.
            int dx = x + 16 + bw;
            boolean overA = mx >= ax && mx < ax + bw && my >= by && my < by + 14;
            boolean overD = mx >= dx && mx < dx + bw && my >= by && my < by + 14;
            button(g, ax, by, bw, 14, p.acceptLabel, 0xFF22C55E, overA);
            button(g, dx, by, bw, 14, p.denyLabel, 0xFFEF4444, overD);
            // Boxes are recorded only when the card is fully in place, so they match the painted
            // buttons exactly.
            if (slide == 0) {
                promptId = p.id;
                acceptBox = new int[]{ax, by, bw, 14};
                denyBox = new int[]{dx, by, bw, 14};
            }
        } else {
            g.text(fit(g, "Open chat (T) or ESC to answer", WIDTH - 16), x + 8, by + 3, DIM);
        }

        // Expiry bar.
        long total = Math.max(1, p.expiresAt - p.createdAt);
        float left = Math.max(0F, Math.min(1F, (float) (p.expiresAt - now) / total));
        g.fill(x + 3, y + h - 3, x + 3 + Math.round((WIDTH - 6) * left), y + h - 2, accent);
        return h;
    }

    private static void drawToast(Gfx g, Notifications.Toast toast,
                                  int x, int y, long now) {
        long age = now - toast.shownAt;
        // The toast slides in over 180 ms and out over its last 220 ms; the smaller of the two
        // drives the slide. With duration 3000 and age 2890, out = 0.5, ease gives 0.875, and the
        // slide is about 23 px.
        float in = Math.min(1F, age / 180F);
        float out = Math.min(1F, Math.max(0F, (toast.duration - age) / 220F));
        int slide = Math.round((1F - ease(Math.min(in, out))) * (WIDTH + 6));
        x += slide;

        int h = 30;
        card(g, x, y, WIDTH, h, toast.color);
        int tx = x + 8;
        // Text starts at x + 8, or at x + 29 when a head is shown, so the fitted text width drops
        // from 160 to 139 px.
        if (toast.head != null && !toast.head.isBlank()) {
            if (!g.head(toast.head, x + 7, y + 7, 16)) {
                g.fill(x + 7, y + 7, x + 23, y + 23, 0xFF2A2A35);
            }
            tx = x + 29;
        }
        g.text(fit(g, toast.title, WIDTH - (tx - x) - 8), tx, y + 6, toast.color);
        g.text(fit(g, toast.body, WIDTH - (tx - x) - 8), tx, y + 7 + g.lineHeight(), MUTED);

        // The bar shrinks from full to empty over the toast's duration, drawn at 60% of the
        // color's alpha.
        float left = 1F - Math.min(1F, (float) age / Math.max(1, toast.duration));
        g.fill(x + 3, y + h - 3, x + 3 + Math.round((WIDTH - 6) * left), y + h - 2, withAlpha(toast.color, 0.6F));

        int queued = Notifications.toastsQueued();
        if (queued > 0) {
            String more = "+" + queued;
            g.text(more, x + WIDTH - g.width(more) - 6, y + 6, DIM);
        }
    }

    /** Themed card: soft accent glow ring, dark panel, accent edge stripe. */
    private static void card(Gfx g, int x, int y, int w, int h, int accent) {
        // The two 25%-alpha rectangles, offset 1 px outward, make the glow ring. Then come the
        // cut-corner border, the panel, an accent gradient over the top 11 px and a 2 px accent
        // stripe on the left.
        g.fill(x + 1, y - 1, x + w - 1, y + h + 1, withAlpha(accent, 0.25F));
        g.fill(x - 1, y + 1, x + w + 1, y + h - 1, withAlpha(accent, 0.25F));
        g.fill(x + 1, y, x + w - 1, y + h, BORDER);
        g.fill(x, y + 1, x + w, y + h - 1, BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        g.gradient(x + 1, y + 1, x + w - 1, y + 12, withAlpha(accent, 0.12F), 0x00000000);
        g.fill(x + 1, y + 3, x + 3, y + h - 3, accent);
    }

    /** Solid button with centered label, brightening on hover. */
    private static void button(Gfx g, int x, int y, int w, int h, String label, int color, boolean over) {
        g.fill(x, y, x + w, y + h, over ? color : withAlpha(color, 0.55F));
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, over ? withAlpha(color, 0.9F) : 0xFF16161D);
        g.text(label, x + (w - g.width(label)) / 2, y + (h - g.lineHeight()) / 2 + 1, over ? 0xFFFFFFFF : color);
    }

    /**
     * Drops one character at a time from the end until text plus "..." fits. It stops at one
     * character, so a very small max can still be exceeded.
     */
    private static String fit(Gfx g, String s, int max) {
        if (s == null) {
            return "";
        }
        if (g.width(s) <= max) {
            return s;
        }
        int end = s.length();
        while (end > 1 && g.width(s.substring(0, end) + "...") > max) {
            end--;
        }
        return s.substring(0, end) + "...";
    }

    /** Ease-out cubic, used for the slide-in animations. */
    private static float ease(float t) {
        // Returns 1 - (1 - t)^3 with t clamped to 0..1. For example, t = 0.5 gives 0.875.
        float inv = 1F - Math.max(0F, Math.min(1F, t));
        return 1F - inv * inv * inv;
    }

    private static int withAlpha(int argb, float factor) {
        // Scales the existing alpha rather than replacing it. For example, 0xF0 (240) times 0.25
        // gives 60, and 0xFF times 0.55 gives 140.
        int alpha = (int) ((argb >>> 24 & 0xFF) * Math.max(0F, Math.min(1F, factor)));
        return (alpha << 24) | (argb & 0xFFFFFF);
    }
}
