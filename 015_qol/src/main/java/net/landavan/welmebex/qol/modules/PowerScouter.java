/*
 * Draws a scouter box at the screen edge that locks onto a living entity the player looks at and
 * counts up that entity's power level before settling on the final figure. always() turns the key
 * into the on flag. tick() scans for a target every other game tick and drops it 700 ms after the
 * scans stop finding it. It refreshes the target's info every ten ticks and the radar list every
 * five. frameInner() eases the fade amount and steps the readout into number, done, over and
 * numColor; draw() and drawOverlay() render from the values it last wrote. stepReadout() starts
 * the over-9000 explosion, and drawBox() ends it after 2600 ms by restarting the boot animation.
 */
package net.landavan.welmebex.qol.modules;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Perf;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.modules.scouter.DigitAtlas;
import net.landavan.welmebex.qol.modules.scouter.LensSheet;
import net.landavan.welmebex.qol.modules.scouter.ScouterTextures;
import net.landavan.welmebex.qol.ui.Draw;
import net.landavan.welmebex.qol.ui.Theme;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A scouter over the eye that shows the power level of the entity being looked at,
 * with a radar, an on-target marker and an Over 9000 effect.
 */
public final class PowerScouter extends HudModule {

    /** Glass tints, one row per color option; the first entry is the glass color. */
    private static final int[][] TINTS = {
        {0xFF4BFF6E, 0x22FF55}, {0xFFFF5A5A, 0xFF3344},
        {0xFF5AD2FF, 0x33AAFF}, {0xFFD07CFF, 0xAA44FF},
        {0xFFFFE15A, 0xFFCC22}
    };

    /**
     * Opaque white, used as the tint for the full sheet and the crack sheet and as the colour of
     * the explosion's white flash.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Index 0 toggles on each click, 1 follows the held key, and any other index (the default
     * branch in always()) keeps the scouter on.
     */
    private final Setting.Mode activation = add(new Setting.Mode("activation", "Key mode", 0,
        "Toggle", "Hold", "Always on"));
    /**
     * Index 1 mirrors the box, lens, LED and radar to the left; any other index is the right side.
     */
    private final Setting.Mode ear = add(new Setting.Mode("side", "Ear on", 0,
        "Right", "Left"));

    private final Setting.Mode color = add(new Setting.Mode("color", "Glass color", 0,
        "Green", "Red", "Blue", "Purple", "Yellow"));
    /**
     * Its value is cast to int and passed to the sheet builder; migrate() removes it from config
     * files older than version 2.
     */
    private final Setting.Slider opacity = add(new Setting.Slider("opacity", "Glass opacity",
        0, 70, 5, 10, " %"));
    private final Setting.Bool frame = add(new Setting.Bool("frame", "Housing and ear arm", true));

    /**
     * Index 1 (fast) skips the count-up noise, scan line, radar sweep, ring spin, number shake and
     * boot reveal, and keeps the LED lit.
     */
    private final Setting.Mode animations = add(new Setting.Mode("animations", "Animations", 0,
        "Full", "Fast"));

    private final Setting.Bool hideInFight = add(new Setting.Bool("hide_in_fight",
        "Hide while fighting", true));
    /**
     * Seconds; wanted() converts it to milliseconds, so 3.0 becomes 3000.
     */
    private final Setting.Slider fightTimeout = add(new Setting.Slider("fight_timeout",
        "Back after fight", 1.0, 10.0, 0.5, 3.0, " s"));

    /**
     * Used both as the scan radius and as the radar scale: at 64 blocks, an entity 32 blocks away
     * plots 6.75 units from the radar centre.
     */
    private final Setting.Slider range = add(new Setting.Slider("range", "Scan range",
        8, 128, 4, 64, " blocks"));
    private final Setting.Bool mobs = add(new Setting.Bool("mobs", "Scan mobs too", true));

    /** How long the count-up takes once the sight has settled on its target. */
    private final Setting.Slider countTime = add(new Setting.Slider("count_time",
        "Count-up time", 0.5, 4.0, 0.25, 1.5, " s"));
    private final Setting.Bool reticle = add(new Setting.Bool("reticle", "Marker on target", true));
    private final Setting.Bool numberAtTarget = add(new Setting.Bool("number_at_target",
        "Power level at target", true));
    private final Setting.Bool radar = add(new Setting.Bool("radar", "Radar of nearby powers", true));
    private final Setting.Bool details = add(new Setting.Bool("details", "Name, distance and tier", true));
    /**
     * Index 0 ignores readings over 9000, 1 flashes and beeps, and 2 also plays the explosion.
     */
    private final Setting.Mode over9000 = add(new Setting.Mode("over_9000", "Over 9000", 2,
        "Nothing", "Warning", "Explode"));

    private final Setting.Bool boot = add(new Setting.Bool("boot", "Boot animation", true));

    private final Setting.Bool sounds = add(new Setting.Bool("sounds", "Sounds", true));
    /**
     * A percentage applied to each cue's gain, so a gain of 0.5 at volume 40 plays at 0.2.
     */
    private final Setting.Slider volume = add(new Setting.Slider("volume", "Volume", 0, 100, 5, 40, " %"));

    // On/off state, fade-in amount and boot timing.
    private boolean on = true;
    /**
     * Eased toward 1 or 0 in frameInner(); below 0.001, width() and height() return zero so the
     * box takes no space.
     */
    private float shown;
    /**
     * Wall-clock start of the boot reveal, reset on enable, when the key turns the scouter on, and
     * after an explosion.
     */
    private long bootedAt;
    /**
     * Time of the previous frameInner() call, used to derive the frame's dt.
     */
    private long lastNanos = System.nanoTime();

    // Targeting and readout text.
    private LivingEntity target;
    /**
     * Identifies the entity the lock and count-up belong to; seeing the same UUID again keeps
     * lockedAt and the count-up.
     */
    private UUID targetId;
    /**
     * Start of the 300 ms lock phase; the count-up follows it.
     */
    private long lockedAt;
    /**
     * Zero while the latest scan found the target; otherwise the time of the first scan that
     * missed it.
     */
    private long lostAt;
    private Targeting.Info info;
    /**
     * Refreshed every five game ticks, and only while the radar is on; it starts empty.
     */
    private List<LivingEntity> nearby = List.of();
    /**
     * Ticks since info was last fetched; the fetch repeats when it reaches 10.
     */
    private int infoTicks;
    /**
     * Filled by buildText(); preview overwrites them with sample text until the next buildText().
     */
    private String nameText = "", lineText = "", footText = "";
    /** Cached fit() result for nameText. */
    private String nameFit = "", nameFitFor = "";

    // Rendering: digit atlases and baked final numbers.
    private DigitAtlas lensAtlas;
    /**
     * The scale this atlas was built for, compared exactly, so any change in texelsPerUnit()
     * rebuilds the atlas.
     */
    private double lensAtlasS;
    private DigitAtlas worldAtlas;

    private double worldAtlasS;
    /**
     * Baked texture of the final lens number, paired with the string it was baked from.
     */
    private ScouterTextures.Baked lensBaked;
    private String lensBakedText = "";
    private ScouterTextures.Baked worldBaked;
    private String worldBakedText = "";
    /**
     * Text shown this frame: empty during the lock phase, the noisy value during the count-up, and
     * powerText once done.
     */
    private String number = "";
    private int numColor;
    /**
     * done marks the end of the count-up; over means power is above 9000 with the option not set
     * to Nothing; finalBeep makes the final cue fire only once per lock.
     */
    private boolean done, over, finalBeep;
    /**
     * Throttles for the count-up beep (75 ms) and the digit re-roll (45 ms).
     */
    private long lastBeep, lastNoise;
    private String noise = "0";

    // Over 9000 explosion state.
    private long explodedAt;
    /**
     * explodedAt returns to zero after the effect, while lastExplosion keeps the time for the 15 s
     * repeat check.
     */
    private UUID explodedFor;
    private long lastExplosion;
    /**
     * Built lazily in drawExplosion() and nulled whenever cracks are released, so each explosion
     * gets a sheet seeded for its own target.
     */
    private ScouterTextures.Sheet crackSheet;
    private final Random random = new Random();
    private boolean previewing;
    /** One bit per cell of the 28x28 radar grid, so only the first blip in a cell is drawn. */
    private final long[] radarSeen = new long[784 / 64 + 1];
    /**
     * Cached half-widths for centring text, -1 until measured: 0.35 is half of the 0.7 text scale
     * and 0.5 half of scale 1.
     */
    private float scanningW = -1, bootW = -1, errorW = -1;

    public PowerScouter() {
        super("power_scouter", "Power Scouter",
            "A scouter over your eye that reads the power level of whoever you look at. "
                + "Place it in the HUD editor.",
            Category.PVP, "PL", false, 0.99f, 0.02f);
        holdKey = true;
        settings.remove(background);   // the housing is the frame
        settings.remove(plateStyle);   // it draws the housing, not a row of text
        settings.remove(accent);       // the glass color picks those itself
    }

    /** Drops the opacity stored by older config versions. */
    @Override
    public void migrate(int fileVersion, JsonObject stored) {
        // Removes the old opacity key before loading, so a value saved in the older format is not
        // read into the slider.
        if (fileVersion < 2) stored.remove("opacity");
    }

    private boolean fast() { return animations.index == 1; }

    /**
     * The first entry of the chosen row, a full ARGB colour with alpha.
     */
    private int glass() { return TINTS[color.index][0]; }

    /** Every cue goes through here, so the Sounds toggle and Volume slider apply to all of them. */
    private void sound(SoundEvent id, float pitch, float gain) {
        // Returns early when muted or at zero volume; otherwise the gain is scaled by volume/100
        // and played as a UI sound.
        if (!sounds.value || volume.value <= 0) return;
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
            id, pitch, (float) (gain * volume.value / 100)));
    }

    /**
     * Resetting shown to 0 makes the box slide and fade in again, and bootedAt restarts the boot
     * reveal.
     */
    @Override
    protected void onEnable() { on = true; bootedAt = System.currentTimeMillis(); shown = 0; }

    @Override
    protected void onDisable() {
        // Clearing target and info keeps frame and overlay from drawing a readout until the next
        // scan. Atlases and baked numbers held here are checked with alive() before reuse after
        // ScouterTextures.clear().
        shown = 0; target = null; info = null;
        ScouterTextures.clear();
    }

    /** Handles the key according to the activation mode. */
    @Override
    public void always(Minecraft mc) {
        // With no key bound, on keeps its last value.
        if (key == null) return;
        boolean wasOn = on;
        switch (activation.index) {
            // A click flips the state only while the module is enabled and no screen is open; each
            // queued click flips it, so two clicks in one tick cancel out.
            case 0 -> {                  // Toggle
                while (key.consumeClick()) if (isEnabled() && mc.gui.screen() == null) on = !on;
            }
            case 1 -> {                  // Hold
                // Queued clicks are drained so they do not flip the state later if the mode is
                // switched to Toggle.
                while (key.consumeClick()) { }
                on = key.isDown();
            }
            default -> { while (key.consumeClick()) { } on = true; } // Always on
        }
        // Only real transitions play a cue: turning on also restarts the boot reveal. In Hold mode
        // this happens on every press and release.
        if (on && !wasOn && isEnabled()) {
            bootedAt = System.currentTimeMillis();
            sound(SoundEvents.BEACON_POWER_SELECT, 1.8f, 0.6f);
        } else if (!on && wasOn && isEnabled()) {
            sound(SoundEvents.BEACON_DEACTIVATE, 1.8f, 0.5f);
        }
    }

    /** On, and not hidden by a recent fight. */
    private boolean wanted() {
        // Hidden while the key state is off or, with the option set, while Combat reports a fight
        // within the timeout.
        return on && !(hideInFight.value && Combat.fighting(Math.round(fightTimeout.value * 1000)));
    }

    @Override
    public void tick(Minecraft mc) {
        // While hidden or without a world nothing is scanned, and the current target and info are
        // left as they were.
        if (!wanted() || mc.level == null) return;
        long now = System.currentTimeMillis();

        // The target scan runs every other tick.
        if (mc.level.getGameTime() % 2 == 0) {
            LivingEntity seen = Targeting.scan(mc, range.value, mobs.value);
            if (seen != null) {
                // A different UUID restarts the lock time, the final beep and the info, so the
                // count-up begins again for the new entity.
                if (!seen.getUUID().equals(targetId)) {   // new target: restart lock and count-up
                    targetId = seen.getUUID();
                    lockedAt = now;
                    finalBeep = false;
                    info = null;
                }
                target = seen;
                lostAt = 0;
            } else if (target != null && lostAt == 0) {
                lostAt = now;
            }
        }

        // A missed scan keeps the lock; it is dropped after 700 ms without the target,
        // or once the target dies or is no longer visible.
        if (target != null && (lostAt != 0 && now - lostAt > 700
            || !target.isAlive() || !Targeting.visible(mc, target))) {
            target = null; targetId = null; info = null;
        }
        // Fetches info at once when it is null (a new target) and otherwise every tenth tick,
        // because the pre-increment reaches 10 after ten calls.
        if (target != null && (info == null || ++infoTicks >= 10)) {
            infoTicks = 0;
            info = Targeting.info(target);
            buildText(info);
        }

        // The nearby list is only refreshed while the radar is on.
        if (radar.value && mc.level.getGameTime() % 5 == 0) {
            nearby = Targeting.around(mc, range.value, mobs.value);
        }
    }

    private void buildText(Targeting.Info i) {
        nameText = i.name().toUpperCase(Locale.ROOT);
        // Ranked targets get a tier and an optional kit after the distance, for example "DIST 4.2
        // HT2 SWORD".
        String line = String.format(Locale.ROOT, "DIST %.1f", i.distance());
        if (i.ranked()) line += "  " + Tiers.format(i.bestTier())
            + (i.kit().isEmpty() ? "" : " " + i.kit().toUpperCase(Locale.ROOT));
        lineText = line;
        // Locale.ROOT groups with commas, so a power of 9180 becomes "9,180"; this is the string
        // the count-up settles on.
        powerText = String.format(Locale.ROOT, "%,d", i.power());
        // Unranked targets get an estimate note instead of a tier.
        footText = i.ranked() ? "" : i.player() ? "NO DATA - EST." : "MOB - EST.";
    }

    private String powerText = "";

    @Override
    public void frame(Draw d, int sw, int sh, boolean preview) {
        // Timing is taken only when Perf.ON is set, so normal frames skip the clock reads.
        long t0 = Perf.ON ? System.nanoTime() : 0;
        frameInner(preview);
        if (Perf.ON) Perf.record("  scouter.frame", System.nanoTime() - t0);
    }

    private void frameInner(boolean preview) {
        previewing = preview;
        long nanos = System.nanoTime();
        // dt is capped at 0.1 s so a stall does not jump the fade.
        float dt = Math.min(0.1f, (nanos - lastNanos) / 1_000_000_000f);
        lastNanos = nanos;
        boolean want = preview || wanted();
        // Exponential easing: at 60 fps dt is about 0.0167, so each frame closes about 15% of the
        // remaining gap, and the cap limits a step to 90%.
        shown += ((want ? 1f : 0f) - shown) * Math.min(1f, dt * 9f);
        // Snaps to exactly zero so width() and height() soon report zero once the box has faded
        // out.
        if (!want && shown < 0.01f) shown = 0;

        ScouterTextures.frame();
        // The readout is cleared every frame, so it stays empty whenever the returns below skip
        // stepReadout().
        number = ""; done = false; over = false;
        // Preview shows a fixed finished reading and overwrites the text fields without touching
        // the target state.
        if (preview) { number = "9,180"; done = true; numColor = glass(); nameText = "OPPONENT";
            lineText = "DIST 4.2  HT2 SWORD"; footText = ""; return; }
        if (target == null || info == null || !want) return;

        stepReadout(System.currentTimeMillis());
    }

    private void stepReadout(long now) {
        long since = now - lockedAt;
        long countMs = Math.round(countTime.value * 1000);
        // Matches the 300 ms over which drawReticle() closes its ticks, so the number appears as
        // the marker settles.
        long lockMs = 300;
        long power = info.power();
        over = power > 9000 && over9000.index > 0;
        boolean fast = fast();

        if (since < lockMs) {
            number = "";                       // scan-in: marker slides, no number yet
        } else if (!fast && since < lockMs + countMs) {
            float t = (float) (since - lockMs) / countMs;
            // The curve t^2.4 stays low and then rises sharply: for a power of 9180 at t = 0.5 it
            // gives about 1,740.
            long value = Math.round(power * Math.pow(t, 2.4));   // climbs, then runs away
            // Keeps all but the last two digits and randomises those, so 1740 shows as 17 followed
            // by two random digits. Between re-rolls the same noise string stays on screen.
            if (now - lastNoise > 45) {        // re-roll the last two digits
                lastNoise = now;
                String digits = String.valueOf(Math.max(1, value));
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < digits.length(); i++)
                    sb.append(i < digits.length() - 2 ? digits.charAt(i) : (char) ('0' + random.nextInt(10)));
                noise = sb.toString();
                // The beep is checked only on a re-roll and rate-limited to 75 ms; its pitch rises
                // from 1.5 to 2.1 over the count.
                if (now - lastBeep > 75) {
                    lastBeep = now;
                    sound(SoundEvents.NOTE_BLOCK_BIT.value(), 1.5f + t * 0.6f, 0.5f);
                }
            }
            number = noise;
        } else {
            done = true;
            number = powerText;
            // finalBeep is reset only when tick() sees a new UUID, so the final cue and the
            // explosion fire once per lock.
            if (!finalBeep) {
                finalBeep = true;
                sound(SoundEvents.NOTE_BLOCK_BIT.value(), 2f, 0.7f);
                // Explode once per target, or again for the same target after 15 s.
                if (over && over9000.index == 2
                    && (!targetId.equals(explodedFor) || now - lastExplosion > 15_000)) {
                    explodedFor = targetId;
                    explodedAt = lastExplosion = now;
                    // Releasing the cracks and nulling crackSheet make drawExplosion() build a
                    // fresh crack sheet seeded for this target.
                    ScouterTextures.releaseCracks();
                    crackSheet = null;
                    sound(SoundEvents.GLASS_BREAK, 0.9f, 1f);
                    sound(SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.35f);
                } else if (over) {
                    sound(SoundEvents.NOTE_BLOCK_BIT.value(), 0.6f, 0.9f);
                }
            }
        }

        // A finished over-9000 reading alternates red and glass colour every 140 ms.
        numColor = over && done && (now / 140) % 2 == 0 ? 0xFFFF4040 : glass();
    }

    @Override
    public int width(Draw d, boolean preview) {
        // Reports zero once the box has fully faded, so the layout reserves no space; the box
        // width depends on the frame setting.
        return preview || shown > 0.001f ? LensSheet.boxW(frame.value) : 0;
    }

    @Override
    public int height(Draw d, boolean preview) {
        return preview || shown > 0.001f ? LensSheet.boxH() : 0;
    }

    /** Lens texels per GUI unit, rounded to quarter steps and clamped to 1..5. */
    private double texelsPerUnit() {
        // For example, a GUI scale of 2 and scale 1.1 give 8.8, which rounds to 9 quarter steps,
        // or 2.25.
        double gui = Minecraft.getInstance().getWindow().getGuiScale();
        return Math.min(5, Math.max(1, Math.round(gui * scale.value * 4) / 4.0));
    }

    /** Slides the scouter in from its ear side while fading it in. */
    @Override
    public void draw(Draw d, boolean preview) {
        float slide = preview ? 1f : Theme.ease(shown);
        boolean left = ear.index == 1;
        int bw = LensSheet.boxW(frame.value);
        // When hidden, the box sits its width plus 12 units off toward the ear side; slide 1
        // brings the offset to zero.
        int dx = Math.round((1f - slide) * (bw + 12) * (left ? -1 : 1));
        float old = d.alpha;
        // Alpha reaches full once shown passes about 0.67, ahead of the slide.
        if (!preview) d.alpha *= Math.min(1f, shown * 1.5f);
        if (dx != 0) d.push(dx, 0, 1f);
        // The finally block pops the transform and restores alpha even if drawBox() throws, so
        // later HUD elements are unaffected.
        try {
            drawBox(d, preview, left, bw);
        } finally {
            if (dx != 0) d.pop();
            d.alpha = old;
        }
    }

    private DigitAtlas lensAtlas(double s) {
        // Rebuilt when missing, released by ScouterTextures (alive() false) or built for a
        // different scale.
        if (lensAtlas == null || !lensAtlas.alive() || lensAtlasS != s) {
            lensAtlas = ScouterTextures.digits(12, s);
            lensAtlasS = s;
        }
        return lensAtlas;
    }

    private DigitAtlas worldAtlas(double gui) {
        if (worldAtlas == null || !worldAtlas.alive() || worldAtlasS != gui) {
            worldAtlas = ScouterTextures.digits(9, gui);
            worldAtlasS = gui;
        }
        return worldAtlas;
    }

    /** Horizontal span of the lens at box row y, mirrored for the left ear; null outside the lens. */
    private static double[] range(double y, boolean left, int bw) {
        // The lens begins 3 units into the box. Mirroring maps x to bw - x and swaps the ends so
        // start stays below end: with bw 200, a right span of 10..140 becomes 60..190.
        double[] e = LensSheet.extents(y - 3, 75, 45, 75);
        if (e == null) return null;
        double x1 = 3 + e[0];
        double x2 = 3 + e[1];
        return left ? new double[] { bw - x2, bw - x1 } : new double[] { x1, x2 };
    }

    private void drawBox(Draw d, boolean preview, boolean left, int bw) {
        int bh = LensSheet.boxH();
        int g = glass();
        boolean fast = fast();
        long now = System.currentTimeMillis();
        double s = texelsPerUnit();
        // The glass colour goes in without its alpha byte, and the opacity setting goes in as a
        // separate int.
        ScouterTextures.Sheet sheet = ScouterTextures.sheet(
            s, g & 0xFFFFFF, (int) opacity.value, frame.value, radar.value, left);

        // Boot reveal progress and explosion state.
        float bootT = boot.value && !fast && !preview
            ? Math.min(1f, (now - bootedAt) / 650f) : 1f;
        // 2600 ms is the same explosion length used by drawExplosion() and overlayInner().
        boolean exploding = !preview && explodedAt != 0 && now - explodedAt < 2600;
        // Once the explosion has run out, its state is cleared and bootT is set to 0, so this same
        // frame already shows the boot screen.
        if (!preview && explodedAt != 0 && !exploding) {
            explodedAt = 0;
            bootedAt = now;            // reboot after the explosion
            bootT = 0f;
            ScouterTextures.releaseCracks();
            crackSheet = null;
        }

        long t1 = Perf.ON ? System.nanoTime() : 0;
        if (bootT >= 1f) {
            d.texture(sheet.id(), 0, 0, bw, bh, 0, 0,
                sheet.texW(), sheet.texH(), sheet.texW(), sheet.texH(), WHITE);
        } else {
            // The slit opens from its own vertical centre, so it grows both ways evenly.
            int visible = Math.max(2, Math.round(bh * bootT));
            int rows = Math.max(1, Math.round(sheet.texH() * ((float) visible / bh)));
            d.texture(sheet.id(), 0, (bh - visible) / 2, bw, visible,
                0, (sheet.texH() - rows) / 2, sheet.texW(), rows,
                sheet.texW(), sheet.texH(), WHITE);
        }

        // The lens is 150 units wide and starts 3 units in from the edge away from the ear,
        // mirrored on the left.
        double lensX = left ? bw - 3 - 150 : 3;

        // The boot screen returns early, so no scan line, LED, radar or readout appears until
        // bootT reaches 1.
        if (bootT < 1f) {
            // Boot screen: a dimmed 8888 and a blinking BOOT.
            DigitAtlas atlas = lensAtlas(s);
            double dw = atlas.width("8888");
            atlas.draw(d, "8888", lensX + 75.0 - dw / 2,
                33.0, Theme.alpha(g, 0.25f + 0.5f * bootT));
            // Measured once and cached, since the text never changes.
            if (bootW < 0) bootW = d.width("BOOT") * 0.35f;
            d.textScaled("BOOT", (float) (lensX + 75.0 - bootW),
                53.0f, Theme.alpha(g, now / 120 % 2 == 0 ? 1f : 0.3f), 0.7f);
            return;
        }

        // The explosion replaces everything that follows, including the readout.
        if (exploding) { drawExplosion(d, sheet, bw, bh, lensX, now, left); return; }

        if (Perf.ON) Perf.record("  scouter.sheet", System.nanoTime() - t1);
        long t2 = Perf.ON ? System.nanoTime() : 0;

        // Scan line sweeping down the lens.
        if (!fast) {
            // now / 9 modulo 120 makes one pass every 1080 ms, from y = -12 to 107; only rows
            // between 3 and 92 that lie inside the lens are drawn.
            double sweepY = 3 + (now / 9) % 120 - 15;
            double[] r = range(sweepY, left, bw);
            if (r != null && sweepY > 3.0 && sweepY < 92.0) {
                // Inset by one unit on each side so the line stays inside the lens edge.
                d.fill((int) Math.round(r[0]) + 1, (int) Math.round(sweepY),
                    (int) Math.round(r[1] - r[0]) - 2, 2, Theme.alpha(g, 0.25f));
            }
        }

        // A readout needs both a target and its info; preview never counts as locked.
        boolean locked = !preview && target != null && info != null;

        // Status LED: blinks while scanning, lit once locked.
        if (frame.value) {
            double b = 45;
            double hx = 161.0;
            int ledX = (int) Math.round(left ? bw - hx - 4 : hx);
            // With b = 45 this gives y = 3 + 45 - 27.9 + 7, which rounds to 27; the left-ear x
            // subtracts the LED's width of 4 as well.
            int ledY = (int) Math.round(3.0 + b - b * 0.62 + 7);
            // Red when locked, glass colour on the blink-on phase and in fast mode, and dark on
            // the blink-off phase.
            boolean lit = locked || fast || (now / 400) % 2 == 0;
            d.fill(ledX, ledY, 4, 4, lit ? (locked ? 0xFFFF3B3B : g) : 0xFF40252A);
        }
        if (Perf.ON) Perf.record("  scouter.moving", System.nanoTime() - t2);
        long t3 = Perf.ON ? System.nanoTime() : 0;

        if (radar.value) drawRadar(d, left, bw, g, now, fast, preview);
        if (Perf.ON) Perf.record("  scouter.radar", System.nanoTime() - t3);
        long t4 = Perf.ON ? System.nanoTime() : 0;

        float textX = (float) (lensX + (left ? 8 : 12));

        // With no lock, a pulsing SCANNING label (alpha 0.4 to 0.8) replaces the readout and the
        // method ends here.
        if (!locked && !preview) {
            if (scanningW < 0) scanningW = d.width("SCANNING") * 0.35f;
            d.textScaled("SCANNING", (float) (lensX + 75.0 - scanningW),
                44.0f,
                Theme.alpha(g, fast ? 0.6f : 0.4f + 0.4f * (float) Math.abs(Math.sin(now / 300.0))), 0.7f);
            if (Perf.ON) Perf.record("  scouter.readout", System.nanoTime() - t4);
            return;
        }

        if (details.value) {
            // fit() runs only when the name changes; 160.7143f rounds to a width of 161.
            if (!nameText.equals(nameFitFor)) {
                nameFitFor = nameText;
                nameFit = d.fit(nameText, Math.round(160.7143f), 1f);
            }
            d.textScaled(nameFit, textX, 15.6f, g, 0.7f);
            d.textScaled(lineText, textX, 23.6f, Theme.alpha(g, 0.7f), 0.55f);
        }

        // The number shakes while an over-9000 reading is shown.
        float digitsY = 28.2f;
        // Steps through -1, 0 and 1 every 35 ms while a finished over-9000 number is shown.
        int shake = over && done && !fast ? (int) (now / 35 % 3) - 1 : 0;
        // An empty number means the lock phase, shown as a blinking LOCK.
        if (number.isEmpty()) {
            d.textScaled("LOCK", textX, digitsY + 2f,
                Theme.alpha(g, now / 90 % 2 == 0 ? 1f : 0.3f), 0.9f);
        } else {
            DigitAtlas atlas = lensAtlas(s);
            if (done) {
                // The final value is baked once per string; the counting value is drawn from the atlas.
                if (lensBaked == null || !lensBaked.alive() || !number.equals(lensBakedText)) {
                    lensBaked = ScouterTextures.baked(atlas, number, false);
                    lensBakedText = number;
                }
                // Preview draws in plain glass colour, because numColor is set only by
                // stepReadout().
                if (lensBaked != null) lensBaked.draw(d, textX + shake, digitsY, preview ? g : numColor);
            } else {
                atlas.draw(d, number, textX + shake, digitsY, numColor);
            }
        }

        // The OVER 9000 banner blinks every 220 ms and takes the place of the foot note on real
        // readings.
        if (done && over && !preview) {
            if ((now / 220) % 2 == 0) {
                d.fill((int) textX - 2, (int) digitsY + 16, 74, 10, 0xD0FF2020);
                d.textScaled("!! OVER 9000 !!", textX + 1, digitsY + 18, WHITE, 0.7f);
            }
        } else if (done && details.value && !footText.isEmpty()) {
            d.textScaled(footText, textX, digitsY + 17, Theme.alpha(g, 0.6f), 0.55f);
        }

        if (Perf.ON) Perf.record("  scouter.readout", System.nanoTime() - t4);
    }

    private void drawRadar(Draw d, boolean left, int bw, int g, long now, boolean fast, boolean preview) {
        Minecraft mc = Minecraft.getInstance();
        double cxr = 44.25;                             // radar centre within the box
        double cx = left ? bw - cxr : cxr;
        double cy = 72.75;
        double r = 13.5;

        if (!fast) {
            // Rotating sweep line.
            d.pushRotate((float) cx, (float) cy,
                (float) ((now % 2000) / 2000.0 * Math.PI * 2));
            d.fill(2, 0, (int) r - 2, 1, Theme.alpha(g, 0.5f));
            d.pop();
        }
        // Preview and a missing player stop after the sweep, so blips need real positions.
        if (preview || mc.player == null) return;

        // Offsets are rotated by the player's yaw so the radar turns with the view.
        float yaw = (float) Math.toRadians(mc.player.getYRot());
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // Converts blocks to radar units: the full scan range maps onto the radius of 13.5.
        double k = r / range.value;
        int drawn = 0;
        Arrays.fill(radarSeen, 0);
        // At most 12 blips are drawn, in list order; skipped entities do not count.
        for (LivingEntity e : nearby) {
            if (drawn >= 12) break;
            if (!e.isAlive()) continue;
            double dx = e.getX() - mc.player.getX(), dz = e.getZ() - mc.player.getZ();
            double fx = dx * cos + dz * sin, fz = -dx * sin + dz * cos;
            // fz is the distance ahead of the player and -fx the distance to its right, so
            // entities ahead plot upward and entities to the right plot to the right.
            double px = cx + -fx * k, py = cy - fz * k;
            // Blips outside the radar circle are skipped.
            if ((px - cx) * (px - cx) + (py - cy) * (py - cy) > r * r) continue;
            boolean isTarget = e == target;
            // Only the first non-target blip in each grid cell is drawn.
            int cell = ((int) Math.round(py - cy) + 14) * 28 + (int) Math.round(px - cx) + 14;
            if (!isTarget && cell >= 0 && cell < 28 * 28) {
                long bit = 1L << cell;
                if ((radarSeen[cell >> 6] & bit) != 0) continue;
                radarSeen[cell >> 6] |= bit;
            }
            // The target blinks white and glass every 200 ms, players are in full glass colour,
            // and other entities are dimmed.
            int c = isTarget ? (now / 200 % 2 == 0 ? WHITE : g)
                : (e instanceof Player ? g : Theme.alpha(g, 0.55f));
            // Sizes are 3, 2 and 1; subtracting size / 2 centres the square on the point.
            int size = isTarget ? 3 : e instanceof Player ? 2 : 1;
            d.fill((int) Math.round(px) - size / 2, (int) Math.round(py) - size / 2, size, size, c);
            drawn++;
        }
    }

    private void drawExplosion(Draw d, ScouterTextures.Sheet sheet, int bw, int bh, double lensX,
                               long now, boolean left) {
        // Progress from 0 to 1 over the 2600 ms effect.
        float t = (now - explodedAt) / 2600f;
        // The box flashes red while it breaks.
        if ((now / 70) % 2 == 0)
            d.texture(sheet.id(), 0, 0, bw, bh, 0, 0,
                sheet.texW(), sheet.texH(), sheet.texW(), sheet.texH(), 0x66FF2020);

        // Seeded with the target's UUID hash, or 7 without one, so a given target always cracks
        // the same way.
        if (crackSheet == null)
            crackSheet = ScouterTextures.cracks(texelsPerUnit(),
                explodedFor == null ? 7 : explodedFor.hashCode(), frame.value, left);
        // The cracks fade in over the first quarter of the effect.
        d.texture(crackSheet.id(), 0, 0, bw, bh, 0, 0,
            crackSheet.texW(), crackSheet.texH(), crackSheet.texW(), crackSheet.texH(),
            Theme.alpha(WHITE, Math.min(1f, t * 4f)));

        // Seeded with now / 60, so the static pattern holds for 60 ms and then jumps; it stays
        // separate from the random field used for digit noise.
        Random noise = new Random(now / 60);
        // Draws 28 streaks, each 3 to 11 wide and 1 to 2 high, inside the lens area, randomly
        // white or black.
        for (int i = 0; i < 28; i++) {
            int w = 3 + noise.nextInt(9);
            int x = (int) lensX + 4 + noise.nextInt(138);
            int y = 9 + noise.nextInt(78);
            d.fill(x, y, w, 1 + noise.nextInt(2),
                noise.nextBoolean() ? 0x90FFFFFF : 0x90000000);
        }
        // Brief white flash at the start.
        if (t < 0.08f) d.fill(-4000, -4000, 8000, 8000, Theme.alpha(WHITE, 0.5f * (1f - t / 0.08f)));
        // ERROR blinks every 160 ms, centred with its cached half-width.
        if ((now / 160) % 2 == 0) {
            if (errorW < 0) errorW = d.width("ERROR") * 0.5f;
            d.textScaled("ERROR", (float) (lensX + 75.0 - errorW),
                44.0f, 0xFFFF4040, 1f);
        }
    }

    // World-space markers: the locked-on reticle and the number floating at the target's head.
    @Override
    public void drawOverlay(Draw d, int sw, int sh, boolean preview) {
        // Timed separately from frame() so the overlay shows up on its own in Perf.
        long t0 = Perf.ON ? System.nanoTime() : 0;
        overlayInner(d, sw, sh, preview);
        if (Perf.ON) Perf.record("  scouter.overlay", System.nanoTime() - t0);
    }

    private void overlayInner(Draw d, int sw, int sh, boolean preview) {
        // Markers appear only once the box is at least half faded in and a lock with info exists.
        if (preview || target == null || info == null || shown < 0.5f || !wanted()) return;
        // Nothing is drawn at the target while the explosion runs.
        if (explodedAt != 0 && System.currentTimeMillis() - explodedAt < 2600) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        long since = now - lockedAt;
        int g = glass();

        // Interpolates the target's position between ticks so the markers do not jitter.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 pos = target.getPosition(pt);
        // The reticle aims at mid-body and the number 0.35 blocks above the head; a null
        // projection skips that marker.
        float[] mid = reticle.value ? Targeting.project(mc,
            pos.add(0, target.getBbHeight() * 0.5, 0), sw, sh) : null;
        float[] head = numberAtTarget.value && !number.isEmpty()
            ? Targeting.project(mc, pos.add(0, target.getBbHeight() + 0.35, 0), sw, sh) : null;
        if (mid == null && head == null) return;

        double gui = mc.getWindow().getGuiScale();
        if (mid != null) drawReticle(d, mid[0], mid[1], since, g, now, over && done, gui);

        if (head != null) {
            DigitAtlas atlas = worldAtlas(gui);
            double w = atlas.width(number);
            // The number sits 14 units right of and 17 units above the head point, clamped 4 units
            // inside the screen.
            float nx = Math.min(sw - (float) w - 4, Math.max(4, head[0] + 14));
            float ny = Math.min(sh - 9 - 4, Math.max(4, head[1] - 9 - 8));
            // A short leader line angled up and away from the head point toward the number.
            d.pushRotate(head[0], head[1], -0.61f);
            d.fill(0, 0, 15, 1, Theme.alpha(g, 0.8f));
            d.pop();
            // A finished number uses the world-style bake (true), rebuilt when its string changes
            // or its texture has been released.
            if (done) {
                if (worldBaked == null || !worldBaked.alive() || !number.equals(worldBakedText)) {
                    worldBaked = ScouterTextures.baked(atlas, number, true);
                    worldBakedText = number;
                }
                if (worldBaked != null) worldBaked.draw(d, nx, ny, numColor);
            } else {
                // An underline below the number while it is still counting.
                d.fill(Math.round(nx - 2), Math.round(ny + 10), (int) Math.round(w + 4), 1,
                    Theme.alpha(g, 0.8f));
                atlas.draw(d, number, nx, ny, numColor);
            }
        }
    }

    /** Four ticks close in while locking; once locked, a steady marker with a spinning ring. */
    private void drawReticle(Draw d, float x, float y, long since, int g, long now, boolean danger, double gui) {
        // Gets the reticle texture for the current GUI scale, never below 1.
        ScouterTextures.Reticle r = ScouterTextures.reticle(Math.max(1, gui));
        // Eased over the same 300 ms lock phase as stepReadout().
        float lock = Theme.ease(Math.min(1f, since / 300f));
        int c = danger && now / 140 % 2 == 0 ? 0xFFFF4040 : g;

        if (lock < 1f) {
            // The ticks move in from radius 46 to 16 while their extra rotation unwinds from 1.6
            // radians to 0.
            float radius = 46f - 30f * lock;
            for (int k = 0; k < 4; k++) {
                d.pushRotate(x, y, (float) (k * Math.PI / 2 + (1f - lock) * 1.6f));
                // Same box and same texels for all four ticks; only the pose is per-call.
                d.texture(r.id(), Math.round(radius), -4, 5, 9, 0, r.ringPx(),
                    r.triW(), r.triH(), r.texW(), r.texH(), c);
                d.pop();
            }
            return;
        }
        // A 42-unit square centred on the target's mid-body.
        int half = 21;
        // Steady marker once locked.
        Identifier steady = ScouterTextures.steady(Math.max(1, gui));
        int px = ScouterTextures.steadyPx();
        d.texture(steady, Math.round(x) - half, Math.round(y) - half,
            half * 2, half * 2, 0, 0, px, px, px, px, c);
        // Ring spinning around the marker.
        float spin = fast() ? 0f : (now % 3000) / 3000f * 6.2831855f;
        d.pushRotate(x, y, spin);
        int ringHalf = 26;
        // A 52-unit ring, slightly larger than the steady marker and drawn at 80% of its colour's
        // alpha.
        d.texture(r.id(), -ringHalf, -ringHalf, ringHalf * 2, ringHalf * 2, 0, 0,
            r.ringPx(), r.ringPx(), r.texW(), r.texH(), Theme.alpha(c, 0.8f));
        d.pop();
    }
}
