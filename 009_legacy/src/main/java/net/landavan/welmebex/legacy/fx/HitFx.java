package net.landavan.welmebex.legacy.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

/**
 * Shared combat effects state. It owns every hit-VFX concern so the renderers stay
 * thin adapters:
 *
 *  <ul>
 *    <li>tracks hits, kills and combo streaks, with per-stage accent colours;</li>
 *    <li>spawns world particles (contact flashes, rings, sparks, rune seals, crit slashes,
 *        kill novas);</li>
 *    <li>plays sound cues (climbing combo pitch, crit, kill, combo break);</li>
 *    <li>drives the screen pulses;</li>
 *    <li>queues the screen-space post waves.</li>
 *  </ul>
 *
 * <p>Kept free of game types (the entity is an {@code int} id, positions are doubles,
 * audio goes through {@link Audio}) so one instance serves every adapter.</p>
 */
public final class HitFx {

    /** Burst kinds (shared with the renderer). */
    public static final int T_FLASH = 0; // contact flash at the struck point
    public static final int T_RING = 1;  // expanding ring
    public static final int T_SPARK = 2; // spark
    public static final int T_NOVA = 3;  // kill nova
    public static final int T_RUNE = 4;  // flat rune seal
    public static final int T_SLASH = 5; // crit slash (oriented by {@link Burst#roll})

    /** Screen pulse kinds (shared with the renderer). */
    public static final int P_HIT = 1;    // hit flash
    public static final int P_KILL = 2;   // bigger kill flash
    public static final int P_COMBO = 3;  // combo milestone flash
    public static final int P_HURT = 4;   // brief red damage tint

    /** Post-fx wave kinds (shared with the renderer). */
    public static final int W_HIT = 0;    // small contact ring
    public static final int W_CRIT = 1;   // brighter crit ring
    public static final int W_KILL = 2;   // expanding shockwave ring
    public static final int W_COMBO = 3;  // ground wave on milestones

    /** Concurrent post waves kept in flight. */
    public static final int MAX_WAVES = 6;

    /** Default accent colour. */
    public static final int DEFAULT_ACCENT = 0xFB923C;

    /** Crimson for the damage-taken tint (deliberately not the accent). */
    private static final int HURT_COLOR = 0xD91414;

    /** Combo-stage accent colours, indexed by stage 0..4 (stage 0 uses the accent). */
    private static final int[] STAGE_COLORS = new int[] { 0x000000, 0xFFD166, 0xFF7A45, 0xE879F9, 0x7DD3FC };
    /** Pitch steps in semitones so a streak climbs musically (0..+16). */
    private static final int[] PITCH_STEPS = new int[] { 0, 2, 4, 7, 9, 12, 14, 16 };

    /** Ticks a player attack stays "armed" waiting for the target to react. */
    private static final int ATTACK_WINDOW = 12;

    /** Only confirm a death that follows a hit by at most this many ticks. */
    private static final int KILL_WINDOW = 12;

    /** How long the target is kept tracked after an attack. */
    private static final int TRACK_TICKS = 60;

    /** Idle ticks after which a live combo resets. */
    private static final int COMBO_IDLE_TICKS = 70;

    /** Pool caps; the oldest entry is dropped when full. */
    private static final int MAX_SPARKS = 420;
    private static final int MAX_BURSTS = 48;
    private static final int MAX_PULSES = 8;

    /** One world spark (previous position kept for interpolation). */
    public static final class Spark {
        public double x, y, z, px, py, pz, vx, vy, vz;
        public int age, life, color;
        public float size;
        public int seed; // random per-spark variation
    }

    /** One world burst (contact flash, ring, nova, rune seal, crit slash). */
    public static final class Burst {
        public int type;
        public double x, y, z;
        public boolean flat;
        public float size, roll;
        public int age, life, color;
        public float strength;
        public int seed; // random per-burst variation
        public int stage;
    }

    /**
     * One screen pulse — a flash (hit/kill/combo) or a damage tint (hurt).
     * {@link #age} advances each tick up to {@link #life}, so renderers compute
     * {@code progress = age / life}.
     */
    public static final class Pulse {
        public int kind;
        public int age, life, color;
        public float strength;
        public int seed; // random per-pulse variation
    }

    /**
     * One screen-space post wave — an expanding band triggered on contact, kills and
     * combo milestones. Mirrors {@link Pulse}'s age/life so the renderer computes
     * {@code progress = age / life} itself.
     */
    public static final class Wave {
        public int kind;
        public double x, y, z; // world origin
        public int age, life, color;
        public float reach, width, strength;
        public int seed;
    }

    /** Injectable audio seam — keeps the core free of version-specific sound types. */
    public interface Audio {
        /** Play a cue by id at the given gain and pitch. */
        void play(String id, float volume, float pitch);
    }

    // ---------------------------------------------------------------- singleton

    private static final HitFx INSTANCE = new HitFx(new Random());

    /** The one shared instance for this JVM. */
    public static HitFx get() {
        return INSTANCE;
    }

    private final Random random;

    private final List<Burst> bursts = new ArrayList<Burst>();
    private final List<Spark> sparks = new ArrayList<Spark>();
    private final List<Pulse> pulses = new ArrayList<Pulse>();
    private final List<Wave> waves = new ArrayList<Wave>();

    private Audio audio = new Audio() {
        public void play(String id, float volume, float pitch) {
        } // no-op until an adapter wires it
    };
    private IntSupplier accent = new IntSupplier() { public int getAsInt() { return DEFAULT_ACCENT; } };
    private boolean supported;
    private Consumer<String> previewHook;

    /** Config toggles. */
    private boolean enabled = true;
    private boolean world = true;
    private boolean screen = true;
    private boolean sounds = true;
    private float intensity = 1f;
    private float volume = 0.8f;

    /** Screen-space post-processing toggle and opacity. */
    private boolean post = true;
    private float opacity = 0.65f;
    /** Whether the post pipeline can currently render — set by the adapter. */
    private boolean postAvailable;

    // hurt / kill / crit one-shot timers.
    private int sinceHurtPulse = 1000;
    private int sinceKill = 1000;
    private int sinceCrit = 1000;
    private float critRoll;

    /** Accent captured at the last kill, so the nova keeps its colour even after a re-skin. */
    private int killColor = DEFAULT_ACCENT;

    /** World focus center of the last impact. */
    private double fx, fy, fz;

    // ------- contact / verified-hit context -------
    private int targetId = -1;
    private int trackTicks;
    private int attackWindow;
    private boolean pendingCrit;
    private int lastTargetHurt;
    private int sinceConfirm = 1000;
    private boolean killDone;

    /** Last known target position and size. */
    private double tx, ty, tz;
    private float tHeight = 1.8f, tWidth = 0.6f;
    /** Viewer position set by the renderer — sparks bias toward it. */
    private double vx, vy, vz;

    // ------- combo -------
    private int lastSelfHurt;
    private int combo;
    private int bestCombo;
    /** Ticks since the last verified hit while a streak is live. */
    private int comboIdle;

    /** Ticks since the last verified hit. */
    private int sinceHit = 1000;

    /** Ticks since a streak of at least 3 was broken. */
    private int sinceBreak = 1000;

    /** Combo number that was broken; {@code 0} = nothing to animate. */
    private int brokenCombo;

    public HitFx(Random random) {
        this.random = random;
    }

    /** Wire the adapter's sound + accent sources; {@code null} restores the defaults. */
    public void setAudio(Audio audio) {
        // A null audio restores a no-op cue sink, and a null accent restores the default colour.
        this.audio = audio == null ? ((id, volume, pitch) -> {}) : audio;
    }

    public void setAccent(IntSupplier accent) {
        this.accent = accent == null ? (() -> DEFAULT_ACCENT) : accent;
    }

    public void setSupported(boolean supported) {
        this.supported = supported;
    }

    public boolean isSupported() {
        return supported;
    }

    /** Install the adapter-side dispatcher used to audition a cue. */
    public void setPreviewHook(Consumer<String> hook) {
        this.previewHook = hook;
    }

    /**
     * Hand a preview action to the installed hook. Returns {@code true} when a hook is
     * installed and was called.
     */
    public boolean playPreview(String kind) {
        if (previewHook == null) {
            return false;
        }
        previewHook.accept(kind);
        return true;
    }

    /** Core settings from config; disabling drops every live effect at once. */
    public void configure(boolean enabled, boolean world, boolean screen, boolean sounds,
            double intensity, double volume) {
        // This short form keeps the current post toggle and opacity.
        configure(enabled, world, screen, sounds, intensity, volume, post, opacity);
    }

    /** Full settings incl. the screen-space post-processing layer. */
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
        if (!enabled) {
            clear();
        }
    }

    public void clear() {
        bursts.clear();
        sparks.clear();
        pulses.clear();
        waves.clear();
        sinceHurtPulse = 1000;
        sinceKill = 1000;
        sinceCrit = 1000;
        targetId = -1;
        attackWindow = 0;
        combo = 0;
        sinceHit = 1000;
        sinceBreak = 1000;
        sinceConfirm = 1000;
    }

    // ------------------------------------------------------------------ polling

    /**
     * A player attack was sent. Arms the contact window and starts tracking the
     * target; a changed id resets the kill arm. {@code crit} is applied once the hit
     * is confirmed.
     */
    public void onAttack(int entityId, boolean crit, int currentHurtTime) {
        if (!enabled) {
            return;
        }
        // A new id clears killDone and sets sinceConfirm to 1000. A confirmation on the previous
        // target therefore cannot make the new target's death count as a kill.
        if (entityId != targetId) {
            targetId = entityId;
            killDone = false;
            sinceConfirm = 1000;
        }
        lastTargetHurt = currentHurtTime;
        attackWindow = ATTACK_WINDOW;
        trackTicks = TRACK_TICKS;
        pendingCrit = crit;
    }

    /** The id of the target whose state should be fed, or -1. */
    public int trackedTarget() {
        // This returns -1 once the 60-tick tracking window has run out, and feedTarget ignores
        // input then.
        return trackTicks > 0 ? targetId : -1;
    }

    /** Viewer position the renderer captured (biases spark direction). */
    public void setViewer(double x, double y, double z) {
        vx = x;
        vy = y;
        vz = z;
    }

    /**
     * Feed the tracked target's state on the current game tick. A kill fires only
     * when the death follows a confirmed hit within the kill window.
     */
    public void feedTarget(boolean present, boolean alive, int hurtTime,
            double x, double y, double z, float height, float width) {
        if (!enabled || trackTicks <= 0) {
            return;
        }
        if (present) {
            tx = x;
            ty = y;
            tz = z;
            tHeight = height;
            tWidth = width;
        }
        // Only a hurtTime above the last value seen counts as a reaction. onAttack seeds that
        // value at attack time, so a hurt reading that is steady or falling never confirms.
        final boolean rose = present && hurtTime > lastTargetHurt;
        if (present) {
            lastTargetHurt = hurtTime;
        }
        final boolean dead = !present || !alive;

        // Contact = the armed attack produced a damage reaction, or the target died.
        if (attackWindow > 0 && (rose || (dead && !killDone))) {
            attackWindow = 0;
            sinceConfirm = 0;
            killDone = false;
            confirmHit(pendingCrit);
        }
        // A kill needs a confirmation no more than 12 ticks old. A death that confirms the hit
        // just above sets sinceConfirm to 0, so the kill fires in the same call. killDone stops
        // repeats, and zeroing trackTicks stops any further feeds.
        if (dead && !killDone && sinceConfirm <= KILL_WINDOW) {
            killDone = true;
            trackTicks = 0; // tracking is done — the target is gone
            kill();
        }
    }

    /** Feed the local player's own hurtTime — fires the red damage tint + streak break. */
    public void feedSelf(int hurtTime) {
        // lastSelfHurt is updated before the enabled gate. Re-enabling therefore does not treat an
        // old value as a fresh rise.
        final boolean rose = hurtTime > lastSelfHurt;
        lastSelfHurt = hurtTime;
        if (!enabled || !rose) {
            return;
        }
        sinceHurtPulse = 0;
        // Without the post layer the screen pulse carries the red tint.
        if (screen && !postActive()) {
            pulse(P_HURT, 9, HURT_COLOR, 0.6f);
        }
        // Breaking a real streak records it and fires the break cue.
        if (combo >= 3) {
            brokenCombo = combo;
            sinceBreak = 0;
            sound("combo_break", 0.8f, 1.0f);
        }
        // Any hit drops the streak, but only a streak of 3 or more is recorded in brokenCombo and
        // gets the break cue.
        combo = 0; // getting hit always drops the streak
    }

    // ------------------------------------------------------------------ ticking

    public void tick() {
        if (attackWindow > 0) {
            attackWindow--;
        }
        if (trackTicks > 0) {
            trackTicks--;
        }
        // These counters stop at 1000, which also serves as the "long ago" value set by clear(),
        // so they never overflow.
        if (sinceConfirm < 1000) {
            sinceConfirm++;
        }
        if (sinceHit < 1000) {
            sinceHit++;
        }
        if (sinceBreak < 1000) {
            sinceBreak++;
        }
        if (sinceHurtPulse < 1000) {
            sinceHurtPulse++;
        }
        if (sinceKill < 1000) {
            sinceKill++;
        }
        if (sinceCrit < 1000) {
            sinceCrit++;
        }

        // Post-fx waves age + expire.
        for (int i = waves.size() - 1; i >= 0; i--) {
            final Wave w = waves.get(i);
            if (++w.age >= w.life) {
                waves.remove(i);
            }
        }

        // A streak without a new hit for too long resets.
        if (combo > 0 && ++comboIdle > COMBO_IDLE_TICKS) {
            combo = 0;
        }

        for (int i = bursts.size() - 1; i >= 0; i--) {
            final Burst b = bursts.get(i);
            if (++b.age >= b.life) {
                bursts.remove(i);
            }
        }
        for (int i = sparks.size() - 1; i >= 0; i--) {
            final Spark s = sparks.get(i);
            if (++s.age >= s.life) {
                sparks.remove(i);
                continue;
            }
            // The previous position is saved before the move so renderers can interpolate between
            // the two.
            s.px = s.x;
            s.py = s.y;
            s.pz = s.z;
            s.x += s.vx;
            s.y += s.vy;
            s.z += s.vz;
            s.vx *= 0.9;
            // Each tick keeps 90% of the velocity, and y also loses 0.028 to gravity.
            s.vy = s.vy * 0.9 - 0.028; // drag + light gravity
            s.vz *= 0.9;
        }
        for (int i = pulses.size() - 1; i >= 0; i--) {
            final Pulse p = pulses.get(i);
            if (++p.age >= p.life) {
                pulses.remove(i);
            }
        }
    }

    // ------------------------------------------------------------------ effects

    private void confirmHit(boolean crit) {
        // The combo is incremented before the stage is read, so the third hit already counts as
        // milestone 3 at stage 1.
        combo++;
        comboIdle = 0;
        sinceHit = 0;
        if (combo > bestCombo) {
            bestCombo = combo;
        }
        final int stage = stage();
        final double[] p = impactPoint();

        spawnHit(p[0], p[1], p[2], crit, stage);

        // Pitch climb so the streak is audible, clamped for sanity.
        final int step = PITCH_STEPS[Math.min(PITCH_STEPS.length - 1, Math.max(0, combo - 1))];
        // The pitch is 0.84 times 2 to the power step/12. Combo 1 gives 0.84 and combo 6 (step 12)
        // gives 1.68. Combo 8 and above (step 16) would give about 2.12, which is clamped to 2.0
        // before the 0.97 to 1.03 jitter.
        final float pitch = (float) Math.min(2.0, 0.84 * Math.pow(2, step / 12.0));
        sound("hit", 0.9f, pitch * (0.97f + random.nextFloat() * 0.06f));
        if (crit) {
            sound("crit", 1.0f, 0.95f + random.nextFloat() * 0.1f);
        }

        if (isMilestone(combo)) {
            final int color = stageColor(stage);
            if (world) {
                // The rune sits 0.06 above the target's feet and grows by 0.22 per stage.
                final Burst rune = burst(T_RUNE, tx, ty + 0.06, tz, 1.5f + 0.22f * stage, 26, color, 0.8f, stage);
                rune.flat = true;
                burst(T_RING, p[0], p[1], p[2], 2.0f + 0.25f * stage, 12, color, 0.7f, stage);
            }
            if (postActive()) {
                wave(W_COMBO, tx, ty + 0.1, tz, 5.0f + 0.8f * stage, 0.55f, 20, color, 0.9f);
            }
            if (screen) {
                pulse(P_COMBO, 18, color, 0.45f + 0.06f * stage);
            }
            // Past combo 12, every 5 hits add one more step, capped at 6. Combo 12 gives 1.24,
            // combo 17 gives 1.30, and combo 22 and above give 1.36.
            sound("combo_up", 0.85f, 1.0f + 0.06f * Math.min(6, stage + (combo > 12 ? (combo - 12) / 5 : 0)));
        }
    }

    private void spawnHit(double x, double y, double z, boolean crit, int stage) {
        // Masking to 24 bits drops any alpha the accent supplier returns.
        final int main = accent.getAsInt() & 0xFFFFFF;
        final int stageColor = stageColor(stage);
        final float k = intensity;

        // Screen-space contact ring. Crits are bigger, longer and blended toward white.
        if (postActive()) {
            wave(crit ? W_CRIT : W_HIT, x, y, z,
                    crit ? 3.6f + 0.35f * stage : 2.6f + 0.35f * stage, crit ? 0.42f : 0.32f,
                    crit ? 12 : 10, crit ? mix(main, 0xFFFFFF, 0.3f) : main, crit ? 1.0f : 0.8f);
        }

        // Crits arm their one-shot timer with a random roll; the impact becomes the focus center.
        if (crit) {
            sinceCrit = 0;
            // The slash roll falls in -0.7..0.7.
            critRoll = (random.nextFloat() - 0.5f) * 1.4f;
        }
        fx = x;
        fy = y;
        fz = z;

        if (world) {
            // Contact flash at the struck point; stage, crit and intensity scale its size.
            burst(T_FLASH, x, y, z, (0.7f + 0.1f * stage) * (crit ? 1.2f : 1.0f) * k, 5, main, 0.7f, stage);
            // Small ring on the struck point in the stage colour.
            burst(T_RING, x, y, z, (1.15f + 0.12f * stage) * k, 9, stageColor, 0.8f, stage);
            // The crit's signature: a slash with a random roll so no two read alike.
            if (crit) {
                final Burst slash = burst(T_SLASH, x, y, z, 1.5f * k, 8,
                        mix(main, 0xFFFFFF, 0.35f), 0.85f, stage);
                slash.roll = critRoll;
            }
            // Viewer-biased sparks that decelerate under drag.
            final int count = Math.round((5 + 2 * stage + (crit ? 5 : 0)) * k);
            spawnSparks(x, y, z, count, 0.20f, 0.26f, main, stageColor, true);
        }

        // Screen flash; crits flash harder. Skipped when the post layer is active.
        if (screen && !postActive()) {
            // A stage-4 crit flashes at 0.6 + 0.24 = 0.84; the result never exceeds 1.
            pulse(P_HIT, 6, main, Math.min(1.0f, (crit ? 0.6f : 0.3f) + 0.06f * stage));
        }
    }

    private void kill() {
        final int main = accent.getAsInt() & 0xFFFFFF;
        // A kill always uses at least stage 2, so a kill with no streak still gets the stage-2
        // look.
        final int stage = Math.max(2, stage());
        // The kill center is at 0.55 of the target's height, which is 0.99 above the feet for a
        // height of 1.8.
        final double x = tx, y = ty + tHeight * 0.55, z = tz;

        sinceKill = 0;
        // The colour is captured here so killColor() keeps reporting it after the accent changes.
        killColor = main;
        fx = x;
        fy = y;
        fz = z;

        // Wide kill shockwave plus a smaller, brighter contact ring.
        if (postActive()) {
            // The reach is scaled here and again inside wave(). At intensity 1.5 it is 11 × 1.5 ×
            // 1.5 = 24.75; at 0.4 it is 11 × 0.7 × 0.6 = 4.62.
            wave(W_KILL, x, y, z, 11.0f * Math.max(0.7f, intensity), 0.9f, 24, main, 1.0f);
            wave(W_HIT, x, y, z, 4.0f, 0.35f, 14, mix(main, 0xFFFFFF, 0.5f), 0.7f);
        }

        if (world) {
            final float k = intensity;
            // Nova + a fainter ring.
            burst(T_NOVA, x, y, z, 1.9f * k, 17, main, 0.5f, stage);
            burst(T_RING, x, y, z, 2.6f * k, 13, mix(main, 0xFFFFFF, 0.5f), 0.75f, stage);
            // Rune seal on the ground where the target stood.
            final Burst rune = burst(T_RUNE, tx, ty + 0.06, tz, 2.2f * k, 30, main, 0.8f, 4);
            rune.flat = true;
            // Many fast sparks bursting outward.
            spawnSparks(x, y, z, Math.round(24 * k), 0.26f, 0.30f, main, stageColor(Math.max(1, stage)), false);
        }
        if (screen) {
            // Kill flash in the accent; weaker when the post layer adds its own wave.
            pulse(P_KILL, 16, main, postActive() ? 0.45f : 0.8f);
        }
        sound("kill", 1.0f, 1.0f);
    }

    /**
     * Spawn {@code count} sparks in uniformly random directions, optionally biased
     * toward the viewer (and slightly up), with random speed, life and a colour
     * between {@code colorA} and {@code colorB} (occasionally white).
     */
    private void spawnSparks(double x, double y, double z, int count, float base, float spread,
            int colorA, int colorB, boolean towardViewer) {
        double dx = vx - x, dy = vy - y, dz = vz - z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A viewer at the spark origin gives no usable direction. Setting len to 1 keeps the
        // division below finite.
        if (len < 1.0e-4) {
            towardViewer = false; // no usable viewer direction — fall back to plain spheres
            len = 1.0;
        }
        dx /= len;
        dy /= len;
        dz /= len;

        for (int i = 0; i < count; i++) {
            if (sparks.size() >= MAX_SPARKS) {
                sparks.remove(0);
            }
            // Uniform point in the unit ball → uniform sphere directions.
            double rx;
            double ry;
            double rz;
            double rl;
            do {
                rx = random.nextDouble() * 2 - 1;
                ry = random.nextDouble() * 2 - 1;
                rz = random.nextDouble() * 2 - 1;
                rl = rx * rx + ry * ry + rz * rz;
            } while (rl > 1.0 || rl < 1.0e-4);
            rl = Math.sqrt(rl);
            rx /= rl;
            ry /= rl;
            rz /= rl;
            // The biased vector is not renormalised, so the bias also changes each spark's speed a
            // little.
            if (towardViewer) {
                rx += dx * 0.2;
                ry += dy * 0.2 + 0.25;
                rz += dz * 0.2;
            } else {
                ry += 0.2;
            }
            final double speed = base + random.nextDouble() * spread;

            final Spark s = new Spark();
            s.px = s.x = x;
            s.py = s.y = y;
            s.pz = s.z = z;
            s.vx = rx * speed;
            s.vy = ry * speed;
            s.vz = rz * speed;
            // Spark life is 8..18 ticks.
            s.life = 8 + random.nextInt(11);
            // One spark in six blends toward white instead of colorB.
            s.color = mix(colorA, random.nextInt(6) == 0 ? 0xFFFFFF : colorB, random.nextFloat());
            // Spark size is 0.025..0.05.
            s.size = 0.025f + random.nextFloat() * 0.025f;
            s.seed = random.nextInt(256);
            sparks.add(s);
        }
    }

    private Burst burst(int type, double x, double y, double z, float size, int life,
            int color, float strength, int stage) {
        // When a pool is full, index 0 (the oldest entry) is dropped to make room for the new one.
        if (bursts.size() >= MAX_BURSTS) {
            bursts.remove(0);
        }
        final Burst b = new Burst();
        b.type = type;
        b.x = x;
        b.y = y;
        b.z = z;
        b.size = size;
        b.life = life;
        b.color = color & 0xFFFFFF;
        b.strength = strength;
        // Renderers may rely on the burst stage being in 0..4.
        b.stage = Math.max(0, Math.min(4, stage));
        b.seed = random.nextInt(256);
        bursts.add(b);
        return b;
    }

    private void wave(int kind, double x, double y, double z, float reach, float width,
            int life, int color, float strength) {
        // index 0 = oldest — drop the eldest when full.
        if (waves.size() >= MAX_WAVES) {
            waves.remove(0);
        }
        final Wave w = new Wave();
        w.kind = kind;
        w.x = x;
        w.y = y;
        w.z = z;
        // intensity stretches the radius so hit effects cover a wider area.
        w.reach = reach * Math.max(0.6f, intensity);
        w.width = width;
        w.life = life;
        w.color = color & 0xFFFFFF;
        w.strength = strength * Math.min(1.2f, intensity);
        w.seed = random.nextInt(256);
        waves.add(w);
    }

    private void pulse(int kind, int life, int color, float strength) {
        // Retrigger policy: a fresh pulse of the same kind replaces the live one.
        for (int i = pulses.size() - 1; i >= 0; i--) {
            if (pulses.get(i).kind == kind) {
                pulses.remove(i);
            }
        }
        if (pulses.size() >= MAX_PULSES) {
            pulses.remove(0);
        }
        final Pulse p = new Pulse();
        p.kind = kind;
        p.life = life;
        p.color = color & 0xFFFFFF;
        // Intensity can weaken a pulse but never brighten it, and the result never exceeds 1.
        p.strength = Math.min(1.0f, strength * Math.min(1.0f, intensity));
        // The pulse seed range is 0..199, while bursts and waves use 0..255.
        p.seed = random.nextInt(200);
        pulses.add(p);
    }

    private void sound(String id, float gain, float pitch) {
        // A volume of 0 skips the adapter call entirely.
        if (!sounds || volume <= 0f) {
            return;
        }
        // Only RuntimeException is swallowed here; an Error still propagates.
        try { // an adapter seam must never throw on the combat tick
            // Gain is scaled by the configured volume, and pitch is always clamped to 0.5..2.0.
            audio.play(id, gain * volume, Math.max(0.5f, Math.min(2.0f, pitch)));
        } catch (final RuntimeException ignored) {
            ;
        }
    }

    /**
     * The impact point as {@code {x, y, z}}: the target's body center, nudged
     * horizontally toward the viewer.
     */
    private double[] impactPoint() {
        double cx = tx;
        // The impact point is at 0.6 of the height, which is 1.08 for a height of 1.8.
        double cy = ty + tHeight * 0.6;
        double cz = tz;
        // Step from the center along the horizontal direction to the viewer by up to
        // the half-width plus 0.1, but never more than half the distance to the viewer.
        double dx = vx - cx;
        double dz = vz - cz;
        final double len = Math.sqrt(dx * dx + dz * dz);
        // A viewer straight above or below has no horizontal direction, so the center is left
        // unmoved.
        if (len > 1.0e-3) {
            // A width of 0.6 gives a push of 0.4. A viewer closer than 0.8 horizontally gets half
            // the distance instead, so the point never passes the viewer.
            double push = Math.min(len * 0.5, tWidth * 0.5 + 0.1);
            cx += dx / len * push;
            cz += dz / len * push;
        }
        return new double[] {cx, cy, cz};
    }

    // ------------------------------------------------------------------ preview

    /**
     * Fire one cue at the given position, ignoring the enabled gate. Bypasses
     * attack windows and target tracking.
     */
    public void preview(String kind, double x, double y, double z) {
        tx = x;
        ty = y;
        tz = z;
        tHeight = 1.8f;
        tWidth = 0.6f;
        // The previous gate is restored afterwards. The preview still changes the target position,
        // the combo and the timers.
        final boolean was = enabled;
        enabled = true; // previews work even with the runtime gate off
        final String k = kind == null ? "" : kind;
        if ("kill".equals(k)) {
            kill();
        } else if ("crit".equals(k)) {
            confirmHit(true);
        } else if ("combo".equals(k)) {
            // The combo becomes at least 5 after the hit. Milestone effects play only when the
            // result is a milestone value.
            combo = Math.max(combo, 4); // push the streak into a combo stage
            confirmHit(false);
        } else if ("hurt".equals(k)) {
            // Zeroing lastSelfHurt makes the value 10 register as a rise.
            lastSelfHurt = 0;
            feedSelf(10); // rising damage tick → red tint + (possible) break
        } else { // "hit" or anything unknown degrades to a plain confirmed hit
            confirmHit(false);
        }
        enabled = was;
    }

    // ---------------------------------------------------------------- read APIs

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

    /** Mark whether the post pipeline can currently render. */
    public void setPostAvailable(boolean available) {
        this.postAvailable = available;
    }

    /** True only when effects are enabled, post is selected AND able to render. */
    public boolean postActive() {
        return enabled && post && postAvailable;
    }

    public float opacity() {
        return opacity;
    }

    public float intensity() {
        return intensity;
    }

    /** Ticks since the local player last took a hurt tick. */
    public int ticksSinceHurt() {
        return sinceHurtPulse;
    }

    /** Ticks since a confirmed kill. */
    public int ticksSinceKill() {
        return sinceKill;
    }

    /** Ticks since a confirmed crit. */
    public int ticksSinceCrit() {
        return sinceCrit;
    }

    /** Random roll of the last crit slash. */
    public float critRoll() {
        return critRoll;
    }

    /** Accent captured at the last kill. */
    public int killColor() {
        return killColor;
    }

    /** World focus center of the last impact. */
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
     * Combo heat: 0 below a combo of 3, otherwise growing with the stage up to 1.
     * Holds steady for the first 60% of the idle timeout, then fades to 0.
     */
    public float comboHeat() {
        if (combo < 3) {
            return 0f;
        }
        // The heat holds full strength for 42 idle ticks (60% of 70), then falls linearly to 0 at
        // 70. At 56 idle ticks it is 0.5. The base is 0.44 at stage 1 and reaches 1 at stage 4.
        final float idle = Math.min(1f, comboIdle / (float) COMBO_IDLE_TICKS);
        final float cool = idle < 0.6f ? 1f : Math.max(0f, (1f - idle) / 0.4f);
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

    public int bestCombo() {
        return bestCombo;
    }

    /** Ticks since the last verified hit. */
    public int ticksSinceHit() {
        return sinceHit;
    }

    /** Idle ticks since the last verified hit of the live streak. */
    public int comboIdleTicks() {
        return comboIdle;
    }

    /** The idle timeout after which a streak resets — mirrors {@link #COMBO_IDLE_TICKS}. */
    public int comboTimeoutTicks() {
        return COMBO_IDLE_TICKS;
    }

    /** Ticks since a streak was broken. */
    public int ticksSinceBreak() {
        return sinceBreak;
    }

    /** The broken streak's combo number, or {@code 0} for nothing to animate. */
    public int brokenCombo() {
        return brokenCombo;
    }

    public int stage() {
        return stageOf(combo);
    }

    /** Accent color for the current streak stage. */
    public int stageColor() {
        return stageColor(stage());
    }

    /** 0=off, 1 combo(3), 2 rampage(5), 3 unstoppable(8), 4 godlike(12+). */
    public static int stageOf(int combo) {
        if (combo < 3) {
            return 0;
        }
        if (combo < 5) {
            return 1;
        }
        if (combo < 8) {
            return 2;
        }
        if (combo < 12) {
            return 3;
        }
        return 4;
    }

    public static boolean isMilestone(int combo) {
        // The milestones are 3, 5, 8 and 12, then every 5 hits: 17, 22, 27 and so on.
        return combo == 3 || combo == 5 || combo == 8 || combo == 12
                || (combo > 12 && (combo - 12) % 5 == 0);
    }

    public static String stageName(int stage) {
        switch (stage) {
            case 1: return "COMBO";
            case 2: return "RAMPAGE";
            case 3: return "UNSTOPPABLE";
            case 4: return "GODLIKE";
            default: return "";
        }
    }

    private int stageColor(int stage) {
        if (stage <= 0) {
            return accent.getAsInt() & 0xFFFFFF;
        }
        // STAGE_COLORS[0] is never read, because stage 0 uses the live accent above.
        return STAGE_COLORS[Math.min(STAGE_COLORS.length - 1, stage)];
    }

    /** Linear RGB blend between two packed colors. */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        final int ar = (a >> 16) & 0xFF;
        final int ag = (a >> 8) & 0xFF;
        final int ab = a & 0xFF;
        final int br = (b >> 16) & 0xFF;
        final int bg = (b >> 8) & 0xFF;
        final int bb = b & 0xFF;
        // Channels are blended separately and rounded. For example, mix(0xFB923C, 0xFFFFFF, 0.5)
        // gives 0xFDC99E.
        final int r = Math.round(ar + (br - ar) * t);
        final int g = Math.round(ag + (bg - ag) * t);
        final int bl = Math.round(ab + (bb - ab) * t);
        return (r << 16) | (g << 8) | bl;
    }
}
