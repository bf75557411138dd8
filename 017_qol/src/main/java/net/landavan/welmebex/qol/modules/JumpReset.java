package net.landavan.welmebex.qol.modules;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.ui.Draw;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.Minecraft;

/**
 * Shows if your jump after a hit from another player was a jump reset. The module compares the
 * tick you jumped with the tick the knockback arrived:
 * <ul>
 *   <li>Perfect: jumped the same tick the hit landed</li>
 *   <li>1 tick early / 1 tick late: slightly off the ideal</li>
 *   <li>Miss: no jump, or off by more than that</li>
 * </ul>
 * Optionally shows the milliseconds between the jump and the knockback.
 */
public final class JumpReset extends HudModule {
    private static JumpReset instance;

    private final Setting.Bool millis = add(new Setting.Bool("millis", "Milliseconds mode", false));
    private final Setting.Slider holdSeconds = add(new Setting.Slider("hold", "Show result for", 0.5, 5.0, 0.5, 2.0, " s"));
    private final Setting.Tint perfectColor = add(new Setting.Tint("perfect_color", "Perfect color", 4));
    private final Setting.Tint offColor = add(new Setting.Tint("off_color", "1 tick off color", 3));
    private final Setting.Tint missColor = add(new Setting.Tint("miss_color", "Miss color", 2));

    /**
     * Counts client ticks through always(). Every tick field in this class uses this counter's
     * units.
     */
    private long tickNo;
    /**
     * Long.MIN_VALUE means no event yet for every tick field. Each check tests for it before
     * subtracting.
     */
    private long kbTick = Long.MIN_VALUE;
    /** The tick in which another player's hit was registered; knockback only counts near it. */
    private long playerHitTick = Long.MIN_VALUE;
    /** The knockback event can arrive before the hit mark; it waits here until then. */
    private long pendingKbTick = Long.MIN_VALUE;
    private long pendingKbNanos;
    private long kbNanos;
    private long lastJumpTick = Long.MIN_VALUE;
    private long lastJumpKeyNanos;
    private long lastJumpNanos;
    private boolean waiting;

    private String result = "";
    private String detail = "";
    private int resultColor;
    private long resultAt;

    public JumpReset() {
        super("jump_reset", "Jump Reset", "Shows if your jump after a hit by another player was perfect, a tick early or a tick late.", Category.PVP, "JR", true, 0.5f, 0.58f);
        // The static hooks reach the module through this field, and the last constructed instance
        // is the one used.
        instance = this;
        restoreEnabled(true);
    }

    @Override
    public void always(Minecraft mc) {
        tickNo++;
        // waiting is only set by startKnockback, which also sets kbTick, so this subtraction never
        // meets the sentinel.
        if (waiting && tickNo - kbTick > 6) {
            // More than 6 ticks without a jump: this hit counts as a miss.
            waiting = false;
            show("Miss", "no jump", missColor.argb(), Long.MIN_VALUE);
        }
    }

    public static void onKnockback() {
        JumpReset m = instance;
        if (m == null || !m.isEnabled()) return;
        long now = System.nanoTime();
        // Knockback counts only within one tick of a registered player hit. Otherwise it is parked
        // until onPlayerHit, so knockback alone never starts a judgement.
        if (m.playerHitTick != Long.MIN_VALUE && m.tickNo - m.playerHitTick <= 1) {
            m.startKnockback(m.tickNo, now);
        } else {
            m.pendingKbTick = m.tickNo;
            m.pendingKbNanos = now;
        }
    }

    public static void onPlayerHit() {
        JumpReset m = instance;
        if (m == null || !m.isEnabled()) return;
        m.playerHitTick = m.tickNo;
        // The knockback is sometimes processed before the hit mark.
        if (m.pendingKbTick != Long.MIN_VALUE && m.tickNo - m.pendingKbTick <= 1) {
            long tick = m.pendingKbTick;
            m.pendingKbTick = Long.MIN_VALUE;
            m.startKnockback(tick, m.pendingKbNanos);
        }
    }

    private void startKnockback(long tick, long nanos) {
        pendingKbTick = Long.MIN_VALUE;
        kbTick = tick;
        kbNanos = nanos;
        // A jump up to two ticks before the hit is judged right away.
        if (lastJumpTick != Long.MIN_VALUE && lastJumpTick <= kbTick && kbTick - lastJumpTick <= 2) {
            waiting = false;
            // ticks is 0, -1 or -2 here. A jump two ticks before the knockback shows as a miss.
            judge(lastJumpTick - kbTick);
        } else if (lastJumpTick != Long.MIN_VALUE && lastJumpTick > kbTick) {
            // The jump came after the tick of a delayed knockback.
            waiting = false;
            // The offset is positive, so a jump one tick after kbTick reads "1 tick late".
            judge(lastJumpTick - kbTick);
        } else {
            waiting = true;
        }
    }

    /** Fires from the jump handler. */
    public static void onJump() {
        JumpReset m = instance;
        if (m == null || !m.isEnabled()) return;
        // Recorded even with nothing pending, so a jump just before a knockback can still be
        // judged when the knockback arrives.
        m.lastJumpTick = m.tickNo;
        m.lastJumpNanos = System.nanoTime();
        if (m.waiting) {
            m.waiting = false;
            m.judge(m.tickNo - m.kbTick);
        }
    }

    /** Records when the key bound to jump is pressed. */
    public static void onKey(InputConstants.Key key) {
        JumpReset m = instance;
        if (m == null || !m.isEnabled()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.options != null && key.equals(KeyMappingHelper.getBoundKeyOf(mc.options.keyJump))) {
            m.lastJumpKeyNanos = System.nanoTime();
        }
    }

    private void judge(long ticks) {
        long jumpAt = lastJumpNanos;
        // A key press close to the knockback is preferred over the time of the jump itself.
        if (lastJumpKeyNanos != 0 && Math.abs(lastJumpKeyNanos - kbNanos) < 300_000_000L
                && lastJumpKeyNanos <= lastJumpNanos) {
            jumpAt = lastJumpKeyNanos;
        }
        // jumpAt 0 means no jump time was recorded, and MIN_VALUE then hides the milliseconds. For
        // example, a key press 42.6 ms after the knockback gives +43.
        long msOffset = jumpAt == 0 ? Long.MIN_VALUE : Math.round((jumpAt - kbNanos) / 1_000_000.0);
        if (ticks == 0) show("Perfect", "same tick", perfectColor.argb(), msOffset);
        else if (ticks == -1) show("1 tick early", "", offColor.argb(), msOffset);
        else if (ticks == 1) show("1 tick late", "", offColor.argb(), msOffset);
        else show("Miss", ticks < 0 ? (-ticks) + " ticks early" : ticks + " ticks late", missColor.argb(), msOffset);
    }

    private void show(String text, String sub, int argb, long msOffset) {
        result = text;
        resultColor = argb;
        // Offsets of 2000 ms or more are never shown.
        detail = millis.value && msOffset != Long.MIN_VALUE && Math.abs(msOffset) < 2000
                ? String.format(Locale.ROOT, "%+d ms", msOffset) : "";
        resultAt = System.currentTimeMillis();
        if (Boolean.getBoolean("welmebex.qol.debug")) {
            System.out.println("[WelmeBex Utilities] Jump Reset: " + text + (detail.isEmpty() ? "" : " " + detail));
        }
    }

    private boolean visible(boolean preview) {
        // With the default of 2.0 s, a result stays visible for 2000 ms after show().
        return preview || (!result.isEmpty() && System.currentTimeMillis() - resultAt < holdSeconds.value * 1000.0);
    }

    private String line(boolean preview) {
        // The preview shows sample text while no live result is on screen.
        if (preview && !visible(false)) return millis.value ? "Perfect  +4 ms" : "Perfect";
        return detail.isEmpty() ? result : result + "  " + detail;
    }

    @Override
    public int width(Draw d, boolean preview) { return visible(preview) ? d.width(line(preview)) + 12 : 0; }

    @Override
    public int height(Draw d, boolean preview) { return visible(preview) ? 17 : 0; }

    @Override
    public void draw(Draw d, boolean preview) {
        if (!visible(preview)) return;
        String text = line(preview);
        // The 12 adds 6 px of padding on each side, matching the text x of 6.
        int w = d.width(text) + 12;
        if (background.value) plate(d, 0, 0, w, 17, 4);
        // The result goes in its own color and the rest in light gray.
        int color = preview && !visible(false) ? perfectColor.argb() : resultColor;
        // cut is the length of the colored head: the live result, or "Perfect" for the sample
        // text.
        int cut = !result.isEmpty() && (!preview || visible(false)) ? result.length() : "Perfect".length();
        String head = text.substring(0, Math.min(cut, text.length()));
        d.textShadow(head, 6, 5, color);
        if (text.length() > head.length()) {
            d.textShadow(text.substring(head.length()), 6 + d.width(head), 5, 0xFFF2F3F5);
        }
    }
}
