package net.landavan.welmebex.client.fx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The WelmeBex aura: a per-player column of energy, lightning, embers and
 * sky strikes for anyone ranked 900+ Elo.
 *
 * <p>Everything here is pure model code with no Minecraft or LWJGL types:</p>
 * <ul>
 *   <li>the world renderer just reads the geometry ({@link Aura}, and the
 *       emitted {@link Bolt}/{@link Ember}/{@link Flash}) and draws it;</li>
 *   <li>sound goes through the {@link Sound} hook and feet position comes from
 *       the {@link Feet} supplier, so the model never touches the world.</li>
 * </ul>
 *
 * <h3>Lifecycle</h3>
 * {@link #report} marks a player "seen" this tick, {@link #tick} fades
 * what should not be shown and retires what is gone (so an aura that stops
 * being reported dies out instead of blinking off), and the renderer
 * just draws {@link #auras()}.
 *
 * <h3>Performance</h3>
 * The budget is small and bounded: the aura count is capped, the ember pool
 * per aura is capped, embers only appear from {@link #EMBERS_FROM}, arcs from
 * {@link #ARCS_FROM} and sky strikes from {@link #STRIKES_FROM}.
 */
public final class AuraFx {

	public static final float SHELL_FROM = 0.25f;
	/** Shown strength from which embers spawn. */
	public static final float EMBERS_FROM = 0.45f;
	/** Shown strength from which arcs fire (the storm style starts lower). */
	public static final float ARCS_FROM = 0.65f;
	/** Shown strength from which sky strikes fall near the player. */
	public static final float STRIKES_FROM = 0.88f;
	/**
	 * Limits only the creation of new auras in report. Auras that already exist keep updating.
	 */
	private static final int MAX_AURAS = 12;

	// ---- geometry the renderer draws --------------------------------------

	/** One lightning arc, or a sky strike when {@code strike} is set. */
	public static final class Bolt {
		public float ax, ay, az; // endpoint a (feet space: x,z from player, y up)
		public float bx, by, bz; // endpoint b
		public int seed;         // fixed per bolt
		public int age;
		public int life;
		public float width;
		public boolean strike;   // sky bolt rather than a shell arc
	}

	public static final class Ember {
		public float x, y, z;    // feet space; (px,py,pz) is last tick's position
		public float px, py, pz;
		public float vx, vy, vz;
		public int age, life;
		public float size;
		public int seed;
	}

	public static final class Flash {
		public float x, y, z;
		public int age, life;
		public int seed;
	}

	/** One player's aura state, kept across ticks. */
	public static final class Aura {
		public int id;                   // player id, as passed to Feet
		public boolean self, firstPerson;
		public float strength;           // target intensity 0..1
		public float shown;              // current, faded intensity
		public float prevShown;          // shown last tick, for partial-tick interpolation
		public int color;                // 0xRRGGBB
		public float height = 1.8f;
		public float width = 0.6f;
		public int seed;
		public int age;                  // ticks this aura has existed

		public final List<Bolt> bolts = new ArrayList<>();
		public final List<Ember> embers = new ArrayList<>();
		public final List<Flash> flashes = new ArrayList<>();

		// internal scheduling
		int seenTick;                    // last AuraFx tick this player was reported
		int arcCooldown;
		int strikeCooldown;
	}

	// ---- host hooks --------------------------------------------------------

	public interface Sound {
		/** Play at the world position (x, feetY, z), in blocks. */
		void play(String id, double x, double feetY, double z, float volume, float pitch);
	}

	/** Supplies the feet position of the player an aura belongs to,
	 * as {@code [x, feetY, z]}, or null if that player is gone. */
	public interface Feet {
		double[] of(int netId);
	}

	/**
	 * A shared instance for the client. Tests can construct their own with a seeded Random.
	 */
	private static final AuraFx INSTANCE = new AuraFx(new Random());

	private final Random random;
	private final Map<Integer, Aura> auras = new HashMap<>();
	private Sound sound = (id, x, y, z, v, p) -> {};
	private boolean lightning = true;
	private boolean sounds = true;
	private float intensity = 1f;
	private int style;
	private int tick;

	public AuraFx(Random random) {
		this.random = random;
	}

	public static AuraFx get() {
		return INSTANCE;
	}

	public void setSound(Sound sound) {
		this.sound = sound == null ? (id, x, y, z, v, p) -> {} : sound;
	}

	public void configure(boolean lightning, boolean sounds, double intensity) {
		// Keeps the current style.
		configure(lightning, sounds, intensity, style);
	}

	public void configure(boolean lightning, boolean sounds, double intensity, int style) {
		this.style = style;
		this.lightning = lightning;
		this.sounds = sounds;
		// Clamped to 0.3..1.5. It scales the spawn rates and arc timing, but not the shown
		// thresholds.
		this.intensity = (float) Math.max(0.3, Math.min(1.5, intensity));
	}

	// ---- feed --------------------------------------------------------------

	/**
	 * Map an elo rating to aura strength. Nothing below 900 (normal players get
	 * no aura at all); from there it climbs, and it saturates at 2000, so
	 * everything above 2000 looks the same.
	 */
	public static float strengthForElo(int elo) {
		if (elo < 900) return 0f;
		// 900 maps to 0, which is then raised to the floor of 0.08 so a ranked player still gets a
		// visible aura. 1450 maps to 0.5, and 2000 or higher maps to 1.
		return Math.max(0.08f, Math.min(1f, (elo - 900) / 1100f));
	}

	/**
	 * Scale a colour to full brightness: the brightest channel becomes 255
	 * while the ratio between the channels is kept.
	 */
	public static int glowColor(int rgb) {
		int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
		// Stretch toward the top: greys become near-white so they read as light.
		int max = Math.max(1, Math.max(r, Math.max(g, b)));
		float k = 255f / max;
		r = Math.min(255, Math.round(r * k));
		g = Math.min(255, Math.round(g * k));
		b = Math.min(255, Math.round(b * k));
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Report one player's aura for this tick. The shown strength fades toward
	 * {@code strength} rather than snapping, so a new aura fades in smoothly
	 * instead of popping.
	 */
	public void report(int id, boolean self, boolean firstPerson, float strength, int color,
			float height, float width) {
		// An existing aura is updated even at strength 0; that is how it fades out.
		Aura a = auras.get(id);
		if (a == null) {
			if (strength <= 0f) return; // don't spawn an aura with no strength
			if (auras.size() >= MAX_AURAS) return; // hard cap
			a = new Aura();
			a.id = id;
			a.seed = random.nextInt(256);
			auras.put(id, a);
		}
		a.self = self;
		a.firstPerson = firstPerson;
		a.strength = Math.max(0f, Math.min(1f, strength));
		a.color = color & 0xFFFFFF;
		a.height = height;
		a.width = width;
		a.seenTick = tick;
	}

	// ---- simulation --------------------------------------------------------

	public void tick(Feet feet) {
		tick++;
		for (Iterator<Aura> it = auras.values().iterator(); it.hasNext(); ) {
			Aura a = it.next();
			// tick has already been incremented, so a report made between ticks carries tick - 1.
			// This gives one tick of slack before the fade-out starts.
			boolean seen = a.seenTick == tick - 1 || a.seenTick == tick;
			// Seen this tick or last: fade to the reported strength; otherwise to
			// zero, so the aura dies out instead of blinking when hidden / out of
			// range.
			float target = seen ? a.strength : 0f;
			a.prevShown = a.shown;
			// Eases 12% of the remaining gap per tick. From 0 toward 1 that is 0.12, then 0.226,
			// and so on. The snap below makes shown reach exactly 0, which the removal check
			// requires.
			a.shown += (target - a.shown) * 0.12f;
			if (Math.abs(target - a.shown) < 0.004f) a.shown = target;
			a.age++;

			// Fully faded and empty: forget it, free the cap slot.
			if (!seen && a.shown <= 0f && a.bolts.isEmpty() && a.embers.isEmpty() && a.flashes.isEmpty()) {
				it.remove();
				continue;
			}
			step(a, seen, feet);
		}
	}

	private void step(Aura a, boolean alive, Feet feet) {
		// s can exceed 1 when intensity is above 1. Thresholds compare the unscaled shown value,
		// while rates use s.
		float s = a.shown * intensity;

		// --- ages / integration ------------------------------------------
		for (int i = a.bolts.size() - 1; i >= 0; i--) {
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
			// The previous position is saved before moving, for partial-tick interpolation.
			e.px = e.x; e.py = e.y; e.pz = e.z;
			e.x += e.vx; e.y += e.vy; e.z += e.vz;
			if (style == FxStyle.VOID) {
				// pulled toward the centre:
				float nx = e.vx * 0.985f - e.x * 0.004f;
				float nz = e.vz * 0.985f - e.z * 0.004f;
				// tangential twist keeps them orbiting instead of piling up
				nx -= e.z * 0.006f;
				nz += e.x * 0.006f;
				e.vx = nx; e.vz = nz;
			} else if (style == FxStyle.FROST) {
				// snowflakes wobble sideways as they fall:
				e.vx += (float) Math.sin((e.age + e.seed) * 0.35) * 0.0012f;
				e.vz += (float) Math.cos((e.age + e.seed) * 0.29) * 0.0012f;
			} else if (style == FxStyle.SAKURA) {
				// petals swirl slowly and sink:
				float swirl = 0.035f;
				float nx = e.vx - e.z * swirl * 0.06f;
				float nz = e.vz + e.x * swirl * 0.06f;
				e.vx = nx * 0.99f; e.vz = nz * 0.99f;
				e.vy = e.vy * 0.97f - 0.0006f;
			} else if (style == FxStyle.GLITCH) {
				// pixels stay where they spawned until they die:
				e.vx = 0; e.vy = 0; e.vz = 0;
			} else {
				// ember / storm rise and spiral gently
				float swirl = 0.012f;
				float nx = e.vx - e.z * swirl;
				float nz = e.vz + e.x * swirl;
				e.vx = nx * 0.96f; e.vz = nz * 0.96f;
				e.vy = e.vy * 0.985f + 0.0015f;
			}
		}

		if (!alive) return; // a dying aura only lets what it already made finish its life

		// --- embers ------------------------------------------------------
		if (a.shown >= EMBERS_FROM) {
			// spawn rate climbs with strength; cap the live pool
			float rate = (s - EMBERS_FROM + 0.15f) * 2.2f
					* (style == FxStyle.SAKURA ? 0.7f : style == FxStyle.GLITCH ? 1.6f : style == FxStyle.STORM ? 0.5f : 1f);
			// The fractional part becomes a probability. A rate of 1.3 gives one ember plus a 30%
			// chance of a second.
			int spawn = (int) rate + (random.nextFloat() < rate - (int) rate ? 1 : 0);
			for (int i = 0; i < spawn && a.embers.size() < 40; i++) a.embers.add(ember(a));
		}

		// --- lightning -----------------------------------------------------
		// Never blinds the first person who is wearing it.
		float arcsFrom = style == FxStyle.STORM ? 0.4f : ARCS_FROM;
		if (lightning && a.shown >= arcsFrom && !(a.self && a.firstPerson)) {
			// The cooldown only counts down while arcs are allowed. A new aura starts at 0, so it
			// fires on its first eligible tick.
			if (--a.arcCooldown <= 0) {
				// k is 0 at the threshold and 1 at s = 1. It can exceed 1 with high intensity, so
				// it is clamped below where it matters.
				float k = Math.max(0, (s - arcsFrom) / (1f - arcsFrom));
				int burst = 1 + (random.nextFloat() < k * 0.6f ? 1 : 0);
				for (int i = 0; i < burst; i++) a.bolts.add(arc(a));
				// busier as it climbs; storm style crackles more often
				a.arcCooldown = Math.max(2, Math.round((16 - 12 * Math.min(1f, k)) * (style == FxStyle.STORM ? 0.55f : 1f))
						+ random.nextInt(6));
			}
		}

		// --- sky strikes -----------------------------------------------------
		if (lightning && a.shown >= STRIKES_FROM) {
			if (--a.strikeCooldown <= 0) {
				strike(a, feet);
				a.strikeCooldown = 50 + random.nextInt(70); // 50-119 ticks per player
			}
		}
	}

	private Ember ember(Aura a) {
		Ember e = new Ember();
		double ang = random.nextDouble() * Math.PI * 2;
		float r = a.width * (0.55f + random.nextFloat() * 0.5f);
		// Setting the previous position equal to the start keeps the first frame from
		// interpolating from the origin.
		e.x = e.px = (float) Math.cos(ang) * r;
		e.z = e.pz = (float) Math.sin(ang) * r;
		e.y = e.py = random.nextFloat() * a.height * 0.7f;
		e.vx = (float) Math.cos(ang) * 0.004f;
		e.vz = (float) Math.sin(ang) * 0.004f;
		e.vy = 0.025f + random.nextFloat() * 0.03f;
		e.life = 22 + random.nextInt(20);
		e.size = 0.018f + random.nextFloat() * 0.02f;
		e.seed = random.nextInt(256);
		if (style == FxStyle.VOID) {
			float far = 1.3f + random.nextFloat() * 0.8f;
			e.x = e.px = (float) Math.cos(ang) * far;
			e.z = e.pz = (float) Math.sin(ang) * far;
			e.y = e.py = 0.2f + random.nextFloat() * a.height;
			e.vx = -(float) Math.sin(ang) * 0.03f; // tangential, so they orbit inward
			e.vz = (float) Math.cos(ang) * 0.03f;
			e.vy = 0;
			e.life = 30 + random.nextInt(14);
			e.size = 0.03f + random.nextFloat() * 0.03f;
		} else if (style == FxStyle.FROST) {
			float rr = 0.4f + random.nextFloat() * 1.1f; // snow falls from up high
			e.x = e.px = (float) Math.cos(ang) * rr;
			e.z = e.pz = (float) Math.sin(ang) * rr;
			e.y = e.py = a.height * (0.6f + random.nextFloat() * 0.8f);
			e.vx = 0; e.vz = 0;
			e.vy = -0.018f - random.nextFloat() * 0.014f;
			e.life = 40 + random.nextInt(25);
			e.size = 0.035f + random.nextFloat() * 0.035f;
		} else if (style == FxStyle.SAKURA) {
			float rr = 0.6f + random.nextFloat() * 1.0f; // drift around the player
			e.x = e.px = (float) Math.cos(ang) * rr;
			e.z = e.pz = (float) Math.sin(ang) * rr;
			e.y = e.py = 0.5f + random.nextFloat() * (a.height + 0.5f);
			// tangential start velocity:
			e.vx = -(float) Math.sin(ang) * 0.035f;
			e.vz = (float) Math.cos(ang) * 0.035f;
			e.vy = 0.004f; // hang, then fall
			e.life = 45 + random.nextInt(30);
			e.size = 0.04f + random.nextFloat() * 0.03f; // bigger than embers
		} else if (style == FxStyle.GLITCH) {
			float rr = 0.35f + random.nextFloat() * 0.8f;
			// spawn on a 1/6-block grid
			e.x = e.px = Math.round((float) Math.cos(ang) * rr * 6) / 6f;
			e.z = e.pz = Math.round((float) Math.sin(ang) * rr * 6) / 6f;
			e.y = e.py = Math.round(random.nextFloat() * (a.height + 0.3f) * 6) / 6f;
			e.vx = 0; e.vy = 0; e.vz = 0; // pixels do not fly around
			e.life = 4 + random.nextInt(7); // visible for a few ticks
			e.size = 0.03f + random.nextFloat() * 0.03f;
		}
		return e;
	}

	private Bolt arc(Aura a) {
		// From a point on the shell out to a nearby point a little further out.
		Bolt b = new Bolt();
		double a1 = random.nextDouble() * Math.PI * 2;
		// The outer endpoint stays within plus or minus 1.2 radians of the inner one.
		double a2 = a1 + (random.nextDouble() - 0.5) * 2.4;
		float r1 = a.width * (0.95f + random.nextFloat() * 0.35f);
		float r2 = a.width * (1.2f + random.nextFloat() * 0.9f);
		b.ax = (float) Math.cos(a1) * r1;
		b.az = (float) Math.sin(a1) * r1;
		b.ay = a.height * (0.15f + random.nextFloat() * 0.75f);
		b.bx = (float) Math.cos(a2) * r2;
		b.bz = (float) Math.sin(a2) * r2;
		// The factor runs from -0.35 to +0.65, so arcs lean upward.
		b.by = b.ay + (random.nextFloat() - 0.35f) * a.height * 0.6f;
		b.life = 4 + random.nextInt(3);
		b.seed = random.nextInt(256);
		b.width = 0.16f + random.nextFloat() * 0.08f;
		return b;
	}

	private void strike(Aura a, Feet feet) {
		// A sky bolt down to a ground point near this player, plus a ground flash.
		double ang = random.nextDouble() * Math.PI * 2;
		float r = 0.9f + random.nextFloat() * 0.9f;
		float gx = (float) Math.cos(ang) * r;
		float gz = (float) Math.sin(ang) * r;

		Bolt b = new Bolt();
		b.strike = true;
		b.ax = gx * 0.35f + (random.nextFloat() - 0.5f) * 0.6f;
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
		f.x = gx; f.y = 0.04f; f.z = gz;
		f.life = 9;
		f.seed = random.nextInt(256);
		a.flashes.add(f);

		// The bolt and flash are added even without a feet position. Only the sound needs world
		// coordinates.
		double[] p = feet == null ? null : feet.of(a.id);
		if (sounds && p != null) {
			try {
				sound.play("aura_zap", p[0] + gx, p[1], p[2] + gz,
						a.self ? 0.35f : 0.25f, 0.9f + random.nextFloat() * 0.25f);
			} catch (RuntimeException ignored) {
				// sound is cosmetic; never let it break the simulation
			}
		}
	}

	/**
	 * Trigger an instant aura flourish. Zeroing the arc and strike cooldowns
	 * makes the next tick fire lightning immediately wherever the shown
	 * strength allows it, instead of waiting out the idle timers.
	 */
	public void boost() {
		// Affects only auras that already exist. Lightning still needs shown strength at or above
		// its thresholds.
		for (Aura a : auras.values()) {
			a.arcCooldown = 0;
			a.strikeCooldown = 0;
		}
	}

	// ---- read --------------------------------------------------------------

	/** The current visual style id (see {@link FxStyle}). */
	public int style() {
		return style;
	}

	public Iterable<Aura> auras() {
		// This is the map's live view, not a copy. It changes as report and tick add or remove
		// auras.
		return auras.values();
	}

	public int count() {
		return auras.size();
	}

	public void clear() {
		auras.clear();
	}

	/** Current AuraFx tick counter. */
	int ticks() {
		return tick;
	}
}
