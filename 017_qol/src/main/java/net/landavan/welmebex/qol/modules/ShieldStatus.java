/*
 * Makes a disabled shield glow, with a strength that falls from 1 to 0 as the shield recovers. For
 * the local player the strength comes straight from the client's item cooldowns. For other
 * players, onSound turns a shield-break sound into an entry in the disabled map, keyed by entity
 * id, holding a start time and a duration taken from the nearest attacker's weapon and the
 * shield's scale. fraction reads that entry while rendering, tick drops entries that are finished,
 * and glowArgb turns a fraction into the colour to draw.
 */
package net.landavan.welmebex.qol.modules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.phys.Vec3;

public final class ShieldStatus extends net.landavan.welmebex.qol.core.Module {
    /**
     * Set by the constructor so the static sound hook can reach the module; null until one is
     * built.
     */
    private static ShieldStatus instance;
    private final Setting.Tint color = add(new Setting.Tint("color", "Glow color", 0));
    private final Setting.Slider intensity = add(new Setting.Slider("intensity", "Intensity", 0.2, 1.0, 0.05, 0.80, ""));
    private final Setting.Bool fade = add(new Setting.Bool("fade", "Fade as it recovers", true));
    private final Setting.Bool own = add(new Setting.Bool("own", "Your own shield", true));
    private final Setting.Bool others = add(new Setting.Bool("others", "Other players", true));

    /** Seconds a shield counts as disabled when no nearby attacker's weapon tells. */
    private static final float DEFAULT_SECONDS = 5f;
    private static final String BREAK_SOUND = "item.shield.break";
    private static final boolean DEBUG = Boolean.getBoolean("welmebex.qol.debug");
    /** Dev hook: loops the glow on your own shield. */
    private static final boolean FORCE_TEST = Boolean.getBoolean("welmebex.qol.shieldtest");
    private float lastOwn;

    /** id -> { epoch ms, duration ms } */
    private final Map<Integer, long[]> disabled = new HashMap<>();

    public ShieldStatus() {
        super("shield_status", "Shield Status", "A disabled shield glows orange; the glow fades until the shield works again.", Category.PVP, "SH", true);
        instance = this;
        restoreEnabled(true);
    }

    public static ShieldStatus get() {
        return instance;
    }

    /** ARGB to draw: the colour with recovery level, fading alpha. */
    public int glowArgb(float fraction) {
        // Example: intensity 0.80 with fade on and fraction 0.5 gives a = 0.4 and alpha 102; at
        // fraction 0.05 the 0.15 floor keeps a = 0.12 and alpha 31, so the glow stays faintly
        // visible until the cooldown ends.
        float a = (float) intensity.value * (fade.value ? Math.max(0.15f, fraction) : 1f);
        int alpha = Math.max(0, Math.min(255, Math.round(a * 255)));
        // The colour's own alpha is discarded and replaced by the computed one.
        return (alpha << 24) | (color.argb() & 0xffffff);
    }

    /**
     * The cooldown fraction (0..1) for an entity's shield. The local player's comes
     * from the client's own item cooldowns, other players' from a break inferred off
     * their attacker's weapon.
     */
    public float fraction(LivingEntity entity, ItemStack stack) {
        if (!isEnabled() || entity == null || stack == null || stack.isEmpty()
                || !stack.has(DataComponents.BLOCKS_ATTACKS)) {
            return 0f;
        }
        Minecraft mc = Minecraft.getInstance();
        if (entity == mc.player) {
            if (FORCE_TEST) {
                // A 5-second sawtooth from 1 down to 0: at 1250 ms into the cycle it returns 0.75.
                return own.value ? 1f - (System.currentTimeMillis() % 5000) / 5000f : 0f;
            }
            float f = own.value ? mc.player.getCooldowns().getCooldownPercent(stack, 0f) : 0f;
            // lastOwn holds the previous frame's value, so the message prints only when the
            // cooldown goes from zero to nonzero.
            if (DEBUG && f > 0f && lastOwn == 0f) {
                System.out.println("[WelmeBex Utilities] Shield Status: own shield disabled, glow " + f);
            }
            lastOwn = f;
            return f;
        }
        if (!others.value) {
            return 0f;
        }
        long[] d = disabled.get(entity.getId());
        if (d == null) {
            return 0f;
        }
        // Example: a 5000 ms entry read 2000 ms after it started gives 1 - 0.4 = 0.6; overdue
        // entries clamp to 0 until tick removes them.
        float left = 1f - (float) (System.currentTimeMillis() - d[0]) / d[1];
        return Math.max(0f, Math.min(1f, left));
    }

    @Override
    public void tick(Minecraft mc) {
        // Without a level the stored entity ids no longer refer to anything, so the map is
        // emptied.
        if (disabled.isEmpty() || mc.level == null) {
            disabled.clear();
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, long[]>> it = disabled.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, long[]> e = it.next();
            Entity entity = mc.level.getEntity(e.getKey());
            boolean over = now - e.getValue()[0] > e.getValue()[1];
            // A player seen blocking again has a working shield, so the inferred entry ends early.
            boolean blocking = entity instanceof LivingEntity l && l.isBlocking();
            if (over || entity == null || blocking) {
                it.remove();
            }
        }
    }

    @Override
    protected void onDisable() {
        disabled.clear();
    }

    /**
     * Called from the sound-played hook. The {@code item.shield.break} sound only plays
     * when a shield was actually broken, so it is exactly the signal we need: who is
     * near the hit decides whose shield it was.
     */
    public static void onSound(String soundPath, double x, double y, double z) {
        ShieldStatus m = get();
        if (m == null || !m.isEnabled() || !m.others.value
                || !BREAK_SOUND.equals(soundPath)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        Vec3 at = new Vec3(x, y, z);
        Player target = null;
        // Only another player within 1.5 blocks of the sound (squared distance 2.25) is blamed,
        // and the closest one wins; the local player is skipped because its cooldown is read
        // directly.
        double best = 1.5 * 1.5;
        for (Player p : mc.level.players()) {
            double d = p.position().distanceToSqr(at);
            if (p != mc.player && d < best) {
                best = d;
                target = p;
            }
        }
        if (target == null) {
            return;
        }
        // Example: a weapon that disables for 5 s against a shield with scale 1 gives 5 s, stored
        // as 5000 ms; a scale of 0 gives 0 and nothing is recorded.
        float seconds = attackerSeconds(mc, target) * shieldScale(target);
        if (seconds <= 0f) {
            return;
        }
        // Replaces any earlier entry for the same player, so a new break restarts the timer.
        m.disabled.put(target.getId(), new long[] {System.currentTimeMillis(), Math.round(seconds * 1000.0)});
        if (DEBUG) {
            System.out.println("[WelmeBex Utilities] Shield Status: " + target.getName().getString()
                    + " shield disabled for " + seconds + " s");
        }
    }

    /** The seconds the nearest shield-disabling weapon near the target would disable, else the default. */
    private static float attackerSeconds(Minecraft mc, Player target) {
        float seconds = 0f;
        // Attackers are searched within 8 blocks (squared 64); the nearest one holding a weapon
        // with a positive disable time sets the seconds.
        double best = 8.0 * 8.0;
        for (Player p : mc.level.players()) {
            if (p == target) {
                continue;
            }
            Weapon weapon = p.getMainHandItem().get(DataComponents.WEAPON);
            double d = p.distanceToSqr(target);
            if (weapon != null && weapon.disableBlockingForSeconds() > 0f && d < best) {
                best = d;
                seconds = weapon.disableBlockingForSeconds();
            }
        }
        return seconds > 0f ? seconds : DEFAULT_SECONDS;
    }

    /** The shield's own disable-cooldown scale. */
    private static float shieldScale(Player target) {
        // The main hand is checked before the off hand, and the scale falls back to 1 when neither
        // hand holds a blocking item.
        for (InteractionHand hand : InteractionHand.values()) {
            BlocksAttacks blocks = target.getItemInHand(hand).get(DataComponents.BLOCKS_ATTACKS);
            if (blocks != null) {
                return blocks.disableCooldownScale();
            }
        }
        return 1f;
    }
}
