/*
 * Compares the tiers in one player's loaded profile with a second player typed in by the user.
 * search validates the name, marks the screen busy and fetches through ProfileCache. The callback
 * moves onto the main thread with runOnMain and builds a ProfileCompareModel from both profiles.
 * Each frame, drawUi reads status, result and busy, and shows either a message or a header with
 * lead counts above a scrolling list of rows.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.function.BiConsumer;

import net.landavan.welmebex.legacy.glass.LegacyTextField;
import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

public final class CompareScreen extends LegacyScreen {
    private final String player;
    private final JsonObject profile;
    private final LegacyTextField target =
            new LegacyTextField(LegacyTextField.Mode.NAME, 16);
    private String compared = "";
    private String status = "";
    private ProfileCompareModel result;
    /**
     * True while a request is outstanding. It blocks repeat searches from both Enter and the
     * Compare button, which is also drawn disabled.
     */
    private boolean busy;
    /**
     * Incremented for every request and on Back. A callback whose captured attempt no longer
     * equals it is dropped, so an older reply cannot overwrite a newer one.
     */
    private long generation;

    CompareScreen(class_388 parent, String player, JsonObject profile) {
        super(parent);
        this.player = player;
        this.profile = profile;
        target.onSubmit(new Runnable() { public void run() { search(); } });
    }

    @Override protected boolean wantsTextInput() { return true; }

    private void search() {
        if (busy) return;
        final String requested = target.value().trim();
        // The name is checked after trimming, so " Steve " is accepted as "Steve". Invalid input
        // only sets status and sends no request.
        if (!requested.matches("[A-Za-z0-9_]{1,16}")) {
            status = "Enter a valid player name.";
            return;
        }
        busy = true;
        status = "Loading...";
        final long attempt = ++generation;
        ProfileCache.fetchProfile(requested, new BiConsumer<JsonObject, String>() {
            @Override public void accept(final JsonObject data, final String error) {
                runOnMain(new Runnable() {
                    @Override public void run() {
                        if (attempt != generation) return;
                        busy = false;
                        if (error == null && data != null) {
                            compared = requested;
                            result = ProfileCompareModel.compare(profile, data);
                            // An empty status is what switches drawUi from the message view to the
                            // result view.
                            status = result.rows.isEmpty() ? "Neither player has a tier yet." : "";
                        } else {
                            result = null;
                            // A reported error string is shown as it is, and a null profile
                            // without an error gets a generic message.
                            status = error == null ? "Profile unavailable." : error;
                        }
                    }
                });
            }
        });
    }

    @Override protected void drawUi(LegacyUi ui) {
        final int[] p = ui.panel(520, 350);
        final int px = p[0], py = p[1], pw = p[2], ph = p[3];
        ui.textBold("COMPARE: " + player.toUpperCase(Locale.ROOT), px + 18,
                py + 14, 0xFFF97316);
        ui.closeButton(px, py, pw);
        final int sy = py + 38;
        ui.textInput("cmp_q", target, px + 18, sy, pw - 122, 22, "Second player name...");
        ui.button("cmp_go", px + pw - 96, sy, 78, 22, "Compare", LegacyUi.Style.PRIMARY,
                !busy, new Runnable() { public void run() { search(); } });
        final int top = sy + 30;
        final int bottom = py + ph - 42;
        // While a new search loads, status is "Loading...", so the spinner replaces any earlier
        // result even though result is still set.
        if (result == null || !status.isEmpty()) {
            if (busy) ui.spinner(px + pw / 2, top + 40, 8, 0xFFF97316);
            ui.textCentered(status.isEmpty() ? "Enter another player's name to compare tiers."
                    : status, px + pw / 2, top + 64, 0xFFA1A1AA);
        } else {
            ui.card(px + 18, top, pw - 36, 32, 0.20f, 0f);
            ui.headOrInitial(player, px + 26, top + 8, 16);
            ui.textBold(player, px + 46, top + 11, 0xFFF4F4F5);
            ui.textCentered(result.leftLeads + "  :  " + result.rightLeads + "  ("
                    + result.ties + " tied)", px + pw / 2, top + 11, 0xFFF97316);
            ui.headOrInitial(compared, px + pw - 42, top + 8, 16);
            ui.textRight(compared, px + pw - 48, top + 11, 0xFFF4F4F5);
            // Each row takes 30 pixels of row height plus gap, so row 2 starts 60 pixels below lt
            // before scroll is subtracted.
            final int lt = top + 38, rowH = 26, gap = 4;
            final int scroll = ui.beginScroll("cmp", px + 18, lt, px + pw - 18, bottom);
            for (int i = 0; i < result.rows.size(); i++) {
                ProfileCompareModel.Row r = result.rows.get(i);
                final int ry = lt + i * (rowH + gap) - scroll;
                final int w = pw - 42;
                ui.card(px + 18, ry, w, rowH, 0.10f, 0f);
                // Only the strictly higher score is green. Equal scores leave both sides neutral,
                // and an empty tier prints as "-".
                ui.textBold(r.left.isEmpty() ? "-" : r.left, px + 28, ry + 9,
                        r.leftScore > r.rightScore ? 0xFF22C55E : 0xFFF4F4F5);
                ui.textCentered(r.mode.toUpperCase(Locale.ROOT), px + 18 + w / 2,
                        ry + 9, 0xFFA1A1AA);
                ui.textRight(r.right.isEmpty() ? "-" : r.right, px + 18 + w - 10, ry + 9,
                        r.rightScore > r.leftScore ? 0xFF22C55E : 0xFFF4F4F5);
            }
            // The content height for five rows is 5 * 30 + 4 = 154 pixels.
            ui.endScroll("cmp", result.rows.size() * (rowH + gap) + 4);
        }
        ui.button("back", px + pw - 108, py + ph - 32, 90, 22, "Back",
                LegacyUi.Style.PRIMARY, true, new Runnable() {
                    public void run() { generation++; close(); }
                });
    }
}
