package net.landavan.welmebex.qol.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Combat hit effects for the tier HUD.
 *
 * <p>Self-contained state machine (no Minecraft types in the public surface): the caller reports swings, the
 * tracked target's {@code hurtTime} and the local player's {@code hurtTime}, and every effect lands on a
 * <i>confirmed</i> hit or kill.</p>
 *
 * <h3>What you see</h3>
 * <ul>
 *   <li><b>Sparks</b> — confirmed hits spray sparks toward the viewer; kills fountain harder.</li>
 *   <li><b>Impact bursts</b> — every hit drops a flash (kind 0) and a ring (kind 1), and on crits a slash (5).
 *       Flat bursts lie on the ground plane.</li>
 *   <li><b>Kill</b> — a nova (3), a ring (1), a flat rune under the target (4), and with the post layer a
 *       shockwave (2).</li>
 *   <li><b>Combo stages</b> — hitting 3 / 5 / 8 / 12 / 17… adds a flat rune, a ring, a combo wave and a screen
 *       pulse; colour walks gold → orange → magenta → sky blue.</li>
 *   <li><b>Combo break</b> — taking a hit ends a running combo of 3 or more and records its length.</li>
 *   <li><b>Incoming-hit warning</b> — a red screen pulse on a hurt tick (without the post layer).</li>
 *   <li><b>Screen pulses</b> — intensity-scaled vignettes (hit, combo, kill, hurt).</li>
 * </ul>
 *
 * <p>Lists are hard-capped (sparks 420 / bursts 48 / waves 6 / pulses 8, oldest dropped first).</p>
 */
public final class HitFx {
    /**
     * A single shared instance is used, with an unseeded Random.
     */
    private static final HitFx INSTANCE = new HitFx(new Random());

    public static HitFx get() {
        return INSTANCE;
    }

    /** Plays a named effect sound. */
    public interface Audio {
        void play(String channel, float volume, float pitch);
    }

    // --- burst kinds (renderers switch on these) ---------------------------------------
    public static final int T_FLASH = 0;
    public static final int T_RING = 1;
    public static final int T_SPARK = 2;
    public static final int T_NOVA = 3;    // kill burst
    public static final int T_RUNE = 4;    // drawn flat under the target for kills and milestones
    public static final int T_SLASH = 5;   // crit slash, rotated by critRoll

    // --- pulse kinds (vignettes) ------------------------------------------------------
    public static final int P_HIT = 1;
    public static final int P_KILL = 2;
    public static final int P_COMBO = 3;
    public static final int P_HURT = 4;

    // --- wave kinds --------------------------------------------------------------------
    public static final int W_HIT = 0;
    public static final int W_CRIT = 1;
    public static final int W_KILL = 2;    // big kill shockwave
    public static final int W_COMBO = 3;   // stage milestone blast

    public static final int MAX_WAVES = 6;

    // --- palette (RGB) ------------------------------------------------------------------------
    /** Fallback colour when no accent is supplied (the production one is {@link #accent}). */
    public static final int DEFAULT_ACCENT = 0xFB923C;
    private static final int HURT_COLOR = 0xD91414;
    /** Stage palette: stage 0 takes the accent; from stage 1 it walks gold → orange → magenta → sky blue. */
    private static final int[] STAGE_COLORS = {0x000000, 0xFFD166, 0xFF7A45, 0xE879F9, 0x7DD3FC};

    /** Hit sound pitch ladder (semitones), rising with the combo. */
    private static final int[] PITCH_STEPS = {0, 2, 4, 7, 9, 12, 14, 16};

    // --- caps and timings --------------------------------------------------------------------
    private static final int ATTACK_WINDOW = 12; // ticks a swing stays pending confirmation
    private static final int KILL_WINDOW = 12;   // ticks after a confirmed hit in which a death still counts as a kill
    private static final int TRACK_TICKS = 60;   // how long after the last attack the target is followed
    private static final int COMBO_IDLE_TICKS = 70;

    private static final int MAX_SPARKS = 420;
    private static final int MAX_BURSTS = 48;
    private static final int MAX_PULSES = 8;

    // --- effect records ---------------------------------------------------------------
    public static final class Burst {
        public int type;
        public double x, y, z;
        public boolean flat;   // draw on the ground plane (runes)
        public float size;
        public float roll;     // rotation set for the crit slash
        public int age, life;
        public int color;      // 0xRRGGBB
        public float strength;
        public int seed;
        public int stage;
    }

    public static final class Spark {
        public double x, y, z, px, py, pz;
        public double vx, vy, vz;
        public int age, life, color;
        public float size;
        public int seed;
    }

    /** A shockwave ring born at an event. */
    public static final class Wave {
        public int kind;
        public double x, y, z;
        public int age, life;
        public float reach;
        public float width;
        public int color;
        public float strength;
        public int seed;
    }

    public static final class Pulse {
        public int kind;
        public int age, life;
        public int color;
        public float strength; // 0..1
        public int seed;
    }

    private final List<Burst> bursts = new ArrayList<>();
    private final List<Spark> sparks = new ArrayList<>();
    private final List<Pulse> pulses = new ArrayList<>();
    private final List<Wave> waves = new ArrayList<>();

    /**
     * A no-op default means sound() never needs a null check.
     */
    private Audio audio = (c, v, p) -> {
    };
    private IntSupplier accent = () -> DEFAULT_ACCENT;
    private boolean supported;
    private Consumer<String> previewHook;
    private boolean enabled = true, world = true, screen = true, sounds = true;
    private float intensity = 1.0f, volume = 0.8f;
    /** Post layer toggle and its opacity. */
    private boolean post = true;
    private float opacity = 0.65f;
    private boolean postAvailable;

    // confirmed-event signals, polled by the HUD after each tick
    private int sinceHurtPulse = 1000;
    private int sinceKill = 1000;
    // crit recency and the roll of the latest crit slash
    private int sinceCrit = 1000;
    private float critRoll;
    private int killColor = DEFAULT_ACCENT;
    private double fx, fy, fz; // focus world pos of the latest hit or kill

    // target tracking
    private int targetId = -1;
    private int trackTicks, attackWindow;
    private boolean pendingCrit;
    private int lastTargetHurt, sinceConfirm = 1000;
    private boolean killDone;
    private double tx, ty, tz; // target's feet position
    private float tHeight = 1.8f, tWidth = 0.6f;

    // viewer position and the local player's own hurt observation
    private double vx, vy, vz; // viewer eye position (spark direction)
    private int lastSelfHurt;

    // combo state
    private int combo, bestCombo, comboIdle;
    private int sinceHit = 1000;
    private int sinceBreak = 1000, brokenCombo;

    // ============== wiring ==============

    public HitFx(Random random) {
        this.random = random;
    }

    private final Random random;

    public void setAudio(Audio audio) {
        this.audio = audio != null ? audio : (c, v, p) -> {
        };
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public void setPreviewHook(Consumer<String> hook) {
        this.previewHook = hook;
    }

    /** Full settings push incl. the post layer. */
    public void configure(boolean enabled, boolean world, boolean screen, boolean sounds,
            double intensity, double volume, boolean post, double opacity) {
        this.post = post;
        // Opacity is clamped to 0.15..1, intensity to 0.4..1.5 and volume to 0..1.
        this.opacity = (float) Math.max(0.15, Math.min(1.0, opacity));
        this.enabled = enabled;
        this.world = world;
        this.screen = screen;
        this.sounds = sounds;
        this.intensity = (float) Math.max(0.4, Math.min(1.5, intensity));
        this.volume = (float) Math.max(0.0, Math.min(1.0, volume));
        // Disabling drops every live effect at once.
        if (!enabled)
            clear();
    }

    /** Drops every effect and resets the combo. */
    public void clear() {
        bursts.clear();
        sparks.clear();
        pulses.clear();
        waves.clear();
        // 1000 is the same "long ago" value that tick() saturates at.
        sinceHurtPulse = sinceKill = sinceCrit = 1000;
        targetId = -1;
        attackWindow = 0;
        combo = 0;
        sinceHit = sinceBreak = sinceConfirm = 1000;
    }

    // ============== event entry points ==============

    /**
     * The player swung at an entity. The hit is confirmed later in {@link #feedTarget} once the target's
     * hurtTime rises or it dies within the attack window; a death within {@link #KILL_WINDOW} ticks of a
     * confirmed hit counts as a kill. The HUD asks {@link #trackedTarget()} each tick; -1 means nothing to observe.
     */
    public void onAttack(int entityId, boolean crit, int currentHurtTime) {
        if (!enabled)
            return;
        // a new entity id resets the death-confirmation latch: a stale flag would swallow the next target's kill
        if (entityId != targetId) {
            targetId = entityId;
            killDone = false;
            sinceConfirm = 1000;
        }
        // The swing records the current hurtTime as the baseline, so only a later rise confirms.
        lastTargetHurt = currentHurtTime;
        attackWindow = ATTACK_WINDOW;
        trackTicks = TRACK_TICKS;
        pendingCrit = crit;
    }

    /** The entity to observe each tick; -1 = nothing tracked. */
    public int trackedTarget() {
        // A target is reported for 60 ticks after the last swing, or until a kill ends tracking.
        return trackTicks > 0 ? targetId : -1;
    }

    /** The viewer eye position, used for spark direction and the impact point. */
    public void setViewer(double x, double y, double z) {
        vx = x;
        vy = y;
        vz = z;
    }

    /** One tracked-target observation, once per tick. {@code present} false = removed from the world. */
    public void feedTarget(boolean present, boolean alive, int hurtTime,
            double x, double y, double z, float height, float width) {
        // Observations arrive only during the 60 ticks that onAttack opens, and never after a
        // kill.
        if (!enabled || trackTicks <= 0)
            return;
        if (present) {
            tx = x;
            ty = y;
            tz = z;
            tHeight = height;
            tWidth = width;
        }
        // The rise must be strict, so a hurtTime that holds across ticks is not a second hit. The
        // baseline follows the countdown too, so the next rise from a lower value is seen. A
        // removed entity leaves the baseline untouched.
        boolean rose = present && hurtTime > lastTargetHurt;
        if (present)
            lastTargetHurt = hurtTime;
        boolean dead = !present || !alive;
        if (attackWindow > 0 && (rose || (dead && !killDone))) {
            // a pending swing either produced a hurtTime rise (hit) or finished the entity
            attackWindow = 0;
            sinceConfirm = 0;
            killDone = false;
            confirmHit(pendingCrit);
        }
        // A death counts as a kill only within 12 ticks of a confirmed hit on this target. After a
        // target switch sinceConfirm is 1000, so a death with no confirmed hit is ignored.
        if (dead && !killDone && sinceConfirm <= KILL_WINDOW) {
            killDone = true; // a death must not confirm twice
            // Zeroing trackTicks makes trackedTarget() return -1 and makes later feedTarget calls
            // return early.
            trackTicks = 0;
            kill();
        }
    }

    /** Local health observation, once per tick. A hurtTime rise is the incoming-hit warning. */
    public void feedSelf(int hurtTime) {
        // The baseline updates even while disabled, so re-enabling does not fire a warning for an
        // old hurt.
        boolean rose = hurtTime > lastSelfHurt;
        lastSelfHurt = hurtTime;
        if (!enabled || !rose)
            return;
        // The recency resets even when no vignette is drawn, so with the post layer active the
        // hurt is still readable through ticksSinceHurt().
        sinceHurtPulse = 0;
        if (screen && !postActive())
            pulse(P_HURT, 9, HURT_COLOR, 0.6f);
        // taking a hit breaks a running combo
        if (combo >= 3) {
            brokenCombo = combo;
            sinceBreak = 0;
            sound("combo_break", 0.8f, 1.0f);
        }
        // Any incoming hit zeroes the combo. Only combos of 3 or more are recorded and play the
        // break sound.
        combo = 0;
    }

    /** Once per tick: ages every list and times out an idle combo. */
    public void tick() {
        if (attackWindow > 0)
            attackWindow--;
        if (trackTicks > 0)
            trackTicks--;
        // Counters saturate at 1000, which reads as "long ago" and never overflows.
        if (sinceConfirm < 1000)
            sinceConfirm++;
        if (sinceHit < 1000)
            sinceHit++;
        if (sinceBreak < 1000)
            sinceBreak++;
        if (sinceHurtPulse < 1000)
            sinceHurtPulse++;
        if (sinceKill < 1000)
            sinceKill++;
        if (sinceCrit < 1000)
            sinceCrit++;

        // Every list is walked backwards so remove(i) never skips the next element. The age is
        // bumped before the compare, so a life of 5 means 5 ticks on screen.
        for (int i = waves.size() - 1; i >= 0; i--) {
            Wave w = waves.get(i);
            if (++w.age >= w.life)
                waves.remove(i);
        }
        // comboIdle only runs while a combo is live and is reset by confirmHit. 71 idle ticks drop
        // the combo.
        if (combo > 0 && ++comboIdle > COMBO_IDLE_TICKS)
            combo = 0;

        for (int i = bursts.size() - 1; i >= 0; i--) {
            Burst b = bursts.get(i);
            if (++b.age >= b.life)
                bursts.remove(i);
        }
        for (int i = sparks.size() - 1; i >= 0; i--) {
            Spark s = sparks.get(i);
            if (++s.age >= s.life) {
                sparks.remove(i);
                continue;
            }
            // spark motion: drag and gravity
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            s.x += s.vx;
            s.y += s.vy;
            s.z += s.vz;
            // Drag is 10% per tick and gravity is 0.028 per tick. For example, vy 0.30 becomes
            // 0.242 after one tick.
            s.vx *= 0.90;
            s.vy = s.vy * 0.90 - 0.028;
            s.vz *= 0.90;
        }
        for (int i = pulses.size() - 1; i >= 0; i--) {
            Pulse p = pulses.get(i);
            if (++p.age >= p.life)
                pulses.remove(i);
        }
    }

    // ============== event -> effects ==============

    private void confirmHit(boolean crit) {
        combo++;
        comboIdle = 0;
        sinceHit = 0;
        if (combo > bestCombo)
            bestCombo = combo;

        int stage = stage();
        double[] p = impactPoint();
        spawnHit(p[0], p[1], p[2], crit, stage);

        // the hit sound's pitch climbs with the combo
        int step = PITCH_STEPS[Math.min(PITCH_STEPS.length - 1, Math.max(0, combo - 1))];
        float pitch = (float) Math.min(2.0, 0.84 * Math.pow(2.0, step / 12.0));
        // A ±3% random jitter keeps repeated hits from sounding identical.
        sound("hit", 0.9f, pitch * (0.97f + random.nextFloat() * 0.06f));
        if (crit)
            sound("crit", 1.0f, 0.95f + random.nextFloat() * 0.1f);

        if (isMilestone(combo)) {
            int color = stageColor(stage);
            if (world) {
                // a flat rune at the target's feet plus a ring at the impact
                Burst rune = burst(T_RUNE, tx, ty + 0.06, tz, 1.5f + 0.22f * stage, 26, color, 0.8f, stage);
                rune.flat = true;
                burst(T_RING, p[0], p[1], p[2], 2.0f + 0.25f * stage, 12, color, 0.7f, stage);
            }
            if (postActive())
                wave(W_COMBO, tx, ty + 0.1, tz, 5.0f + 0.8f * stage, 0.55f, 20, color, 0.9f);
            if (screen)
                pulse(P_COMBO, 18, color, 0.45f + 0.06f * stage);
            // The stage is raised by one per 5 combos past 12 and capped at 6. For example, combo
            // 17 gives 4 + 1 = 5, so the pitch is 1.30. From combo 22 the pitch stays at 1.36.
            sound("combo_up", 0.85f, 1.0f + 0.06f * Math.min(6, stage + (combo > 12 ? (combo - 12) / 5 : 0)));
        }
    }

    private void spawnHit(double x, double y, double z, boolean crit, int stage) {
        // Only the RGB bits of the supplier are kept.
        int main = accent.getAsInt() & 0xFFFFFF;
        int stageColor = stageColor(stage);
        float k = intensity;

        // With the post layer active, the per-hit shockwave replaces the hit vignette below.
        if (postActive()) // per-hit shockwave rides the post pass
            wave(crit ? W_CRIT : W_HIT, x, y, z,
                    (crit ? 3.6f : 2.6f) + 0.35f * stage, crit ? 0.42f : 0.32f,
                    crit ? 12 : 10, crit ? mix(main, 0xFFFFFF, 0.3f) : main, crit ? 1.0f : 0.8f);
        if (crit) {
            sinceCrit = 0;
            // The roll falls in the range -0.7 to 0.7.
            critRoll = (random.nextFloat() - 0.5f) * 1.4f; // this crit's slash angle
        }

        fx = x;
        fy = y;
        fz = z;

        if (world) {
            // flash at the impact
            burst(T_FLASH, x, y, z, (0.70f + 0.1f * stage) * (crit ? 1.2f : 1.0f) * k, 5, main, 0.7f, stage);
            // ring in the stage colour
            burst(T_RING, x, y, z, (1.15f + 0.12f * stage) * k, 9, stageColor, 0.8f, stage);
            if (crit) {
                // crits add a slash
                Burst slash = burst(T_SLASH, x, y, z, 1.5f * k, 8, mix(main, 0xFFFFFF, 0.35f), 0.85f, stage);
                slash.roll = critRoll; // same angle as exposed by critRoll()
            }
            // sparks biased toward the viewer
            int count = Math.round((5 + 2 * stage + (crit ? 5 : 0)) * k);
            spawnSparks(x, y, z, count, 0.20f, 0.26f, main, stageColor, true);
        }
        if (screen && !postActive())
            pulse(P_HIT, 6, main, Math.min(1.0f, (crit ? 0.6f : 0.3f) + 0.06f * stage));
    }

    private void kill() {
        int main = accent.getAsInt() & 0xFFFFFF;
        // A kill is drawn as at least stage 2, even without a combo.
        int stage = Math.max(2, stage());
        // The kill centre sits at 55% of the target's height.
        double x = tx, y = ty + tHeight * 0.55, z = tz;
        sinceKill = 0;
        killColor = main;
        fx = x;
        fy = y;
        fz = z;

        if (postActive()) {
            // one big shockwave plus a white-hot core
            wave(W_KILL, x, y, z, 11.0f * Math.max(0.7f, intensity), 0.9f, 24, main, 1.0f);
            wave(W_HIT, x, y, z, 4.0f, 0.35f, 14, mix(main, 0xFFFFFF, 0.5f), 0.7f);
        }
        if (world) {
            float k = intensity;
            burst(T_NOVA, x, y, z, 1.9f * k, 17, main, 0.5f, stage);
            burst(T_RING, x, y, z, 2.6f * k, 13, mix(main, 0xFFFFFF, 0.5f), 0.75f, stage);
            // The rune always uses the top stage, whatever the combo.
            Burst rune = burst(T_RUNE, tx, ty + 0.06, tz, 2.2f * k, 30, main, 0.8f, 4); // flat rune at the feet
            rune.flat = true;
            spawnSparks(x, y, z, Math.round(24 * k), 0.26f, 0.30f, main,
                    stageColor(Math.max(1, stage)), false);
        }
        if (screen)
            pulse(P_KILL, 16, main, postActive() ? 0.45f : 0.8f);
        sound("kill", 1.0f, 1.0f);
    }

    /** Spawns capped, tick-advanced sparks; the oldest are dropped when the cap is reached. */
    private void spawnSparks(double x, double y, double z, int count, float base, float spread,
            int colorA, int colorB, boolean towardViewer) {
        // This is the direction from the impact to the viewer. If the viewer sits on the impact,
        // the spray falls back to the upward bias, and len = 1 avoids a division by zero.
        double dx = vx - x, dy = vy - y, dz = vz - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-4) {
            towardViewer = false;
            len = 1.0;
        }
        dx /= len;
        dy /= len;
        dz /= len;
        for (int i = 0; i < count; i++) {
            // The cap is checked per spark, so each new one evicts the oldest and the list never
            // exceeds 420.
            if (sparks.size() >= MAX_SPARKS)
                sparks.remove(0);
            // random unit vector by rejection sampling inside the unit sphere
            double rx, ry, rz, rl;
            // Rejecting points outside the unit sphere avoids the corner bias of a cube. Rejecting
            // near-zero points avoids dividing by a tiny length.
            do {
                rx = random.nextDouble() * 2 - 1;
                ry = random.nextDouble() * 2 - 1;
                rz = random.nextDouble() * 2 - 1;
                rl = rx * rx + ry * ry + rz * rz;
            } while (rl > 1.0 || rl < 1e-4);
            rl = Math.sqrt(rl);
            rx /= rl;
            ry /= rl;
            rz /= rl;
            if (towardViewer) {
                // The bias is added without renormalising, so biased sparks fly somewhat faster
                // than base + spread.
                rx += dx * 0.20;
                ry += dy * 0.20 + 0.25;
                rz += dz * 0.20;
            } else
                ry += 0.20;
            double speed = base + random.nextDouble() * spread;
            Spark s = new Spark();
            s.x = s.px = x;
            s.y = s.py = y;
            s.z = s.pz = z;
            s.vx = rx * speed;
            s.vy = ry * speed;
            s.vz = rz * speed;
            // Sparks live 8 to 18 ticks.
            s.life = 8 + random.nextInt(11);
            // a blend of the two colours, sometimes toward white
            s.color = mix(colorA, random.nextInt(6) == 0 ? 0xFFFFFF : colorB, random.nextFloat());
            s.size = 0.025f + random.nextFloat() * 0.025f;
            s.seed = random.nextInt(256);
            sparks.add(s);
        }
    }

    private Burst burst(int type, double x, double y, double z, float size, int life, int color,
            float strength, int stage) {
        if (bursts.size() >= MAX_BURSTS)
            bursts.remove(0);
        Burst b = new Burst();
        b.type = type;
        b.x = x;
        b.y = y;
        b.z = z;
        b.size = size;
        b.life = life;
        b.color = color & 0xFFFFFF;
        b.strength = strength;
        // The stage is clamped to 0..4.
        b.stage = Math.max(0, Math.min(4, stage));
        b.seed = random.nextInt(256);
        bursts.add(b);
        return b;
    }

    private void wave(int kind, double x, double y, double z, float reach, float width, int life,
            int color, float strength) {
        if (waves.size() >= MAX_WAVES)
            waves.remove(0);
        Wave w = new Wave();
        w.kind = kind;
        w.x = x;
        w.y = y;
        w.z = z;
        // The reach keeps at least 60% under low intensity. The strength is allowed up to 1.2x.
        w.reach = reach * Math.max(0.6f, intensity);
        w.width = width;
        w.life = life;
        w.color = color & 0xFFFFFF;
        w.strength = strength * Math.min(1.2f, intensity);
        w.seed = random.nextInt(256);
        waves.add(w);
    }

    private void pulse(int kind, int life, int color, float strength) {
        // A pulse of the same kind is removed first, so a retrigger restarts it.
        for (int i = pulses.size() - 1; i >= 0; i--)
            if (pulses.get(i).kind == kind)
                pulses.remove(i); // one vignette per kind: retrigger resets, never stacks
        if (pulses.size() >= MAX_PULSES)
            pulses.remove(0);
        Pulse p = new Pulse();
        p.kind = kind;
        p.life = life;
        p.color = color & 0xFFFFFF;
        // Intensity above 1 does not boost a pulse. For example, 0.6 at intensity 0.5 gives 0.3.
        p.strength = Math.min(1.0f, strength * Math.min(1f, intensity)); // intensity scales, doesn't exceed 1
        p.seed = random.nextInt(200);
        pulses.add(p);
    }

    private void sound(String channel, float base, float pitch) {
        if (!sounds || volume <= 0)
            return;
        try {
            // Volume scales the base, and the pitch is clamped to 0.5..2.0 for every channel.
            audio.play(channel, base * volume, Math.max(0.5f, Math.min(2.0f, pitch)));
        } catch (RuntimeException ignored) {
        } // a broken audio backend must never break the tick
    }

    /**
     * The hit point: part-way from the target's centre toward the viewer, so the flash sits on the surface
     * rather than inside the body. The pull is capped at half the target's width plus a margin.
     */
    private double[] impactPoint() {
        // The centre is at 60% of the height. Only the horizontal offset is pulled, and a viewer
        // straight above gets no pull. For example, width 0.6 caps the push at 0.4, and a viewer
        // 0.6 away only pulls 0.3.
        double cx = tx, cy = ty + tHeight * 0.6, cz = tz;
        double dx = vx - cx, dz = vz - cz;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len > 1e-3) {
            double push = Math.min(len * 0.5, tWidth * 0.5 + 0.1);
            cx += dx / len * push;
            cz += dz / len * push;
        }
        return new double[]{cx, cy, cz};
    }

    /** Preview around an arbitrary point: never needs a target. */
    public void preview(String visual, double x, double y, double z) {
        tx = x;
        ty = y;
        tz = z;
        tHeight = 1.8f;
        tWidth = 0.6f;
        // A preview forces enabled for its duration and restores it afterwards. It still changes
        // the target position, combo and counters.
        boolean was = enabled;
        enabled = true; // a preview draws even when effects are off
        switch (visual == null ? "" : visual) {
            case "kill":
                kill();
                break;
            case "crit":
                confirmHit(true);
                break;
            case "combo":
                // The combo is raised to at least 4, so the hit makes it at least 5. From below 5
                // this lands exactly on the RAMPAGE milestone.
                combo = Math.max(combo, 4);
                confirmHit(false);
                break;
            case "hurt":
                // A zero baseline followed by 10 guarantees a rise. This also breaks any running
                // combo.
                lastSelfHurt = 0;
                feedSelf(10);
                break;
            case "hit":
            default:
                confirmHit(false);
                break;
        }
        enabled = was;
    }

    // ============== read side (the HUD renderers) ==============

    public List<Burst> bursts() {
        return bursts;
    }

    public List<Spark> sparks() {
        return sparks;
    }

    public List<Pulse> pulses() {
        return pulses;
    }

    public List<Wave> waves() {
        return waves;
    }

    public void setPostAvailable(boolean available) {
        this.postAvailable = available;
    }

    /** Whether the post layer is carrying the waves. */
    public boolean postActive() {
        return enabled && post && postAvailable;
    }

    public float opacity() {
        return opacity;
    }

    public float intensity() {
        return intensity;
    }

    public int ticksSinceHurt() {
        return sinceHurtPulse;
    }

    /** Recency of the last crit confirmation, separate from ticksSinceHurt. */
    public int ticksSinceCrit() {
        return sinceCrit;
    }

    /** Roll angle of the latest crit slash. */
    public float critRoll() {
        return critRoll;
    }

    public int ticksSinceKill() {
        return sinceKill;
    }

    public double focusX() {
        return fx;
    }

    public double focusY() {
        return fy;
    }

    public double focusZ() {
        return fz;
    }

    /**
     * 0 (cold) to 1 (glowing) combo charge: rises with the stage, holds through the first 60% of the combo
     * timeout, then falls to zero over the rest instead of cutting. Zero below ×3.
     */
    public float comboHeat() {
        if (combo < 3)
            return 0f;
        float idle = Math.min(1f, comboIdle / (float) COMBO_IDLE_TICKS);
        // For example, 49 idle ticks give idle 0.7 and cool 0.75. Stage 2 gives 0.63 * 0.75 ≈
        // 0.47, and stage 4 saturates at 1.
        float cool = idle < 0.6f ? 1f : Math.max(0f, (1f - idle) / 0.4f);
        return Math.min(1f, 0.25f + 0.19f * stage()) * cool;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean drawsWorld() {
        return enabled && world;
    }

    public boolean drawsScreen() {
        return enabled && screen;
    }

    public int combo() {
        return combo;
    }

    public int ticksSinceHit() {
        return sinceHit;
    }

    public int comboIdleTicks() {
        return comboIdle;
    }

    public int comboTimeoutTicks() {
        return COMBO_IDLE_TICKS;
    }

    public int ticksSinceBreak() {
        return sinceBreak;
    }

    public int brokenCombo() {
        return brokenCombo;
    }

    public int stage() {
        return stageOf(combo);
    }

    public int stageColor() {
        return stageColor(stage());
    }

    // ============== pure logic ==============

    /** 0 none, 1 COMBO (×3), 2 RAMPAGE (×5), 3 UNSTOPPABLE (×8), 4 GODLIKE (×12). */
    public static int stageOf(int combo) {
        if (combo < 3)
            return 0;
        if (combo < 5)
            return 1;
        if (combo < 8)
            return 2;
        if (combo < 12)
            return 3;
        return 4;
    }

    public static boolean isMilestone(int combo) {
        // The milestones are 3, 5, 8, 12, then every 5 after that: 17, 22 and so on.
        return combo == 3 || combo == 5 || combo == 8 || combo == 12 || (combo > 12 && (combo - 12) % 5 == 0);
    }

    public static String stageName(int stage) {
        switch (stage) {
            case 1:
                return "COMBO";
            case 2:
                return "RAMPAGE";
            case 3:
                return "UNSTOPPABLE";
            case 4:
                return "GODLIKE";
            default:
                return "";
        }
    }

    private int stageColor(int stage) {
        if (stage <= 0)
            return accent.getAsInt() & 0xFFFFFF;
        // Index 0 is never read because stage 0 uses the accent. Stages above 4 clamp to the last
        // colour.
        return STAGE_COLORS[Math.min(STAGE_COLORS.length - 1, stage)];
    }

    /** Linear RGB mix, t clamped. */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Only the low 24 bits are read and no alpha is written. For example, mix(0xFF0000,
        // 0xFFFFFF, 0.5) is 0xFF8080.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
