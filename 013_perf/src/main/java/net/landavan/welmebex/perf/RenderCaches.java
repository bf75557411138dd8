package net.landavan.welmebex.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.landavan.welmebex.perf.core.DebugTextCache;
import net.landavan.welmebex.perf.core.FrameStats;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.debug.DebugCustomRenderer;
import net.minecraft.client.gui.components.debug.DebugEntryFps;
import net.minecraft.client.gui.components.debug.DebugFact;
import net.minecraft.client.gui.components.debug.DebugGroup;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Caches for rendering work: the F3 screen text, the block-entity and entity light lookups,
 * and the entity shadow blocks. {@link #frame} is handed the current nanotime once per frame
 * and advances the cache epoch.
 *
 * <p>The whole class is a no-op when Polydium is installed.
 */
public final class RenderCaches {
	/**
	 * These values index NAMES, FAILED and Bench.NS, so they must stay within 0..3.
	 */
	public static final int DEBUG = 0;
	public static final int BLOCK_ENTITY_LIGHT = 1;
	public static final int ENTITY_LIGHT = 2;
	public static final int SHADOW = 3;

	private static final String[] NAMES = {"debug text", "block entity light", "entity light", "shadow blocks"};
	private static final boolean[] FAILED = new boolean[4];

	// Length of one cache epoch.
	private static final long EPOCH_NS = 50_000_000L;

	private static final DebugTextCache<DebugScreenEntry> DEBUG_TEXT = new DebugTextCache<>();
	private static final Long2ObjectOpenHashMap<Object> SHADOW_BLOCKS = new Long2ObjectOpenHashMap<>();
	// Marks a block that casts no shadow; null in the map means not looked up yet.
	private static final Object NO_SHADOW = new Object();

	/**
	 * Compared by identity with the level passed to shadowPiece.
	 */
	private static net.minecraft.world.level.Level shadowLevel;
	private static int shadowEpoch;

	private static int epoch = 1;
	private static long epochStartNs;

	private static final boolean CONFLICT = FabricLoader.getInstance().isModLoaded("polydium");

	static {
		if (CONFLICT) {
			System.out.println("[WelmeBex Perf] Polydium is installed: the render caches of WelmeBex Perf stay off");
		}
	}

	private RenderCaches() {}

	/** Per-feature gate: no conflicting mod, not failed once, not benched off, switched on in the config. */
	public static boolean enabled(int feature) {
		if (CONFLICT || FAILED[feature] || Bench.cachesOff()) {
			return false;
		}
		PerfConfigView config = PerfConfigView.INSTANCE;
		return switch (feature) {
			case DEBUG -> config.debugTextMs() > 0;
			case BLOCK_ENTITY_LIGHT -> config.blockEntityLight();
			case ENTITY_LIGHT -> config.entityLight();
			case SHADOW -> config.shadow();
			default -> false;
		};
	}

	public static void fail(int feature, Throwable error) {
		if (!FAILED[feature]) {
			FAILED[feature] = true;
			System.out.println(
				"[WelmeBex Perf] render cache '" + NAMES[feature] + "' switched off after an error: " + error);
		}
		// Both caches are cleared whatever feature failed.
		DEBUG_TEXT.clear();
		SHADOW_BLOCKS.clear();
	}

	// Called once per frame; starts a new epoch every EPOCH_NS or when the clock goes backwards.
	static void frame(long nowNs) {
		Bench.frame(nowNs);
		nowNs = Bench.clockNs(nowNs);
		if (nowNs - epochStartNs >= EPOCH_NS || nowNs < epochStartNs) {
			epochStartNs = nowNs;
			// Wraps to 1 instead of overflowing, which keeps 0 out of the epoch range.
			epoch = epoch == Integer.MAX_VALUE ? 1 : epoch + 1;
		}
	}

	/** The current epoch: a buffered value is valid only while it lasts. */
	public static int epoch() {
		return epoch;
	}

	/** Ages the F3 cache, or clears it when the cache is off. */
	public static void debugFrame(Object level) {
		if (enabled(DEBUG)) {
			DEBUG_TEXT.frame(Bench.clockNs(System.nanoTime()) / 1_000_000L, PerfConfigView.INSTANCE.debugTextMs(), level);
		} else {
			DEBUG_TEXT.clear();
		}
	}

	/** Serves or records one F3 entry. */
	public static void debugEntry(
		DebugScreenEntry entry,
		DebugScreenDisplayer out,
		net.minecraft.world.level.Level level,
		LevelChunk client,
		LevelChunk server,
		Operation<Void> original
	) {
		// Returns 0 when the bench is off. Stop then ignores it.
		long t0 = Bench.start();
		try {
			if (!enabled(DEBUG) || PASS_THROUGH.contains(entry.getClass())) {
				original.call(entry, out, level, client, server);
				return;
			}
			List<DebugTextCache.Op> cached;
			try {
				cached = DEBUG_TEXT.cached(entry);
				if (cached != null) {
					replay(cached, out);
					return;
				}
			} catch (RuntimeException | LinkageError e) {
				fail(DEBUG, e);
				original.call(entry, out, level, client, server);
				return;
			}
			DebugTextCache.Recorder recorder = new DebugTextCache.Recorder();
			try {
				// An entry that casts its displayer can't be recorded; its class is passed
				// through from now on.
				original.call(entry, new Recording(out, recorder), level, client, server);
			} catch (ClassCastException e) {
				PASS_THROUGH.add(entry.getClass());
				System.out.println("[WelmeBex Perf] F3 entry " + entry.getClass().getName()
					+ " is not cached (another mod casts its displayer)");
				return;
			}
			// Stores only after the entry ran to completion, so a partial recording is never
			// replayed.
			DEBUG_TEXT.store(entry, recorder.ops());
		} finally {
			Bench.stop(DEBUG, t0);
		}
	}

	// Entry classes that are always rendered directly, never cached.
	private static final Set<Class<?>> PASS_THROUGH = ConcurrentHashMap.newKeySet();
	static {
		PASS_THROUGH.add(DebugEntryFps.class);
	}

	private static void replay(List<DebugTextCache.Op> ops, DebugScreenDisplayer out) {
		for (DebugTextCache.Op op : ops) {
			switch (op.kind()) {
				case 0 -> out.addPriorityLine((String) op.value());
				case 2 -> out.addToGroup((DebugGroup) op.group(), (Collection<String>) op.value());
				case 3 -> out.addToGroup((DebugGroup) op.group(), (String) op.value());
				case 4 -> {
					Object[] fact = (Object[]) op.value();
					Component text = (Component) fact[1];
					out.addFactToGroup((DebugGroup) op.group(), (String) fact[0], f -> f.text(text));
				}
				default -> out.addToGroup((DebugGroup) op.group(), (DebugCustomRenderer) op.value());
			}
		}
	}

	/** Forwards every call to the real displayer and records it. */
	private record Recording(DebugScreenDisplayer out, DebugTextCache.Recorder recorder) implements DebugScreenDisplayer {
		@Override
		public void addPriorityLine(String line) {
			this.out.addPriorityLine(line);
			this.recorder.priority(line);
		}

		@Override
		public void addToGroup(DebugGroup group, Collection<String> lines) {
			this.out.addToGroup(group, lines);
			this.recorder.group(group, lines);
		}

		@Override
		public void addToGroup(DebugGroup group, String line) {
			this.out.addToGroup(group, line);
			this.recorder.group(group, line);
		}

		@Override
		public void addFactToGroup(DebugGroup group, String name, Consumer<DebugFact> filler) {
			// The filler runs once here and its text is kept. Replay then shows the same fact
			// without running the filler again.
			DebugFact fact = new DebugFact();
			filler.accept(fact);
			Component text = fact.result();
			this.out.addFactToGroup(group, name, f -> f.text(text));
			// Kinds 4 and 5 must match the replay switch. Kind 4 is the fact case, and any kind
			// not matched there is replayed as a custom renderer.
			this.recorder.other(4, group, new Object[] {name, text});
		}

		@Override
		public void addToGroup(DebugGroup group, DebugCustomRenderer renderer) {
			this.out.addToGroup(group, renderer);
			this.recorder.other(5, group, renderer);
		}
	}

	/** Light buffer a caller object carries. {@code packed} is {@code epoch << 32 | light}. */
	public interface LightSlot {
		long welmebex$light();

		void welmebex$light(long packed);
	}

	/**
	 * The buffered light of {@code holder} for the current epoch, or {@link #MISS}. 0 is a real
	 * light value, so it cannot double as the miss marker.
	 */
	public static int cachedLight(int feature, Object holder) {
		if (!(holder instanceof LightSlot slot) || !enabled(feature)) {
			return MISS;
		}
		long stored = slot.welmebex$light();
		// The high 32 bits hold the epoch the light was stored in, the low 32 bits the light.
		// Epoch starts at 1 and wraps to 1, so it is never 0, and a packed value of 0 never counts
		// as a hit.
		return (int) (stored >>> 32) == epoch ? (int) stored : MISS;
	}

	public static void storeLight(Object holder, int light) {
		if (holder instanceof LightSlot slot) {
			// The mask stops a negative light from sign-extending into the epoch bits. Without it,
			// light -1 would set the high half to all ones.
			slot.welmebex$light(((long) epoch << 32) | (light & 0xFFFF_FFFFL));
		}
	}

	/**
	 * Callers must test for MISS before using the value as light.
	 */
	public static final int MISS = Integer.MIN_VALUE;

	public static final class Bench {
		static final boolean ON = Boolean.getBoolean("welmebex.perf.bench");
		private static final long DELAY_NS = Long.getLong("welmebex.perf.benchDelayS", 60) * 1_000_000_000L;
		private static final long PHASE_NS = Long.getLong("welmebex.perf.benchPhaseS", 20) * 1_000_000_000L;
		private static final int PHASES = Integer.getInteger("welmebex.perf.benchPhases", 8);
		// Optional file trigger: the bench starts once this path exists.
		private static final String TRIGGER = System.getProperty("welmebex.perf.benchTrigger");
		private static int checks;

		// Time spent per region, indexed by the feature constants.
		private static final long[] NS = new long[4];

		private static final FrameStats STATS = new FrameStats();
		private static long firstNs;
		private static long phaseStartNs;
		private static long lastNs;
		private static int phase = -1;
		private static boolean off;

		private static final double SIM_FPS =
			Double.parseDouble(System.getProperty("welmebex.perf.benchSimFps", "0"));
		private static long simFrames;

		// Simulated time derived from the frame count when SIM_FPS is set, the given clock otherwise.
		static long clockNs(long nowNs) {
			// Requires Bench.frame to count this frame first. Example: SIM_FPS 60 at frame 120
			// gives 2,000,000,000 ns.
			return ON && SIM_FPS > 0 ? (long) (simFrames * 1e9 / SIM_FPS) : nowNs;
		}

		static boolean cachesOff() {
			return ON && off;
		}

		public static long start() {
			return ON ? System.nanoTime() : 0L;
		}

		public static void stop(int region, long t0) {
			if (ON) {
				NS[region] += System.nanoTime() - t0;
			}
		}

		// Runs PHASES phases of PHASE_NS each, caches off in even phases and on in odd ones,
		// and prints one report line per phase.
		static void frame(long nowNs) {
			if (!ON) {
				return;
			}
			simFrames++;
			nowNs = clockNs(nowNs);
			// A zero timestamp means no frame has been seen yet.
			if (firstNs == 0) {
				firstNs = nowNs;
			}
			// Frame times are counted only while a phase runs and after a first timestamp exists.
			if (phase >= 0 && phase < PHASES && lastNs != 0) {
				STATS.add((nowNs - lastNs) / 1e6);
			}
			lastNs = nowNs;
			if (phase < 0) {
				boolean ready;
				if (TRIGGER != null) {
					// Checks the file only every 30th frame.
					ready = ++checks % 30 == 0 && Files.exists(Path.of(TRIGGER));
				} else {
					ready = nowNs - firstNs >= DELAY_NS;
				}
				if (ready) {
					begin(0, nowNs);
				}
				return;
			}
			if (phase < PHASES && nowNs - phaseStartNs >= PHASE_NS) {
				// Keeps the per-frame averages from dividing by zero when a phase saw no frames.
				int frames = Math.max(1, STATS.count());
				System.out.printf(Locale.ROOT,
					"[WelmeBex Perf][bench] phase %d caches %s: %d frames, avg %.2f fps, 1%% low %.2f fps, us/frame: debug %.1f, be-light %.1f, entity-light %.1f, shadow %.1f%n",
					phase, off ? "OFF" : "ON", STATS.count(), STATS.averageFps(), STATS.onePercentLowFps(),
					NS[DEBUG] / 1000.0 / frames, NS[BLOCK_ENTITY_LIGHT] / 1000.0 / frames,
					NS[ENTITY_LIGHT] / 1000.0 / frames, NS[SHADOW] / 1000.0 / frames);
				begin(phase + 1, nowNs);
				// Phase stays at PHASES after this, so recording and reporting stop, and the caches
				// are on again.
				if (phase == PHASES) {
					System.out.println("[WelmeBex Perf][bench] done");
				}
			}
		}

		private static void begin(int next, long nowNs) {
			phase = next;
			// Even phases run without caches, so phase 0 is the baseline.
			off = next < PHASES && next % 2 == 0;
			phaseStartNs = nowNs;
			STATS.reset();
			Arrays.fill(NS, 0L);
			// Each phase starts with empty caches, so no phase reuses entries from the one before.
			DEBUG_TEXT.clear();
			SHADOW_BLOCKS.clear();
		}
	}

	private record ShadowBlock(VoxelShape shape, float brightness) {}

	/**
	 * Adds the shadow piece for the block below {@code pos}, with the block lookup cached per
	 * level and epoch.
	 */
	public static void shadowPiece(
		Object renderer,
		EntityRenderState state,
		net.minecraft.world.level.Level level,
		float radius,
		BlockPos.MutableBlockPos pos,
		ChunkAccess chunk,
		Operation<Void> original
	) {
		if (!enabled(SHADOW)) {
			original.call(renderer, state, level, radius, pos, chunk);
			return;
		}
		Object block;
		try {
			// Keys are packed positions only, so entries from another level or an older epoch must
			// be dropped before any lookup.
			if (level != shadowLevel || shadowEpoch != epoch) {
				SHADOW_BLOCKS.clear();
				shadowLevel = level;
				shadowEpoch = epoch;
			}
			long key = pos.asLong();
			block = SHADOW_BLOCKS.get(key);
			// Negative lookups are stored as NO_SHADOW, so a block without a shadow is also looked
			// up only once per epoch.
			if (block == null) {
				block = shadowBlock(level, pos, chunk);
				SHADOW_BLOCKS.put(key, block);
			}
		} catch (RuntimeException | LinkageError e) {
			fail(SHADOW, e);
			original.call(renderer, state, level, radius, pos, chunk);
			return;
		}
		if (block == NO_SHADOW) {
			return;
		}
		ShadowBlock shadowBlock = (ShadowBlock) block;
		// Only the block lookup is cached. Alpha depends on the entity height and radius, so it is
		// computed on every call. Example: radius 1, state.y 64.4, pos y 64 gives offset 0.8 and
		// alpha 0.4 times brightness.
		float offset = radius - (float) (state.y - pos.getY()) * 0.5F;
		float alpha = Math.clamp(offset * 0.5F * shadowBlock.brightness, 0.0F, 1.0F);
		float rx = (float) (pos.getX() - state.x);
		float ry = (float) (pos.getY() - 1 - state.y);
		float rz = (float) (pos.getZ() - state.z);
		state.shadowPieces.add(new EntityRenderState.ShadowPiece(rx, ry, rz, shadowBlock.shape, alpha));
	}

	private static Object shadowBlock(net.minecraft.world.level.Level level, BlockPos.MutableBlockPos pos, ChunkAccess chunk) {
		BlockPos below = pos.below();
		BlockState state = chunk.getBlockState(below);
		if (state.getRenderShape() == RenderShape.INVISIBLE) {
			return NO_SHADOW;
		}
		int light = level.getMaxLocalRawBrightness(pos);
		// The light is read at pos itself, not at the block below. Light 3 or less casts no
		// shadow.
		if (light <= 3) {
			return NO_SHADOW;
		}
		if (!state.isCollisionShapeFullBlock(chunk, below)) {
			return NO_SHADOW;
		}
		VoxelShape shape = state.getShape(chunk, below);
		if (shape.isEmpty()) {
			return NO_SHADOW;
		}
		return new ShadowBlock(shape, Lightmap.getBrightness(level.dimensionType(), light));
	}

	/** The config values the caches read. */
	record PerfConfigView() {
		static final PerfConfigView INSTANCE = new PerfConfigView();

		int debugTextMs() {
			return PerfClientMod.CONFIG.debugTextMs;
		}

		boolean blockEntityLight() {
			return PerfClientMod.CONFIG.blockEntityLightCache;
		}

		boolean entityLight() {
			return PerfClientMod.CONFIG.entityLightCache;
		}

		boolean shadow() {
			return PerfClientMod.CONFIG.shadowCache;
		}
	}
}
