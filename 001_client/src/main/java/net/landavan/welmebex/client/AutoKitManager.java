package net.landavan.welmebex.client;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps the auto-detected kit up to date while the player plays.
 *
 * Scans the inventory at a low fixed frequency (every {@code SCAN_INTERVAL_TICKS} game
 * ticks ≈ 3 seconds at 20 TPS). Only active while {@code WelmebexClientMod.isAutoKitEnabled()}
 * is true.
 */
public final class AutoKitManager {
    // Re-scan every 60 game ticks (~3 seconds at 20 TPS).
    private static final int SCAN_INTERVAL_TICKS = 60;

    /**
     * The countdown only advances while auto-kit is enabled and a player exists, and it pauses
     * otherwise.
     */
    private static int ticksUntilScan = SCAN_INTERVAL_TICKS;

    private AutoKitManager() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(AutoKitManager::tick);
    }

    private static void tick(Minecraft client) {
        if (!WelmebexClientMod.isAutoKitEnabled()) {
            return;
        }

        if (client.player == null) {
            return;
        }

        // Pre-decrement: ticks 59 down to 1 return early, so a scan runs on every 60th eligible
        // tick.
        if (--ticksUntilScan > 0) {
            return;
        }

        ticksUntilScan = SCAN_INTERVAL_TICKS;

        KitDetector.DetectionResult result = KitDetector.detect(itemIds(client.player.getInventory()));

        if (result.found()) {
            WelmebexClientMod.setAutoDetectedCategory(result.category());
        } else {
            // Clears on a miss, so a kit that is no longer held does not stay selected.
            WelmebexClientMod.clearAutoDetectedCategory();
        }
    }

    /**
     * Returns one registry id per non-empty slot, in slot order. Repeated items appear more than
     * once.
     */
    private static List<String> itemIds(Inventory inventory) {
        List<String> ids = new ArrayList<>();

        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }

            ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }

        return ids;
    }
}
