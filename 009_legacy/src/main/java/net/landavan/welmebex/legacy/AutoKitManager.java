/*
 * Periodically scans the inventory reachable through the client and turns its stacks into
 * normalized id strings for KitDetector to choose an automatic kit category. tick scans only once
 * per 60 calls, and only while the autoKit setting is on and both client fields are present. apply
 * writes the detection into LegacyConfig and reports whether anything changed, so the config is
 * saved only when a change happened.
 */
package net.landavan.welmebex.legacy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1069;
import net.minecraft.class_1071;
import net.minecraft.class_1600;
import net.minecraft.class_1653;
import net.minecraft.class_987;

public final class AutoKitManager {
    private static final int SCAN_INTERVAL_TICKS = 60;
    private static int ticksUntilScan = SCAN_INTERVAL_TICKS;

    private AutoKitManager() {}

    public static void tick() {
        final LegacyConfig config = LegacyConfig.get();
        final class_1600 client = class_1600.method_2965();
        // Resetting the countdown while disabled or out of game means the first scan comes a full
        // interval after conditions become valid again.
        if (!config.autoKit || client.field_10310 == null || client.field_3803 == null) {
            ticksUntilScan = SCAN_INTERVAL_TICKS;
            return;
        }
        // Starting from 60, calls one through 59 only count down, and the sixtieth call reaches
        // zero and scans.
        if (--ticksUntilScan > 0) return;
        ticksUntilScan = SCAN_INTERVAL_TICKS;

        final KitDetector.DetectionResult result = KitDetector.detect(itemIds(client.field_10310.field_3999));
        if (apply(config, result)) config.save();
    }

    static boolean apply(LegacyConfig config, KitDetector.DetectionResult result) {
        final String previousDetected = config.lastAutoKit;
        final String previousEffective = config.effectiveCategory();
        // A missing or unsuccessful result clears the detected category by passing null.
        final String detected = result != null && result.found() ? result.category() : null;
        config.setAutoDetectedCategory(detected);
        final boolean detectionChanged = previousDetected == null
                ? config.lastAutoKit != null
                : !previousDetected.equals(config.lastAutoKit);
        // The detected value is compared after setAutoDetectedCategory runs, so whatever that
        // setter stored in lastAutoKit is what counts.
        return detectionChanged || !previousEffective.equals(config.effectiveCategory());
    }

    static List<String> itemIds(class_987 inventory) {
        final List<String> result = new ArrayList<String>();
        for (int slot = 0; slot < inventory.method_2388(); slot++) {
            final class_1071 stack = inventory.method_2381(slot);
            if (stack == null || stack.field_4376 <= 0 || stack.method_3421() == null) continue;
            final class_1653 id = (class_1653) class_1069.field_6973.method_10555(stack.method_3421());
            if (id != null) result.add(normalizeLegacyItem(id.toString(), stack.method_3439()));
        }
        return result;
    }

    static String normalizeLegacyItem(String id, int damage) {
        // Older item ids map to newer names: "minecraft:golden_apple" with damage 1 becomes
        // "minecraft:enchanted_golden_apple", while damage 0 keeps its id.
        if ("minecraft:web".equals(id)) return "minecraft:cobweb";
        if ("minecraft:golden_apple".equals(id) && damage == 1) return "minecraft:enchanted_golden_apple";
        return id;
    }
}
