package net.landavan.welmebex.legacy.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Presentation-only Elo aura: crackling bolts, embers and ground strikes around a
 * player's feet, driven by a strength derived from their Elo.
 *
 * <p>No Minecraft imports — this class only keeps the particle state; rendering and
 * sound playback are done by adapters. The displayed aura FADES out when reports stop
 * rather than flashing off.
 */
public final class AuraFx {

    // --- intensity thresholds (fraction of max strength) ---
    public static final float SHELL_FROM = 0.25f;   // body glow before that
    /**
     * These thresholds are compared with the faded strength before intensity is applied, so
     * intensity changes rates but not which tiers appear.
     */
    public static final float EMBERS_FROM = 0.45f;  // + rising embers
    public static final float ARCS_FROM = 0.65f;    // + crackling lightning arcs
    public static final float STRIKES_FROM = 0.88f; // + rare ground-strike flashes

    public interface Sound { void play(String soundId, double x, double y, double z, float volume, float pitch); }

    public interface Feet { /** @return {x,y,z} feet position of the player, or null to hide. */
        double[] of(int entityId);
    }

    /** GL-free 3-D segment for one jagged crackle arc (feet-local). */
    public static final class Bolt {
        public float ax, ay, az, bx, by, bz; // endpoints, jagged by the renderer
        public int age, life;                // ticks
        public int seed;                     // jag offsets stable across frames
        public float width;                  // core half-width in blocks
        public boolean strike;               // the long sky strike (vs a short arc)
    }

    public static final class Ember {
        public float x, y, z;   // position (feet-local)
        public float px, py, pz; // previous position (for render interpolation)
        public float vx, vy, vz;
        public int age, life; // ticks
        public float size;    // head half-size in blocks
        public int seed;      // tumble / sway phase, stable across frames
    }

    public static final class Flash {
        public float x, y, z; // ground position
        public int age, life;
        public int seed;
    }

    /** Per-target render state. */
    public static final class Aura {
        public int id;
        public boolean self, firstPerson;
        public float strength, shown, prevShown;
        public int color; // glow base color, 0xRRGGBB
        public float height = 1.8f, width = 0.6f;
        public int seed;
        public int age;
        int seenTick;
        int arcCooldown;
        int strikeCooldown;
        public final List<Bolt> bolts = new ArrayList<>();
        public final List<Ember> embers = new ArrayList<>();
        public final List<Flash> flashes = new ArrayList<>();
    }

    private static final int MAX_AURAS = 12;

    /** Process-wide shared instance. */
    private static final AuraFx INSTANCE = new AuraFx(new Random());

    public static AuraFx get() { return INSTANCE; }

    private final Random random;
    private final Map<Integer, Aura> auras = new HashMap<Integer, Aura>();
    private Sound sound = new Sound() {
        @Override public void play(String id, double x, double y, double z, float v, float p) {}
    };
    private boolean lightning = true;  // arcs and strikes
    private boolean sounds = true;     // ground-strike sound
    private float intensity = 1f;      // scales aura strength, clamped to 0.3–1.5
    private int style = 0;             // 0 normal · 1 crackle (fast arcs) · 2 frost ·
                                        // 3 bubble · 4 spiral · 5 pixel
    private int tick;

    public AuraFx(Random random) { this.random = random; }

    public void setSound(Sound sound) {
        // A null sound becomes a no-op, so strike() never has to test for null.
        this.sound = sound == null ? NOOP : sound;
    }

    private static final Sound NOOP = new Sound() {
        @Override public void play(String id, double x, double y, double z, float v, float p) {}
    };

    public void configure(boolean lightning, boolean sounds, double intensity) {
        // The current style is kept.
        configure(lightning, sounds, intensity, style);
    }

    public void configure(boolean lightning, boolean sounds, double intensity, int style) {
        this.style = style;
        this.lightning = lightning;
        this.sounds = sounds;
        // Example: 2.0 is stored as 1.5 and 0.1 as 0.3.
        this.intensity = (float) Math.max(0.3, Math.min(1.5, intensity));
    }

    /**
     * Aura strength from the player's Elo: nothing below 900, then at least 0.08,
     * growing linearly to 1.0 at 2000.
     */
    public static float strengthForElo(int elo) {
        if (elo < 900) return 0f;
        // Examples: 899 gives 0, 900 gives 0.08 (the floor), 1450 gives 0.5, and 2000 or more
        // gives 1.0.
        return Math.max(0.08f, Math.min(1f, (elo - 900) / 1100f));
    }

    /**
     * Scale the color so its brightest channel reaches 255, keeping the hue.
     */
    public static int glowColor(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // The floor of 1 avoids dividing by zero; black stays black.
        int mx = Math.max(1, Math.max(r, Math.max(g, b)));
        // Example: 0x804020 gives k ≈ 1.99 and returns 0xFF8040.
        float k = 255f / mx;
        r = Math.min(255, Math.round(r * k));
        g = Math.min(255, Math.round(g * k));
        b = Math.min(255, Math.round(b * k));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Refresh a target's state for this tick. A new target is only tracked when its
     * strength is above 0 and fewer than {@code MAX_AURAS} are tracked.
     */
    public void report(int id, boolean self, boolean firstPerson, float strength,
                       int color, float height, float width) {
        Aura a = auras.get(id);
        if (a == null) {
            // Zero strength never creates an aura, but a tracked one still accepts it and fades
            // toward 0.
            if (strength <= 0f) return;
            // Past the cap, new targets are ignored until tick() removes a faded aura.
            if (auras.size() >= MAX_AURAS) return;
            a = new Aura();
            a.id = id;
            a.seed = random.nextInt(256);
            auras.put(id, a);
        }
        a.self = self;
        a.firstPerson = firstPerson;
        a.strength = Math.max(0f, Math.min(1f, strength));
        // The alpha byte is dropped.
        a.color = color & 0xFFFFFF;
        a.height = height;
        a.width = width;
        a.seenTick = tick;
    }

    /** Advance the effect one client tick; fade out auras that stopped being reported. */
    public void tick(Feet feet) {
        tick++;
        for (Iterator<Aura> it = auras.values().iterator(); it.hasNext(); ) {
            Aura a = it.next();
            // A report stamps the counter before tick() bumps it, so a report since the last
            // tick() shows up as tick - 1. The aura stays live for one tick after its last report.
            boolean seen = a.seenTick == tick - 1 || a.seenTick == tick; // reported this/last tick
            float target = seen ? a.strength : 0f;
            a.prevShown = a.shown;
            // Exponential ease of 12% per tick: from 0 toward 1 it reaches about 0.72 after 10
            // ticks.
            a.shown += (target - a.shown) * 0.12f; // smooth on/off, no flash
            // Snapping matters because removal needs shown to reach exactly 0, which the ease
            // alone only approaches.
            if (Math.abs(target - a.shown) < 0.004f) a.shown = target;
            a.age++;
            // An aura is dropped only once it has fully faded and its last bolt, ember and flash
            // have expired.
            if (!seen && a.shown <= 0f && a.bolts.isEmpty() && a.embers.isEmpty() && a.flashes.isEmpty()) {
                it.remove();
                continue;
            }
            step(a, seen, feet);
        }
    }

    private void step(Aura a, boolean alive, Feet feet) {
        // s includes intensity and drives rates; tier gates still use a.shown.
        float s = a.shown * intensity;

        // Age + move the persistent bits (always, so the fade-out finishes cleanly).
        for (int i = a.bolts.size() - 1; i >= 0; i--) {
            // Removal is by index, so the loops run backwards to keep the indexes still to visit
            // valid.
            if (++a.bolts.get(i).age >= a.bolts.get(i).life) a.bolts.remove(i);
        }
        for (int i = a.flashes.size() - 1; i >= 0; i--) {
            if (++a.flashes.get(i).age >= a.flashes.get(i).life) a.flashes.remove(i);
        }
        for (int i = a.embers.size() - 1; i >= 0; i--) {
            Ember e = a.embers.get(i);
            if (++e.age >= e.life) {
                a.embers.remove(i);
                continue;
            }
            // The previous position is saved before moving so the renderer can interpolate between
            // ticks.
            e.px = e.x; e.py = e.y; e.pz = e.z;
            e.x += e.vx; e.y += e.vy; e.z += e.vz;
            if (style == 2) {
                // Frost: damped velocity with a slight pull inward and a tangential
                // steer, so the flakes revolve around the player.
                float nx = e.vx * 0.985f - e.x * 0.004f - e.z * 0.006f;
                float nz = e.vz * 0.985f - e.z * 0.004f + e.x * 0.006f;
                e.vx = nx; e.vz = nz;
            } else if (style == 3) {
                // Bubble: gentle lateral sway while falling.
                e.vx += (float) Math.sin((e.age + e.seed) * 0.35) * 0.0012f;
                e.vz += (float) Math.cos((e.age + e.seed) * 0.29) * 0.0012f;
            } else if (style == 4) {
                // Spiral: orbital steer so each ember traces a spiral.
                float swirl = 0.035f;
                float nx = e.vx - e.z * swirl * 0.06f;
                float nz = e.vz + e.x * swirl * 0.06f;
                e.vx = nx * 0.99f; e.vz = nz * 0.99f;
                e.vy = e.vy * 0.97f - 0.0006f; // damped, slight downward pull
            } else if (style == 5) {
                // Pixel: particles don't move; they only appear and expire.
                e.vx = e.vy = e.vz = 0f;
            } else {
                // Default: gentle orbit + slow rise.
                float swirl = 0.012f;
                float nx = e.vx - e.z * swirl;
                float nz = e.vz + e.x * swirl;
                e.vx = nx * 0.96f; e.vz = nz * 0.96f;
                e.vy = e.vy * 0.985f + 0.0015f;
            }
        }

        if (!alive) return; // no new effects while fading out

        // Embers; the spawn rate is scaled per style.
        if (a.shown >= EMBERS_FROM) {
            // Example: s = 1.0 with style 0 gives 1.54 embers per tick. A low intensity can make
            // the rate negative, which spawns none.
            float rate = (s - EMBERS_FROM + 0.15f) * 2.2f
                    * (style == 4 ? 0.7f : style == 5 ? 1.6f : style == 1 ? 0.5f : 1f);
            // The whole part always spawns and the fraction is a chance of one more: 1.54 gives 1
            // ember plus a 54% chance of a second.
            int count = (int) rate + (random.nextFloat() < (rate - (int) rate) ? 1 : 0);
            // Each aura holds at most 40 embers; further spawns this tick are dropped.
            for (int i = 0; i < count && a.embers.size() < 40; i++) a.embers.add(ember(a));
        }
        // The crackle style starts arcing at a lower strength.
        float arcsFrom = (style == 1) ? 0.40f : ARCS_FROM;
        // Arcs are skipped for the local player in first person.
        if (lightning && a.shown >= arcsFrom && !(a.self && a.firstPerson) && --a.arcCooldown <= 0) {
            // k can exceed 1 when intensity is above 1; the burst chance then saturates and the
            // cooldown uses min(1, k). Cooldowns start at 0, so the first arc fires on the first
            // eligible tick.
            float k = Math.max(0f, (s - arcsFrom) / (1f - arcsFrom));
            int burst = 1 + (random.nextFloat() < (k * 0.6f) ? 1 : 0); // burst size by strength
            // Cooldown examples: k = 0 gives 16–21 ticks; k = 1 gives 4–9, or 2–7 in the crackle
            // style.
            for (int i = 0; i < burst; i++) a.bolts.add(arc(a));
            // Stronger auras re-arm faster; crackle style faster still. Never below 2 ticks.
            a.arcCooldown = Math.max(2, Math.round((16 - 12 * Math.min(1f, k)) * (style == 1 ? 0.55f : 1f))
                    + random.nextInt(6));
        }
        // The occasional ground strike at the top strength tier.
        if (lightning && a.shown >= STRIKES_FROM && --a.strikeCooldown <= 0) {
            strike(a, feet);
            // Strikes repeat every 50–119 ticks while at the top tier.
            a.strikeCooldown = 50 + random.nextInt(70);
        }
    }

    /** An ember anchored to the player and rising from the body: a tight ring right at
     *  the feet, drifting up slowly. Other styles override the spawn. */
    private Ember ember(Aura a) {
        Ember e = new Ember();
        double ang = random.nextDouble() * Math.PI * 2;
        // The radius is 0.55–1.05 times the hitbox width.
        float r = a.width * (0.55f + random.nextFloat() * 0.5f); // hugs the hitbox
        e.x = e.px = (float) Math.cos(ang) * r;
        e.z = e.pz = (float) Math.sin(ang) * r;
        e.y = e.py = random.nextFloat() * a.height * 0.7f;       // from the feet up
        e.vx = (float) Math.cos(ang) * 0.004f;
        e.vz = (float) Math.sin(ang) * 0.004f;
        e.vy = 0.025f + random.nextFloat() * 0.03f;              // slow rise
        e.life = 22 + random.nextInt(20);
        e.size = 0.018f + random.nextFloat() * 0.02f;
        e.seed = random.nextInt(256);
        if (style == 2) {
            // Frost: spawn well outside the body and move tangentially (orbit).
            float far = 1.3f + random.nextFloat() * 0.8f;            // 1.3–2.1 blocks out
            e.x = e.px = (float) Math.cos(ang) * far;
            e.z = e.pz = (float) Math.sin(ang) * far;
            e.y = e.py = 0.2f + random.nextFloat() * a.height;       // mid-body band
            e.vx = -(float) Math.sin(ang) * 0.030f;                  // tangential (orbit)
            e.vz = (float) Math.cos(ang) * 0.030f;
            e.vy = 0f;                                               // holds vertical position
            e.life = 30 + random.nextInt(14);
            e.size = 0.03f + random.nextFloat() * 0.03f;
        } else if (style == 3) {
            // Bubble: start off the body (0.4–1.5 blocks out), high up, and fall.
            float rr = 0.4f + random.nextFloat() * 1.1f;
            e.x = e.px = (float) Math.cos(ang) * rr;
            e.z = e.pz = (float) Math.sin(ang) * rr;
            e.y = e.py = a.height * (0.6f + random.nextFloat() * 0.8f); // high, above the middle
            e.vz = 0f; e.vx = 0f; // fall STRAIGHT down
            e.vy = -0.018f - random.nextFloat() * 0.014f;
            e.life = 40 + random.nextInt(25);
            e.size = 0.035f + random.nextFloat() * 0.035f;
        } else if (style == 4) {
            // Spiral: spawn around the body with a strong tangential velocity.
            float rr = 0.6f + random.nextFloat() * 1.0f;
            e.x = e.px = (float) Math.cos(ang) * rr;
            e.z = e.pz = (float) Math.sin(ang) * rr;
            e.y = e.py = 0.5f + random.nextFloat() * (a.height + 0.5f);
            e.vx = -(float) Math.sin(ang) * 0.035f;                  // orbital tangent (strong)
            e.vz = (float) Math.cos(ang) * 0.035f;
            e.vy = 0.004f;
            e.life = 45 + random.nextInt(30);
            e.size = 0.04f + random.nextFloat() * 0.03f;
        } else if (style == 5) {
            // Pixel: static, short-lived motes snapped to a 1/6-block grid.
            float rr = 0.35f + random.nextFloat() * 0.8f;
            // Scaling by 6, rounding and dividing again snaps each coordinate to a multiple of 1/6
            // block.
            e.x = e.px = Math.round((float) Math.cos(ang) * rr * 6f) / 6f;
            e.z = e.pz = Math.round((float) Math.sin(ang) * rr * 6f) / 6f;
            e.y = e.py = Math.round(random.nextFloat() * (a.height + 0.3f) * 6f) / 6f;
            e.vx = e.vy = e.vz = 0f;
            e.life = 4 + random.nextInt(7);
            e.size = 0.03f + random.nextFloat() * 0.03f;
        }
        return e;
    }

    /** One jagged crackle arc hopping between two points around the body. */
    private Bolt arc(Aura a) {
        Bolt b = new Bolt();
        double a1 = random.nextDouble() * Math.PI * 2;
        // The end angle stays within ±1.2 rad of the start, so arcs hop around one side of the
        // body.
        double a2 = a1 + (random.nextDouble() - 0.5) * 2.4;
        float r1 = a.width * (0.95f + random.nextFloat() * 0.35f);
        // The end radius (1.2–2.1 × width) lies outside the start radius (0.95–1.3 × width), so
        // arcs reach outward.
        float r2 = a.width * (1.2f + random.nextFloat() * 0.9f);
        b.ax = (float) Math.cos(a1) * r1;
        b.az = (float) Math.sin(a1) * r1;
        b.ay = a.height * (0.15f + random.nextFloat() * 0.75f);
        b.bx = (float) Math.cos(a2) * r2;
        b.bz = (float) Math.sin(a2) * r2;
        // The factor runs from −0.35 to 0.65, so arcs lean upward.
        b.by = b.ay + (random.nextFloat() - 0.35f) * a.height * 0.6f;
        b.life = 4 + random.nextInt(3);
        b.seed = random.nextInt(256);
        b.width = 0.16f + random.nextFloat() * 0.08f;
        return b;
    }

    /** Rare ground-strike: a long bright bolt from the sky, a ground flash, and a sound. */
    private void strike(Aura a, Feet feet) {
        double ang = random.nextDouble() * Math.PI * 2;
        float r = 0.9f + random.nextFloat() * 0.9f;
        float gx = (float) Math.cos(ang) * r, gz = (float) Math.sin(ang) * r;
        Bolt b = new Bolt();
        b.strike = true;
        b.ax = gx * 0.35f + (random.nextFloat() - 0.5f) * 0.6f;
        // The strike starts 1.6–2.4 blocks above the head, near the axis, and ends on the ground
        // point.
        b.ay = a.height + 1.6f + random.nextFloat() * 0.8f;
        b.az = gz * 0.35f + (random.nextFloat() - 0.5f) * 0.6f;
        b.bx = gx;
        b.by = 0.02f;
        b.bz = gz;
        b.life = 5;
        b.seed = random.nextInt(256);
        b.width = 0.34f;
        a.bolts.add(b);

        Flash f = new Flash();
        f.x = gx;
        f.y = 0.04f;
        f.z = gz;
        f.life = 9;
        f.seed = random.nextInt(256);
        a.flashes.add(f);

        // Bolt and flash are added even when no feet position is known; only the sound needs world
        // coordinates.
        double[] p = feet == null ? null : feet.of(a.id);
        if (sounds && p != null) {
            // A failing sound adapter is swallowed so the tick loop over the other auras keeps
            // running.
            try {
                sound.play("aura_zap", p[0] + gx, p[1], p[2] + gz,
                    a.self ? 0.35f : 0.25f, 0.9f + random.nextFloat() * 0.25f);
            } catch (RuntimeException ignored) {}
        }
    }

    /** Reset every aura's arc and strike cooldowns so they can fire on the next tick. */
    public void boost() {
        // Cooldowns are decremented before the test, so 0 fires on the next step while the aura is
        // still in its tier.
        for (Aura a : auras.values()) { a.arcCooldown = 0; a.strikeCooldown = 0; }
    }

    /** The active aura style (0 normal · 1 crackle · 2 frost · 3 bubble · 4 spiral · 5 pixel). */
    public int style() { return style; }

    public Iterable<Aura> auras() { return auras.values(); }

    public int count() { return auras.size(); }

    /**
     * Particles vanish at once, with no fade.
     */
    public void clear() { auras.clear(); }

    int ticks() { return tick; }
}
