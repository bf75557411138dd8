/*
 * Shows one player's recorded history as a step chart, one series at a time, inside a 520 by 340
 * panel. On the first draw it asks ProfileCache for the history and shows a spinner until the
 * callback, passed through runOnMain, fills either the series list or a status message. A
 * non-empty status replaces the chart, so the chart is drawn only after a successful load that
 * returned at least one series. The arrow buttons step through the series, and the footer buttons
 * open MatchesScreen or close the screen.
 */
package net.landavan.welmebex.legacy;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

public final class HistoryScreen extends LegacyScreen {
    private final String player;
    private List<HistoryModel.Series> series = Collections.emptyList();
    private String status = "Loading...";
    /**
     * Index into series. The prev and next buttons are enabled only while it can stay between 0
     * and size minus 1, which keeps series.get in drawUi in range.
     */
    private int selected;
    private boolean loading;
    private boolean started;
    /**
     * Bumped when the fetch starts and when Back is pressed. A callback keeps the value it started
     * with and is dropped once the two differ.
     */
    private long generation;

    HistoryScreen(class_388 parent, String player) {
        super(parent);
        this.player = player;
    }

    @Override
    protected void drawUi(LegacyUi ui) {
        // The fetch starts on the first draw rather than in the constructor, and the started flag
        // allows one request per screen.
        if (!this.started) {
            this.started = true;
            this.loading = true;
            long attempt = ++this.generation;
            ProfileCache.fetchHistory(this.player, (data, error) -> HistoryScreen.this.runOnMain(() -> {
                // Ignore responses that arrive after the screen was left.
                if (attempt != HistoryScreen.this.generation) {
                    return;
                }
                HistoryScreen.this.loading = false;
                // A failure shows the error text, or a generic message when the callback reports
                // neither data nor an error.
                if (error != null || data == null) {
                    HistoryScreen.this.status = error == null ? "History unavailable." : error;
                } else {
                    HistoryScreen.this.series = data;
                    // An empty status is what lets the chart be drawn, so it is set to empty only
                    // when at least one series arrived.
                    HistoryScreen.this.status = data.isEmpty() ? "No history recorded yet." : "";
                }
            }));
        }
        int[] p = ui.panel(520, 340);
        int px = p[0];
        int py = p[1];
        int pw = p[2];
        int ph = p[3];
        ui.textBold("HISTORY: " + this.player.toUpperCase(Locale.ROOT), px + 18, py + 14, LegacyUi.ORANGE);
        ui.closeButton(px, py, pw);
        int top = py + 40;
        if (this.loading) {
            ui.spinner(px + pw / 2, py + ph / 2 - 10, 9, LegacyUi.ORANGE);
        } else if (!this.status.isEmpty()) {
            ui.textCentered(this.status, px + pw / 2, py + ph / 2, LegacyUi.MUTED);
        } else {
            HistoryModel.Series cur = this.series.get(this.selected);
            ui.button("prev", px + 18, top, 28, 20, "<", LegacyUi.Style.SECONDARY, this.selected > 0, () -> {
                --this.selected;
            });
            ui.textCentered(cur.mode.toUpperCase(Locale.ROOT) + " / " + cur.source.toUpperCase(Locale.ROOT) + " ("
                    + (this.selected + 1) + "/" + this.series.size() + ")", px + pw / 2, top + 6, LegacyUi.TEXT);
            ui.button("next", px + pw - 46, top, 28, 20, ">", LegacyUi.Style.SECONDARY, this.selected + 1 < this.series.size(), () -> {
                ++this.selected;
            });
            HistoryScreen.drawModernChart(ui, cur, px + 18, top + 28, pw - 36, ph - 114);
        }
        ui.button("matches", px + 18, py + ph - 34, 96, 22, "Matches", LegacyUi.Style.SECONDARY, true, () -> this.open(new MatchesScreen(this, this.player)));
        ui.button("back", px + pw - 108, py + ph - 34, 90, 22, "Back", LegacyUi.Style.PRIMARY, true, () -> {
            // Advancing the generation before closing makes a fetch still in flight discard its
            // result.
            ++this.generation;
            this.close();
        });
    }

    /**
     * Draws one series as a step line. Values are scaled between their own minimum and maximum.
     * Days are scaled from the first point's day to the later of the last point's day and today in
     * UTC, so a series with no recent points runs flat to the right edge.
     */
    static void drawModernChart(LegacyUi ui, HistoryModel.Series s, int x, int y, int w, int h) {
        ui.rrectBordered(x, y, w, h, 6, LegacyUi.BORDER, -871559660);
        List<HistoryModel.Point> points = s.points;
        if (points.isEmpty()) {
            return;
        }
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (HistoryModel.Point pt : points) {
            low = Math.min(low, pt.value);
            high = Math.max(high, pt.value);
        }
        long first = points.get(0).day;
        // last is at least first + 1, so the x division below never divides by zero, even for a
        // single point dated today.
        long last = Math.max(first + 1L, Math.max(points.get(points.size() - 1).day, LocalDate.now(ZoneOffset.UTC).toEpochDay()));
        // With values 1000 and 1200 the span is 200. A flat series gets a span of 1, so the y
        // division stays valid.
        int span = Math.max(1, high - low);
        int padL = 42;
        int padR = 14;
        int padT = 14;
        int padB = 24;
        int cx1 = x + padL;
        int cy1 = y + padT;
        int cw = Math.max(20, w - padL - padR);
        int ch = Math.max(20, h - padT - padB);
        // Draws four grid lines labelled from high down to low. For high 1200 and span 200 the
        // labels read 1200, 1134, 1067 and 1000, because integer division truncates 200/3 to 66
        // and 400/3 to 133.
        for (int i = 0; i <= 3; ++i) {
            int gy = cy1 + ch * i / 3;
            ui.rect(cx1, gy, cw, 1, 385875967);
            int val = high - span * i / 3;
            ui.textRight(String.valueOf(val), cx1 - 6, gy - 3, LegacyUi.DIM);
        }
        int px = cx1;
        // The long cast keeps (value - low) * ch from overflowing int when the value range is
        // wide. The line starts at the left edge at the first point's height.
        int py = cy1 + ch - (int)((long)(points.get(0).value - low) * ch / span);
        for (HistoryModel.Point pt : points) {
            int nx = cx1 + (int)((pt.day - first) * cw / (last - first));
            int ny = cy1 + ch - (int)((long)(pt.value - low) * ch / span);
            HistoryScreen.drawStepLine(ui, px, py, nx, ny, -13315175);
            px = nx;
            py = ny;
        }
        // Continues the last value horizontally to the right edge of the chart area.
        HistoryScreen.drawStepLine(ui, px, py, cx1 + cw, py, -13315175);
        HistoryModel.Point tail = points.get(points.size() - 1);
        ui.text(String.valueOf(LocalDate.ofEpochDay(first)), cx1, y + h - 14, LegacyUi.DIM);
        ui.textRight("Latest: " + tail.label + " (" + LocalDate.ofEpochDay(tail.day) + ")", x + w - 12, y + h - 14, LegacyUi.TEXT);
    }

    /**
     * Draws a 2-pixel horizontal segment at the old y, then a 2-pixel vertical segment at the new
     * x, forming a right-angle step. The +1 and +2 make the segments overlap at the corner.
     */
    private static void drawStepLine(LegacyUi ui, int x1, int y1, int x2, int y2, int color) {
        if (x2 > x1) {
            ui.rect(x1, y1, x2 - x1 + 1, 2, color);
        }
        if (y2 != y1) {
            ui.rect(x2, Math.min(y1, y2), 2, Math.abs(y2 - y1) + 2, color);
        }
    }
}
