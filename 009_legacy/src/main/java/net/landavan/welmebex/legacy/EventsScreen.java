/*
 * Draws the events panel every frame. It advances LegacyEvents with tick, shows an empty-state
 * message when there is no list, and otherwise shows a scrolled column of cards. Each card has a
 * status badge, title, detail lines and a Join button. Join runs LegacyEvents.join with that
 * card's event. It is enabled only when the event is joinable and LegacyEvents.fresh reports
 * current data.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

public final class EventsScreen extends LegacyScreen {
    EventsScreen(class_388 parent) { super(parent); }

    @Override
    protected void drawUi(LegacyUi ui) {
        LegacyEvents.tick();
        int[] p = ui.panel(480, 320);
        int px = p[0], py = p[1], pw = p[2], ph = p[3];
        int logoW = ui.logo(px + 18, py + 12, 1.3f);
        ui.subtitle("EVENTS", px + 18 + logoW + 10, py + 16);
        ui.closeButton(px, py, pw);

        java.util.List<EventCatalog.Event> list = LegacyEvents.list();
        long now = System.currentTimeMillis();
        boolean loaded = LegacyEvents.fresh(now);
        int top = py + 40, bottom = py + ph - 44;
        if (list.isEmpty()) {
            // A failure message takes precedence, then "No active events" once data is fresh,
            // otherwise the loading text.
            String empty = LegacyEvents.failed() ? "Events unavailable" : loaded ? "No active events" : "Loading events...";
            ui.textCentered(empty, px + pw / 2, top + 60, 0xFFA1A1AA);
        } else {
            int rowH = 56, gap = 6;
            int scroll = ui.beginScroll("events", px + 14, top, px + pw - 14, bottom);
            for (int i = 0; i < list.size(); i++) {
                EventCatalog.Event ev = list.get(i);
                // Each row takes rowH+gap = 62 pixels. Row 2 with scroll 30 starts at top+2+124-30
                // = top+96.
                int ey = top + 2 + i * (rowH + gap) - scroll;
                int w = pw - 34;
                boolean live = "live".equals(ev.status);
                boolean hover = ui.isHover(px + 14, ey, w, rowH);
                // Hover animation and button ids are keyed by list index, so their state follows a
                // row position rather than a specific event. Live cards get a 0.45 highlight.
                ui.card(px + 14, ey, w, rowH, ui.anim("ev:" + i, hover), live ? 0.45f : 0f);
                ui.badge(px + 22, ey + 8, live ? "LIVE" : "UPCOMING", live ? 0xFF22C55E : 0xFFFBBF24);
                ui.textBold(ui.fit(ev.title, w - 140), px + 78, ey + 8, 0xFFF4F4F5);
                ui.text(ui.fit(ev.mode + "  -  " + ev.server + "  -  " + ev.starts, w - 106),
                        px + 22, ey + 24, 0xFFA1A1AA);
                ui.text(ui.fit(ev.description, w - 106), px + 22, ey + 38, 0xFF71717A);
                // The Join button is right-aligned inside the card: its 70-pixel width plus an
                // 8-pixel margin gives the offset of 78.
                ui.button("evj:" + i, px + 14 + w - 78, ey + 17, 70, 22, "Join",
                        LegacyUi.Style.PRIMARY, ev.joinable() && loaded, new Runnable() {
                    @Override public void run() { LegacyEvents.join(ev); }
                });
            }
            // Content height given to the scroller: five events give 5*62+6 = 316 pixels.
            ui.endScroll("events", list.size() * (rowH + gap) + 6);
        }
        ui.button("back", px + pw - 108, py + ph - 34, 90, 22, "Done", LegacyUi.Style.PRIMARY, true,
                new Runnable() { @Override public void run() { EventsScreen.this.close(); } });
    }
}
