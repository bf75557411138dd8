/*
 * Lists the favourite kits pinned in the config, each with a Queue button and a remove button.
 * Queueing is handed to the parent `QueueScreen`, which decides whether a kit can be queued and
 * does the queueing.
 */
package net.landavan.welmebex.legacy;

import java.util.List;

import net.landavan.welmebex.legacy.glass.LegacyUi;

public final class LegacyQueueFavoritesScreen extends LegacyScreen {
  private final QueueScreen queueScreen;

  public LegacyQueueFavoritesScreen(QueueScreen parent) {
    super(parent);
    queueScreen = parent;
  }

  @Override
  protected void drawUi(LegacyUi ui) {
    int[] p = ui.panel(400, 300);
    int px = p[0], py = p[1], pw = p[2], ph = p[3];
    ui.textBold("FAVORITE KITS", px + 18, py + 14, 0xFFF97316);
    ui.closeButton(px, py, pw);
    // The list is read from the live config on every draw, so a removal shows up on the next
    // frame.
    final List<String> favs = LegacyConfig.get().menus.favoriteKits;
    int listTop = py + 38, listBottom = py + ph - 42;
    if (favs == null || favs.isEmpty()) {
      ui.textCentered("No favorites pinned yet.", px + pw / 2, listTop + 40, 0xFFA1A1AA);
    } else {
      int rowH = 30, gap = 4;
      int scroll = ui.beginScroll("favs", px + 14, listTop, px + pw - 14, listBottom);
      for (int i = 0; i < favs.size(); i++) {
        final String key = favs.get(i);
        // The row stride is 30 + 4 = 34 px, and each row starts 2 px below the list top.
        int ry = listTop + 2 + i * (rowH + gap) - scroll, w = pw - 34;
        boolean hover = ui.isHover(px + 14, ry, w, rowH);
        ui.card(px + 14, ry, w, rowH, ui.anim("fav:" + key, hover), 0);
        ui.textBold(ui.fit(kitName(key), w - 120), px + 22, ry + 10, 0xFFF4F4F5);
        // The button is shown disabled when the parent reports that this kit cannot be queued
        // right now.
        ui.button("fq:" + i, px + 14 + w - 104, ry + 5, 68, 20, "Queue", LegacyUi.Style.PRIMARY,
            queueScreen.canQueueFavorite(key), new Runnable() {
          // Queues through the parent, then closes this screen.
          @Override public void run() { queueScreen.queueFavorite(key); close(); }
        });
        ui.button("fx:" + i, px + 14 + w - 32, ry + 5, 24, 20, "x", LegacyUi.Style.DANGER, true, new Runnable() {
          // The config is saved only when the toggle reports a change; the kit is already pinned,
          // so the toggle unpins it.
          @Override public void run() { if (LegacyConfig.get().toggleFavoriteKit(key)) LegacyConfig.get().save(); }
        });
      }
      // Content height is the count × 34 + 6, so three favourites give 108 px.
      ui.endScroll("favs", favs.size() * (rowH + gap) + 6);
    }
    ui.button("done", px + pw - 108, py + ph - 32, 90, 22, "Done", LegacyUi.Style.PRIMARY, true, new Runnable() {
      @Override public void run() { close(); }
    });
  }

  private String kitName(String key) {
    // Linear search of the catalog snapshot; kits not in the catalog show their raw key.
    for (KitCatalog.Kit kit : QueueCatalogManager.snapshot().kits) if (kit.key.equals(key)) return kit.name;
    return key;
  }
}
