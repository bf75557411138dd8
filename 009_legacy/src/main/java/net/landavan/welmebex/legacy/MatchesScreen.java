/*
 * Shows one player's recent matches as a scrolling list. The fetch starts on the first drawUi
 * call, guarded by started, and its reply is applied on the main thread only if generation still
 * equals the captured attempt; Back bumps generation before closing, so a late reply is ignored. A
 * non-empty status replaces the list, which covers loading, errors and no matches. Clicking a row
 * opens a LookupScreen for that opponent with this screen as parent.
 */
package net.landavan.welmebex.legacy;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Recent match history for one player: W/L badges, opponent heads, a click to
 *  look them up, scrollable. */
public final class MatchesScreen extends LegacyScreen {

	private final String player;
	private List<RecentMatchModel.Match> matches = Collections.emptyList();
	/**
	 * Starts non-empty so the loading text shows until the reply arrives; empty means the list is
	 * drawn.
	 */
	private String status = "Loading...";
	private boolean started;
	private long generation;

	MatchesScreen(class_388 parent, String player) {
		super(parent);
		this.player = player;
	}

	@Override
	protected void drawUi(final LegacyUi ui) {
		if (!started) {
			started = true;
			final long attempt = ++generation;
			ProfileCache.fetchMatches(player, new BiConsumer<List<RecentMatchModel.Match>, String>() {
				public void accept(final List<RecentMatchModel.Match> data, final String error) {
					runOnMain(new Runnable() { public void run() {
						if (attempt != generation) return;
						if (error != null || data == null) { status = error == null ? "Matches unavailable." : error; return; }
						matches = data;
						status = data.isEmpty() ? "No recent matches." : "";
					}});
				}
			});
		}

		final int[] p = ui.panel(520, 340);
		final int px = p[0], py = p[1], pw = p[2], ph = p[3];
		ui.textBold("MATCHES: " + player.toUpperCase(Locale.ROOT), px + 18, py + 14, 0xFFF97316);
		ui.closeButton(px, py, pw);

		final int top = py + 38, bottom = py + ph - 40;
		if (!status.isEmpty()) {
			ui.textCentered(status, px + pw / 2, top + 50, 0xFFA1A1AA);
		} else {
			final int rowH = 30, gap = 4;
			int scroll = ui.beginScroll("ms", px + 18, top, px + pw - 18, bottom);
			for (int i = 0; i < matches.size(); i++) {
				final RecentMatchModel.Match m = matches.get(i);
				int ry = top + i * (rowH + gap) - scroll;
				// Width fits the 18 px margins plus 6 px, matching the scroll area's right edge.
				int w = pw - 42;
				boolean win = "win".equals(m.result), loss = "loss".equals(m.result);
				ui.card(px + 18, ry, w, rowH, ui.anim("ms:" + i, ui.isHover(px + 18, ry, w, rowH)), 0);
				ui.badge(px + 26, ry + 9, m.result.toUpperCase(Locale.ROOT), win ? 0xFF22C55E : loss ? 0xFFEF4444 : 0xFFA1A1AA);
				ui.headOrInitial(m.opponent, px + 70, ry + 7, 16);
				ui.textBold(m.opponent, px + 92, ry + 6, 0xFFF4F4F5);
				// Kit, ranked flag and optional server are cut to leave room for the badge, name
				// and the right-aligned score and age.
				ui.text(ui.fit(m.kit + (m.ranked ? " ranked" : " unranked") + (m.server.isEmpty() ? "" : " - " + m.server), w - 185), px + 92, ry + 18, 0xFF71717A);
				ui.textRight((m.score.isEmpty() ? "-" : m.score) + "  " + m.age(System.currentTimeMillis() / 1000L), px + 18 + w - 10, ry + 10, 0xFFA1A1AA);
				// Opens a new lookup instead of reusing a screen, so Back from it returns here.
				ui.region(px + 18, ry, w, rowH, new Runnable() {
					public void run() { open(new LookupScreen(MatchesScreen.this, m.opponent)); }
				}, null);
			}
			ui.endScroll("ms", matches.size() * (rowH + gap) + 4);
		}
		ui.button("back", px + pw - 108, py + ph - 32, 90, 22, "Back", LegacyUi.Style.PRIMARY, true, new Runnable() {
			public void run() { generation++; close(); }
		});
	}
}
