/*
 * Draws a small top-left HUD box while a queue is running, showing the elapsed time and a label
 * clipped to fit. It is hidden when the queue screen is open, and a pulsing dot is animated from
 * wall-clock time.
 */
package net.landavan.welmebex.legacy;

import net.landavan.welmebex.legacy.glass.Glass;
import net.minecraft.class_1600;
import net.minecraft.class_389;

public final class LegacyQueueHud {
  private static final int ORANGE = 0xFFFB923C;
  private LegacyQueueHud() {}

  public static void renderHud() {
    class_1600 client = class_1600.method_2965();
    if (client == null || client.field_10310 == null || client.field_3803 == null ||
        client.field_3816 instanceof QueueScreen || !QueueManager.isQueuing()) return;
    long now = System.currentTimeMillis();
    String top = "IN QUEUE  " + elapsed(QueueManager.queueStartedAt(), now);
    String line = QueueManager.queueLabel();
    int screenWidth = (int) new class_389(client).method_1047();
    // The label width is limited to 60–210 px, and to the screen width minus 36 in between.
    int maxTextWidth = Math.max(60, Math.min(210, screenWidth - 36));
    line = fit(line, maxTextWidth);
    int width = Math.max(EloSkin.width(top) + 18, EloSkin.width(line)) + 16;
    width = Math.min(width, screenWidth - 12);
    int height = 30, x = 6, y = 6;
    Glass.surface(x, y, width, height, 5, 0xCC0E0F14);
    Glass.rim(x, y, width, height, 5, 0x33FFFFFF);
    Glass.fill(x + 1, y + 4, 2, height - 8, ORANGE);
    // Alpha swings between 120 and 255 on a sine with a period of about 2.2 s (2π × 350 ms).
    int a = 120 + (int) (135 * (0.5 + 0.5 * Math.sin(now / 350.0)));
    Glass.surface(x + 8, y + 5, 5, 5, 2, (a << 24) | 0xfb923c);
    EloSkin.mixed(top, x + 16, y + 4, ORANGE, 0.84f, true, true);
    EloSkin.mixed(line, x + 8, y + 17, 0xFFCFCFD6, 0.80f, false, true);
  }

  static String elapsed(long startedAt, long now) {
    // A negative span counts as 0; 125000 ms gives 125 s, shown as "2:05".
    long seconds = Math.max(0L, (now - startedAt) / 1000L);
    long minutes = seconds / 60L, rem = seconds % 60L;
    return minutes + ":" + (rem < 10L ? "0" : "") + rem;
  }

  private static String fit(String value, int max) {
    // A null or empty label is shown as "Queue".
    if (value == null || value.isEmpty()) return "Queue";
    if (EloSkin.width(value) <= max) return value;
    int n = value.length();
    while (n > 0 && EloSkin.width(value.substring(0, n) + "...") > max) n--;
    // If even one character plus "..." does not fit, only "..." is returned.
    return (n == 0 ? "" : value.substring(0, n)) + "...";
  }
}
