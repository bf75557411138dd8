/*
 * Tracks left and right click rates. onKey records a timestamp for each key event that matches the
 * attack or use binding, and left and right return how many of those fall within the last second.
 * Old timestamps are dropped only when a count is read, so each queue grows until it is read.
 */
package net.landavan.welmebex.qol.modules;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;

public final class Clicks {
    private static final ArrayDeque<Long> LEFT = new ArrayDeque<>();
    private static final ArrayDeque<Long> RIGHT = new ArrayDeque<>();

    private Clicks() {
    }

    public static void onKey(InputConstants.Key key) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null || key == null) return;
        long now = System.currentTimeMillis();
        if (mc.options.keyAttack.matches(key)) LEFT.addLast(now);
        if (mc.options.keyUse.matches(key)) RIGHT.addLast(now);
    }

    private static int count(ArrayDeque<Long> clicks) {
        // For example, at now = 5000 entries before 4000 are dropped, while one at exactly 4000
        // still counts.
        long limit = System.currentTimeMillis() - 1000L;
        while (!clicks.isEmpty() && clicks.peekFirst() < limit) clicks.removeFirst();
        return clicks.size();
    }

    public static int left() {
        return count(LEFT);
    }

    public static int right() {
        return count(RIGHT);
    }
}
