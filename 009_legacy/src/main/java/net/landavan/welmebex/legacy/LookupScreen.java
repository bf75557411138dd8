/*
 * Draws a lookup panel that shows either one player's profile, with tier rows, recent matches and
 * rating history, or a top-50 leaderboard per kit, chosen by the board flag. search validates the
 * name, clears old results and bumps generation. ProfileCache replies run through runOnMain and
 * are dropped if generation has moved on, so only the newest lookup lands. A good profile triggers
 * rebuildRows and loadExtras. Leaderboards live in the static BOARDS map keyed by kit: loadBoard
 * fills it and drawBoard reads it every frame. Clicking a recent chip, a match row or a board
 * entry fills the query and searches again.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.landavan.welmebex.legacy.glass.LegacyTextField;
import net.landavan.welmebex.legacy.glass.LegacyUi;
import net.minecraft.class_388;

/** Glass-styled player lookup screen, plus the Top-50 leaderboard board. */
public final class LookupScreen extends LegacyScreen {

	/**
	 * Tab positions are fixed. Indices 0 to 5 are tier filters, each the source of
	 * ProfileLookupModel.SOURCES its label names, 6 is MATCHES and 7 is HISTORY, and both
	 * rebuildRows and drawUi branch on these numbers.
	 */
	private static final String[] TABS = { "ALL",  "WELMEBEX", "MCTIERS", "SUBTIERS", "MCPVP", "PVPHQ", "MATCHES", "HISTORY" };
	/**
	 * Each kit is a board button label, a BOARDS key and the kit passed to
	 * LegacyLeaderboard.fetch; drawBoard stops adding buttons once one would reach the Refresh
	 * button, so a narrow panel shows only the first few.
	 */
	private static final String[] BOARD_KITS = {
			"overall", "uhc", "sword", "pot", "nethpot", "axe",
			"mace", "crystal", "bow", "vanilla", "smp"
	};
	private static final int BOARD_SIZE = 50;
	/**
	 * loadBoard skips a non-forced fetch while a loaded list is younger than this (120000 ms, two
	 * minutes).
	 */
	private static final long BOARD_TTL_MS = 120_000L;
	/**
	 * Static, so cached boards outlive this screen; loadBoard creates an entry per kit and nothing
	 * removes one.
	 */
	private static final Map<String, BoardState> BOARDS = new HashMap<>();

	/**
	 * loading is true while a fetch is in flight and failed is set when a fetch returned null;
	 * entries keeps the last good list even after a failure, and loadedAt is stamped only on
	 * success.
	 */
	private static final class BoardState {
		List<LegacyLeaderboard.Entry> entries;
		boolean loading;
		boolean failed;
		long loadedAt;
	}

	private final LegacyTextField query = new LegacyTextField(LegacyTextField.Mode.NAME, 16);
	private JsonObject profile;
	private List<String> rows = Collections.emptyList();
	private List<RecentMatchModel.Match> matches = Collections.emptyList();
	private List<HistoryModel.Series> history = Collections.emptyList();
	private String status = "";
	private String playerName = "";
	private String summary = "";
	/**
	 * Index into TABS; historyIdx picks the charted history series and is clamped by drawHistory.
	 */
	private int tab;
	private int historyIdx;
	private boolean board;
	private String boardKit = "overall";
	private boolean busy;
	private boolean matchesBusy;
	private boolean historyBusy;
	/**
	 * Incremented by each accepted search; callbacks capture it and discard their result if it
	 * changed, so a slow reply for an earlier name cannot overwrite a newer one.
	 */
	private long generation;

	/**
	 * A non-blank player starts a lookup at once, which is how MatchesScreen opens this screen on
	 * an opponent.
	 */
	public LookupScreen(final class_388 parent, final String player) {
		super(parent);
		query.onSubmit(new Runnable() { public void run() { search(); } });
		if (player != null && !player.trim().isEmpty()) {
			query.set(player.trim());
			search();
		}
	}

	@Override
	protected boolean wantsTextInput() { return true; }

	private void search() {
		final String name = query.value().trim();
		// Trimmed names of 1 to 16 letters, digits or underscores pass, e.g. "Steve_1"; "a b"
		// fails, and then only the status changes, keeping the shown profile and generation.
		if (!name.matches("[A-Za-z0-9_]{1,16}")) {
			status = "Enter a valid player name.";
			return;
		}
		// Clearing old data before the fetch makes the profile view show the spinner rather than
		// the previous player.
		board = false;
		busy = true;
		status = "Loading " + name + "...";
		profile = null;
		rows = Collections.emptyList();
		matches = Collections.emptyList();
		history = Collections.emptyList();
		final long attempt = ++generation;
		ProfileCache.fetchProfile(name, new BiConsumer<JsonObject, String>() {
			public void accept(final JsonObject data, final String error) {
				runOnMain(new Runnable() { public void run() {
					if (attempt != generation) return;
					busy = false;
					// A null result counts as failure even with no error string; the error text is
					// shown when present.
					if (error != null || data == null) {
						status = error == null ? "Profile unavailable." : error;
						return;
					}
					profile = data;
					playerName = name;
					summary = ProfileLookupModel.bestSummary(data);
					// The config is saved only when rememberLookup returns true.
					if (LegacyConfig.get().rememberLookup(name)) LegacyConfig.get().save();
					rebuildRows();
					// Extras start only after the profile succeeds and reuse the same attempt, so
					// they are dropped too if another search begins.
					loadExtras(name, attempt);
				}});
			}
		});
	}

	/**
	 * The two fetches run independently and each clears its own busy flag; a null list becomes
	 * empty, so the tab shows its empty-state text, and the error string is ignored.
	 */
	private void loadExtras(final String name, final long attempt) {
		matchesBusy = true;
		historyBusy = true;
		ProfileCache.fetchMatches(name, new BiConsumer<List<RecentMatchModel.Match>, String>() {
			public void accept(final List<RecentMatchModel.Match> data, final String error) {
				runOnMain(new Runnable() { public void run() {
					if (attempt != generation) return;
					matchesBusy = false;
					matches = data == null ? Collections.<RecentMatchModel.Match>emptyList() : data;
				}});
			}
		});
		ProfileCache.fetchHistory(name, new BiConsumer<List<HistoryModel.Series>, String>() {
			public void accept(final List<HistoryModel.Series> data, final String error) {
				runOnMain(new Runnable() { public void run() {
					if (attempt != generation) return;
					historyBusy = false;
					history = data == null ? Collections.<HistoryModel.Series>emptyList() : data;
					// Starts at the first series because the list was replaced.
					historyIdx = 0;
				}});
			}
		});
	}

	/**
	 * Tabs 0 to 5 pass their lowercased label as the filter, e.g. tab 2 gives "mctiers"; an empty
	 * result sets status to "No tiers in MCTIERS", which drawTierRows shows.
	 */
	private void rebuildRows() {
		// Tabs 6 and 7 draw their own data and filter no tiers.
		if (profile == null || tab >= 6) return;
		String filter = TABS[tab].toLowerCase(Locale.ROOT);
		rows = ProfileLookupModel.rows(profile, filter);
		status = rows.isEmpty() ? "No tiers in " + TABS[tab] : "";
	}

	@Override
	protected void drawUi(final LegacyUi ui) {
		// The array holds x, y, width and height.
		final int[] p = ui.panel(580, 392);
		final int px = p[0], py = p[1], pw = p[2], ph = p[3];
		final boolean compact = ui.compact(ph);

		int lw = ui.logo(px + 18, py + (compact ? 10 : 14), compact ? 1.2f : 1.5f);
		ui.subtitle(board ? "LEADERBOARD" : "LOOKUP", px + 18 + lw + 10, py + (compact ? 12 : 19));
		ui.closeButton(px, py, pw);

		final int sy = py + (compact ? 32 : 42);
		// Leaves room for the Search and board buttons to the right, but never narrower than 120.
		int iw = Math.max(120, pw - 236);
		ui.textInput("lookup_q", query, px + 18, sy, iw, 22, "Search player name...");
		// Disabled while a profile fetch is in flight; submitting from the field is not gated.
		ui.button("search", px + 24 + iw, sy, 64, 22, "Search", LegacyUi.Style.PRIMARY, !busy, new Runnable() {
			public void run() { search(); }
		});
		ui.button("board", px + pw - 18 - 114, sy, 114, 22, board ? "Player Search" : "Top 50 Board", LegacyUi.Style.SECONDARY, true, new Runnable() {
			public void run() {
				// Entering board view loads the current kit, reusing a fresh cache; leaving it
				// keeps the loaded profile.
				board = !board;
				if (board) loadBoard(false);
			}
		});

		int top = sy + 28;
		final int bottom = py + ph - 16;

		if (board) {
			drawBoard(ui, px + 18, top, px + pw - 18, bottom);
			return;
		}

		// Recent quick-relookup chips
		List<String> recent = LegacyConfig.get().recentLookups;
		if (recent != null && !recent.isEmpty()) {
			int cx = px + 18;
			ui.text("Recent:", cx, top + 4, 0xFF71717A);
			cx += ui.textWidth("Recent:") + 6;
			// At most five chips, stopping at the first that would pass the right margin.
			for (int i = 0; i < Math.min(5, recent.size()); i++) {
				final String rname = recent.get(i);
				int cw = Math.max(36, ui.textWidth(rname) + 12);
				if (cx + cw > px + pw - 18) break;
				ui.button("rec:" + rname, cx, top, cw, 16, rname, LegacyUi.Style.GHOST, true, new Runnable() {
					public void run() { query.set(rname); search(); }
				});
				cx += cw + 4;
			}
			// Content moves down only when the chip row was drawn.
			top += 22;
		}

		// Before any profile loads, a spinner shows while busy, with the status text or a prompt
		// below.
		if (profile == null) {
			int cy = (top + bottom) / 2;
			if (busy) ui.spinner(px + pw / 2, cy - 18, 9, 0xFFF97316);
			ui.textCentered(status.isEmpty() ? "Enter a player name to inspect tiers, matches and rating history." : status, px + pw / 2, cy + 4, 0xFFA1A1AA);
			return;
		}

		// Profile header card
		ui.card(px + 18, top, pw - 36, 46, 0.25f, 0.20f);
		ui.headOrInitial(playerName, px + 26, top + 7, 32);
		ui.textBold(playerName, px + 66, top + 9, 0xFFF4F4F5);
		ui.text(ui.fit(summary.isEmpty() ? "Loaded profile" : summary, pw - 300), px + 66, top + 24, 0xFFF97316);
		ui.button("cmp", px + pw - 18 - 178, top + 12, 82, 22, "Compare", LegacyUi.Style.SECONDARY, true, new Runnable() {
			// Compare is handed the profile object already loaded.
			public void run() { open(new CompareScreen(LookupScreen.this, playerName, profile)); }
		});
		ui.button("histbtn", px + pw - 18 - 90, top + 12, 82, 22, "Full History", LegacyUi.Style.GHOST, true, new Runnable() {
			public void run() { open(new HistoryScreen(LookupScreen.this, playerName)); }
		});

		final int tabY = top + 52;
		int tabW = pw - 36;
		ui.segmented("ltabs", px + 18, tabY, tabW, 20, TABS, tab, null, new LegacyUi.IntConsumer() {
			public void accept(int idx) { tab = idx; rebuildRows(); }
		});
		int bodyTop = tabY + 26;

		if (tab == 6) drawMatches(ui, px + 18, bodyTop, px + pw - 18, bottom);
		else if (tab == 7) drawHistory(ui, px + 18, bodyTop, px + pw - 18, bottom);
		else drawTierRows(ui, px + 18, bodyTop, px + pw - 18, bottom);
	}

	private void drawTierRows(final LegacyUi ui, final int x1, final int y1, final int x2, final int y2) {
		if (rows.isEmpty()) {
			ui.textCentered(status.isEmpty() ? "No tiers found." : status, (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA);
			return;
		}
		// responsive: 2 columns when there is horizontal room
		int w = x2 - x1 - 6;
		// Two columns from a width of 420; e.g. w=500 gives cols=2 and cw=(500-6)/2=247.
		int cols = w >= 420 ? 2 : 1;
		int gap = 6;
		int cw = (w - gap * (cols - 1)) / cols;
		int rowH = 26;
		int scroll = ui.beginScroll("tiers", x1, y1, x2, y2);
		for (int i = 0; i < rows.size(); i++) {
			String row = rows.get(i);
			int col = i % cols;
			int r = i / cols;
			int rx = x1 + col * (cw + gap);
			// Rows are filled left to right, so with two columns i=3 lands in column 1, row 1.
			int ry = y1 + r * (rowH + gap) - scroll;
			ui.card(rx, ry, cw, rowH, ui.anim("tr:" + i, ui.isHover(rx, ry, cw, rowH)), 0);
			ui.text(ui.fit(row, cw - 16), rx + 10, ry + 9, 0xFFF4F4F5);
		}
		// Row count rounds up: 5 items in 2 columns give 3 rows, 3*32+4=100.
		ui.endScroll("tiers", ((rows.size() + cols - 1) / cols) * (rowH + gap) + 4);
	}

	private void drawMatches(final LegacyUi ui, final int x1, final int y1, final int x2, final int y2) {
		if (matchesBusy) { ui.spinner((x1 + x2) / 2, y1 + 40, 8, 0xFFF97316); return; }
		if (matches.isEmpty()) { ui.textCentered("No recent matches recorded.", (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA); return; }
		int w = x2 - x1 - 6;
		int rowH = 30;
		int gap = 4;
		int scroll = ui.beginScroll("lmatches", x1, y1, x2, y2);
		for (int i = 0; i < matches.size(); i++) {
			final RecentMatchModel.Match m = matches.get(i);
			int ry = y1 + i * (rowH + gap) - scroll;
			// Any result other than win or loss gets a grey badge.
			boolean win = "win".equals(m.result), loss = "loss".equals(m.result);
			ui.card(x1, ry, w, rowH, ui.anim("lm:" + i, ui.isHover(x1, ry, w, rowH)), 0);
			ui.badge(x1 + 8, ry + 9, m.result.toUpperCase(Locale.ROOT), win ? 0xFF22C55E : loss ? 0xFFEF4444 : 0xFFA1A1AA);
			ui.headOrInitial(m.opponent, x1 + 52, ry + 7, 16);
			ui.textBold(m.opponent, x1 + 74, ry + 6, 0xFFF4F4F5);
			ui.text(ui.fit(m.kit + (m.ranked ? " ranked" : " unranked") + (m.server.isEmpty() ? "" : " - " + m.server), w - 180), x1 + 74, ry + 18, 0xFF71717A);
			ui.textRight((m.score.isEmpty() ? "-" : m.score) + "  " + m.age(System.currentTimeMillis() / 1000L), x1 + w - 10, ry + 10, 0xFFA1A1AA);
			ui.region(x1, ry, w, rowH, new Runnable() { // click looks up the opponent
				public void run() { query.set(m.opponent); search(); }
			}, null);
		}
		ui.endScroll("lmatches", matches.size() * (rowH + gap) + 4);
	}

	private void drawHistory(final LegacyUi ui, final int x1, final int y1, final int x2, final int y2) {
		if (historyBusy) { ui.spinner((x1 + x2) / 2, y1 + 40, 8, 0xFFF97316); return; }
		if (history.isEmpty()) { ui.textCentered("No rating history recorded yet.", (x1 + x2) / 2, y1 + 40, 0xFFA1A1AA); return; }
		// Keeps the index inside the current list, e.g. idx 5 with 3 series becomes 2, and 0 after
		// a reset.
		historyIdx = Math.max(0, Math.min(historyIdx, history.size() - 1));
		HistoryModel.Series s = history.get(historyIdx);
		// series switcher (prev/next) + chart
		ui.button("hprev", x1, y1, 24, 18, "<", LegacyUi.Style.SECONDARY, historyIdx > 0, new Runnable() { public void run() { historyIdx--; } });
		ui.textCentered(s.mode.toUpperCase(Locale.ROOT) + " / " + s.source.toUpperCase(Locale.ROOT) + " (" + (historyIdx + 1) + "/" + history.size() + ")", (x1 + x2) / 2, y1 + 5, 0xFFF4F4F5);
		ui.button("hnext", x2 - 24, y1, 24, 18, ">", LegacyUi.Style.SECONDARY, historyIdx + 1 < history.size(), new Runnable() { public void run() { historyIdx++; } });
		// The chart is never shorter than 80.
		HistoryScreen.drawModernChart(ui, s, x1, y1 + 24, x2 - x1, Math.max(80, y2 - y1 - 28));
	}

	private void drawBoard(final LegacyUi ui, int x1, int y1, int x2, int y2) {
		int cx = x1;
		for (final String k : BOARD_KITS) {
			String lbl = k.toUpperCase(Locale.ROOT);
			int kw = Math.max(36, ui.textWidth(lbl) + 12);
			// Stops 64 px before the right edge, leaving room for the 58-wide Refresh button and a
			// gap.
			if (cx + kw > x2 - 64) break;
			ui.button("bk:" + k, cx, y1, kw, 16, lbl, k.equals(boardKit) ? LegacyUi.Style.PRIMARY : LegacyUi.Style.GHOST, true, new Runnable() {
				public void run() { boardKit = k; loadBoard(false); }
			});
			cx += kw + 4;
		}
		ui.button("bref", x2 - 58, y1, 58, 16, "Refresh", LegacyUi.Style.SECONDARY, true, new Runnable() {
			public void run() { loadBoard(true); }
		});
		int top = y1 + 22;
		BoardState b = BOARDS.get(boardKit);
		// No state means no load has started for this kit yet, so it shows the same spinner as
		// loading.
		if (b == null || b.loading) {
			ui.spinner((x1 + x2) / 2, top + 40, 8, 0xFFF97316);
			return;
		}
		// A failed load hides any older entries kept from an earlier success.
		if (b.failed || b.entries == null) {
			ui.textCentered("Leaderboard unavailable.", (x1 + x2) / 2, top + 40, 0xFFEF4444);
			return;
		}
		int w = x2 - x1 - 6;
		int rowH = 26;
		int gap = 3;
		// The scroll id includes the kit, and endScroll must use the same id.
		int scroll = ui.beginScroll("board:" + boardKit, x1, top, x2, y2);
		for (int i = 0; i < b.entries.size(); i++) {
			final LegacyLeaderboard.Entry e = b.entries.get(i);
			int ry = top + i * (rowH + gap) - scroll;
			int rank = i + 1;
			// Ranks 1 to 3 get their own colours; the rest are grey.
			int rankColor = rank == 1 ? 0xFFFACC15 : rank == 2 ? 0xFFD4D4D8 : rank == 3 ? 0xFFD97706 : 0xFFA1A1AA;
			ui.card(x1, ry, w, rowH, ui.anim("be:" + i, ui.isHover(x1, ry, w, rowH)), 0);
			ui.textBold("#" + rank, x1 + 8, ry + 9, rankColor);
			ui.headOrInitial(e.name, x1 + 36, ry + 5, 16);
			ui.textBold(e.name, x1 + 58, ry + 9, 0xFFF4F4F5);
			ui.textRight(e.elo + " ELO  " + e.wins + "W/" + e.losses + "L", x1 + w - 10, ry + 9, 0xFFF97316);
			ui.region(x1, ry, w, rowH, new Runnable() {
				public void run() { query.set(e.name); search(); }
			}, null);
		}
		ui.endScroll("board:" + boardKit, b.entries.size() * (rowH + gap) + 4);
	}

	/**
	 * Gets or creates the kit's state and stores it. A non-forced call returns if a list loaded
	 * within BOARD_TTL_MS; any call returns while a fetch is in flight, so Refresh during loading
	 * does nothing.
	 */
	private void loadBoard(boolean force) {
		final BoardState b = BOARDS.containsKey(boardKit) ? BOARDS.get(boardKit) : new BoardState();
		BOARDS.put(boardKit, b);
		long now = System.currentTimeMillis();
		if (!force && !b.loading && b.entries != null && (now - b.loadedAt) < BOARD_TTL_MS) return;
		if (b.loading) return;
		b.loading = true;
		b.failed = false;
		// The callback updates b, the state of the kit that was requested, even if the user has
		// since picked another kit; no generation check applies here.
		final String kit = boardKit;
		LegacyLeaderboard.fetch(kit, BOARD_SIZE, new Consumer<List<LegacyLeaderboard.Entry>>() {
			public void accept(final List<LegacyLeaderboard.Entry> list) {
				runOnMain(new Runnable() { public void run() {
					b.loading = false;
					// On null the previous entries and loadedAt stay, so a later non-forced load
					// can treat them as fresh.
					if (list == null) {
						b.failed = true;
					} else {
						b.entries = list;
						b.loadedAt = System.currentTimeMillis();
					}
				}});
			}
		});
	}
}
