/*
 * Keeps client-side combat stats: a combo of hits landed in a row, the reach of the last landed
 * hit, and the times of the last hit dealt and taken. init registers an attack callback that only
 * records the target and the distance from the eyes to the target. tick, run once per client tick,
 * confirms a hit when the target's hurtTime rises within 10 ticks of that attack. Taking damage,
 * leaving the world, or going resetAfterMs without a hit resets the combo.
 */
package net.landavan.welmebex.qol.modules;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class Combat {
    public static int combo;
    public static long lastHitAt;
    public static long lastHurtAt;
    public static double lastReach = -1;
    public static long resetAfterMs = 3000L;
    private static int targetId = -1;
    private static long attackTick = -100;
    private static double pendingReach;
    private static int prevTargetHurt;
    private static int prevSelfHurt;
    private static long ticks;

    private Combat() {
    }

    public static Entity lastTarget() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level != null && targetId >= 0 ? mc.level.getEntity(targetId) : null;
    }

    public static boolean fighting(long ms) {
        long now = System.currentTimeMillis();
        return now - lastHitAt < ms || now - lastHurtAt < ms;
    }

    public static void init() {
        // Returning PASS lets the attack proceed normally; the callback only records data.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            Minecraft mc = Minecraft.getInstance();
            if (player == mc.player && entity != null) {
                if (entity.getId() != targetId) {
                    targetId = entity.getId();
                    // Recording the new target's current hurtTime keeps damage it already had from
                    // counting as this player's hit.
                    prevTargetHurt = entity instanceof LivingEntity living ? living.hurtTime : 0;
                }
                attackTick = ticks;
                // Measures from the eyes to the nearest point of the bounding box rather than its
                // center, so the distance is 0 when the eyes are inside the box.
                pendingReach = Math.sqrt(entity.getBoundingBox().distanceToSqr(player.getEyePosition()));
            }
            return InteractionResult.PASS;
        });
    }

    public static void tick(Minecraft mc) {
        ticks++;
        if (mc.player == null || mc.level == null) {
            combo = 0;
            targetId = -1;
            prevSelfHurt = 0;
            return;
        }

        int selfHurt = mc.player.hurtTime;
        // A rise in the player's own hurtTime means a new hit was taken, which ends the combo at
        // once.
        if (selfHurt > prevSelfHurt) {
            combo = 0;
            lastHurtAt = System.currentTimeMillis();
        }
        prevSelfHurt = selfHurt;

        Entity target = targetId < 0 ? null : mc.level.getEntity(targetId);
        if (target instanceof LivingEntity living) {
            // The 10-tick window ties the damage to the recent attack. For example, an attack at
            // tick 100 counts if hurtTime rises at tick 103, but not if it rises at tick 112.
            if (living.hurtTime > prevTargetHurt && ticks - attackTick <= 10) {
                combo++;
                lastHitAt = System.currentTimeMillis();
                // The pending reach is published only once the hit is confirmed.
                lastReach = pendingReach;
            }
            prevTargetHurt = living.hurtTime;
        }

        if (combo > 0 && System.currentTimeMillis() - lastHitAt > resetAfterMs) {
            combo = 0;
        }
    }
}
