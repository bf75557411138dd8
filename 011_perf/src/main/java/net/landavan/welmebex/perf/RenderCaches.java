package net.landavan.welmebex.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.landavan.welmebex.perf.core.DebugTextCache;
import net.landavan.welmebex.perf.core.FrameStats;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Feature-gated render caches around per-frame work:
 *
 * <ul>
 *   <li>{@code debugTextMs} — debug screen entry text ({@link DebugTextCache}).</li>
 *   <li>{@code blockEntityLightCache} — light for block entities.</li>
 *   <li>{@code entityLightCache} — light for entities ({@link LightSlot}).</li>
 *   <li>{@code shadowCache} — the block lookup of shadow pieces.</li>
 * </ul>
 *
 * The shared invalidation signal is a 50 ms {@code epoch} (~one tick). Each
 * cache can be measured with the {@code -Delotiers.perf.bench} harness
 * (see {@link Bench}).
 */
public final class RenderCaches {

    private RenderCaches() {}

    /** With Polydium installed the caches stay off. */
    private static final boolean CONFLICT =
            FabricLoader.getInstance().isModLoaded("polydium");

    static {
        if (CONFLICT)
            System.out.println("[WelmeBex Perf] Polydium is installed: the render caches of WelmeBex Perf stay off");
    }

    // ---- feature gates (live from the perf config) ---------------------------

    public static final int DEBUG = 0, BLOCK_ENTITY_LIGHT = 1, ENTITY_LIGHT = 2, SHADOW = 3;
    private static final String[] NAMES = {"debug text", "block entity light", "entity light", "shadow blocks"};
    private static final boolean[] FAILED = new boolean[4];

    /** True while the feature is switched on and has never failed. */
    public static boolean enabled(int feature) {
        // A feature that failed once stays off until restart. The config is re-read on every call,
        // so toggling it applies at once.
        if (CONFLICT || FAILED[feature] || Bench.cachesOff())
            return false;
        PerfConfigView c = PerfConfigView.INSTANCE;
        return switch (feature) {
            case DEBUG -> c.debugTextMs() > 0;
            case BLOCK_ENTITY_LIGHT -> c.blockEntityLight();
            case ENTITY_LIGHT -> c.entityLight();
            case SHADOW -> c.shadow();
            default -> false;
        };
    }

    /**
     * The failed flag is sticky and the message prints once. Both the debug and the shadow caches
     * are cleared whichever feature failed, so no entry from before the error is reused.
     */
    public static void fail(int feature, Throwable t) {
        if (!FAILED[feature]) {
            FAILED[feature] = true;
            System.out.println("[WelmeBex Perf] render cache '" + NAMES[feature] + "' switched off after an error: " + t);
        }
        DEBUG_TEXT.clear();
        SHADOW_BLOCKS.clear();
    }

    // ---- per-frame clock feeding the invalidation epoch ----------------------

    /** Invalidation granularity for debug text and light (~one game tick). */
    private static final long EPOCH_NS = 50_000_000L;

    /**
     * Never 0: it starts at 1 and wraps from Integer.MAX_VALUE back to 1. A packed light slot
     * whose high half is 0 therefore never counts as cached.
     */
    private static int epoch = 1;
    private static long epochStartNs;

    static void frame(long nowNs) {
        Bench.frame(nowNs); // harness clock (wall or simulated)
        nowNs = Bench.clockNs(nowNs);
        // The epoch advances at most once per frame, however long the frame was. If the clock goes
        // backwards, a new epoch starts immediately.
        if (nowNs - epochStartNs >= EPOCH_NS || nowNs < epochStartNs) { // also restarts when the clock goes back
            epochStartNs = nowNs;
            epoch = (epoch == Integer.MAX_VALUE) ? 1 : epoch + 1;
        }
    }

    /** The current invalidation epoch (advances ~once per tick). */
    public static int epoch() {
        return epoch;
    }

    // =========================================================================
    // DEBUG TEXT
    // =========================================================================

    private static final DebugTextCache<DebugScreenEntry> DEBUG_TEXT = new DebugTextCache<>();

    /** Per-frame: advances the debug text cache, or clears it while the feature is off. */
    public static void debugFrame(Object level) {
        if (enabled(DEBUG))
            DEBUG_TEXT.frame(Bench.clockNs(System.nanoTime()) / 1_000_000L, PerfConfigView.INSTANCE.debugTextMs(), level);
        else
            DEBUG_TEXT.clear();
    }

    /**
     * Wraps one debug screen entry. On a miss the original runs against a
     * recording sink whose lines are stored and replayed on later hits.
     */
    public static void debugEntry(DebugScreenEntry entry, DebugScreenDisplayer out, Level level,
            LevelChunk client, LevelChunk server, Operation<Void> original) {
        long t0 = Bench.start();
        try {
            if (!enabled(DEBUG)) {
                original.call(entry, out, level, client, server);
                return;
            }
            List<DebugTextCache.Op> ops;
            try {
                ops = DEBUG_TEXT.cached(entry);
                if (ops != null) {
                    replay(ops, out);
                    return;
                }
            } catch (RuntimeException | LinkageError e) {
                fail(DEBUG, e);
                original.call(entry, out, level, client, server);
                return;
            }
            DebugTextCache.Recorder recorder = new DebugTextCache.Recorder();
            // The original call is not caught. If it throws, nothing is stored and the exception
            // propagates, and the finally block still adds the elapsed time.
            original.call(entry, new Recording(out, recorder), level, client, server);
            DEBUG_TEXT.store(entry, recorder.ops()); // only a fully recorded miss is stored
        } finally {
            // Hits, misses and pass-throughs are all timed into the DEBUG region.
            Bench.stop(DEBUG, t0);
        }
    }

    @SuppressWarnings("unchecked")
    private static void replay(List<DebugTextCache.Op> ops, DebugScreenDisplayer out) {
        for (DebugTextCache.Op op : ops) {
            // Kinds 0, 1 and 2 are single priority lines, single lines and group collections. Any
            // other kind is replayed as a single group line, so the kinds must match what the
            // Recorder writes.
            switch (op.kind()) {
                case 0 -> out.addPriorityLine((String) op.value()); // priority line
                case 1 -> out.addLine((String) op.value()); // line
                case 2 -> out.addToGroup((Identifier) op.group(),
                        (Collection<String>) op.value()); // group, many lines
                default -> out.addToGroup((Identifier) op.group(), (String) op.value());
            }
        }
    }

    /** Tees each call: full delivery to the real sink, recording for the cache. */
    private record Recording(DebugScreenDisplayer out, DebugTextCache.Recorder recorder)
            implements DebugScreenDisplayer {

        /**
         * Each call forwards to the real sink before recording, so the screen still gets the line
         * if recording throws.
         */
        @Override
        public void addPriorityLine(String line) {
            out.addPriorityLine(line);
            recorder.priority(line);
        }

        @Override
        public void addLine(String line) {
            out.addLine(line);
            recorder.line(line);
        }

        @Override
        public void addToGroup(Identifier group, Collection<String> lines) {
            out.addToGroup(group, lines);
            recorder.group(group, lines);
        }

        @Override
        public void addToGroup(Identifier group, String line) {
            out.addToGroup(group, line);
            recorder.group(group, line);
        }
    }

    // =========================================================================
    // LIGHT SLOT (entities + block entities)
    // =========================================================================

    /**
     * A per-object light cache slot. Storage packs epoch (high 32 bits) and
     * light (low 32 bits) into one long.
     */
    public interface LightSlot {
        long welmebex$light();
        void welmebex$light(long packed);
    }

    /** @return raw light if cached from this epoch, else MISS */
    public static int cachedLight(int feature, Object holder) {
        if (holder instanceof LightSlot slot && enabled(feature)) {
            long packed = slot.welmebex$light();
            // Only the high half is compared with the epoch. A stored value from an older epoch is
            // a miss.
            if ((int) (packed >>> 32) == epoch)
                return (int) packed;
        }
        // A light value equal to Integer.MIN_VALUE reads back as MISS and is simply recomputed.
        return MISS;
    }

    public static void storeLight(Object holder, int light) {
        // Stores regardless of the feature gate. cachedLight checks the gate when reading.
        if (holder instanceof LightSlot slot)
            slot.welmebex$light((long) epoch << 32 | (light & 0xFFFFFFFFL));
    }

    /** Marks "not cached". */
    public static final int MISS = Integer.MIN_VALUE;

    // =========================================================================
    // SHADOW PIECE BLOCKS
    // =========================================================================

    private static final Long2ObjectOpenHashMap<Object> SHADOW_BLOCKS = new Long2ObjectOpenHashMap<>();
    /**
     * A sentinel, so a "no shadow here" result is cached too. A null from get means not looked up
     * yet.
     */
    private static final Object NO_SHADOW = new Object();
    private static Level shadowLevel;
    private static int shadowEpoch;

    /**
     * Wraps one shadow piece. The block lookup and shape are cached per
     * (level, block position, epoch); the alpha and offset math stays inline.
     */
    @SuppressWarnings("unchecked")
    public static void shadowPiece(Object renderer, EntityRenderState state, Level level, float strength,
            BlockPos.MutableBlockPos pos, ChunkAccess chunk, Operation<Void> original) {
        if (!enabled(SHADOW)) {
            original.call(renderer, state, level, strength, pos, chunk);
            return;
        }
        ShadowBlock shadow;
        try {
            // The level is compared by identity. A new level or a new epoch empties the whole map.
            if (level != shadowLevel || shadowEpoch != epoch) {
                SHADOW_BLOCKS.clear();
                shadowLevel = level;
                shadowEpoch = epoch;
            }
            // The key is the piece position only. shadowBlock reads the block below it and the
            // light at it.
            long key = pos.asLong();
            Object cached = SHADOW_BLOCKS.get(key);
            if (cached == null) {
                cached = shadowBlock(level, pos, chunk);
                SHADOW_BLOCKS.put(key, cached);
            }
            if (cached == NO_SHADOW)
                shadow = null;
            else
                shadow = (ShadowBlock) cached;
        } catch (RuntimeException | LinkageError e) {
            fail(SHADOW, e);
            original.call(renderer, state, level, strength, pos, chunk);
            return;
        }
        if (shadow == null)
            return;
        // Alpha and offset of the piece, derived from the cached block.
        float falloff = strength - (float) (state.y - pos.getY()) * 0.5F;
        float alpha = Mth.clamp(falloff * 0.5F * shadow.brightness, 0.0F, 1.0F);
        float rx = (float) (pos.getX() - state.x);
        float ry = (float) (pos.getY() - 1 - state.y);
        float rz = (float) (pos.getZ() - state.z);
        state.shadowPieces.add(new EntityRenderState.ShadowPiece(rx, ry, rz, shadow.shape, alpha));
    }

    private record ShadowBlock(VoxelShape shape, float brightness) {}

    /** The shadow-taking block below pos with its brightness, or NO_SHADOW. */
    private static Object shadowBlock(Level level, BlockPos.MutableBlockPos pos, ChunkAccess chunk) {
        // Checked from cheapest to costliest: render shape, light at pos, full collision shape,
        // and finally the shape itself.
        BlockPos below = pos.below();
        BlockState state = chunk.getBlockState(below);
        if (state.getRenderShape() == RenderShape.INVISIBLE)
            return NO_SHADOW;
        int light = level.getMaxLocalRawBrightness(pos);
        if (light <= 3)
            return NO_SHADOW;
        if (!state.isCollisionShapeFullBlock(chunk, below))
            return NO_SHADOW;
        VoxelShape shape = state.getShape(chunk, below);
        if (shape.isEmpty())
            return NO_SHADOW;
        return new ShadowBlock(shape, Lightmap.getBrightness(level.dimensionType(), light));
    }

    // =========================================================================
    // CONFIG VIEW
    // =========================================================================

    record PerfConfigView() {
        /**
         * Each getter reads PerfClientMod.CONFIG on every call, so the gates follow live config
         * changes.
         */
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

    // =========================================================================
    // BENCHMARK HARNESS
    // =========================================================================

    /**
     * Enable with {@code -Delotiers.perf.bench}. After a delay (or, with
     * {@code welmebex.perf.benchTrigger}, once that file exists) it runs
     * phases with the caches alternately off and on, and prints the frame
     * stats and the time spent per cache for each phase to stdout.
     */
    public static final class Bench {
        static final boolean ON = Boolean.getBoolean("welmebex.perf.bench");
        /**
         * Defaults are a 60 s delay, 20 s phases and 8 phases.
         */
        private static final long DELAY_NS = Long.getLong("welmebex.perf.benchDelayS", 60) * 1_000_000_000L;
        private static final long PHASE_NS = Long.getLong("welmebex.perf.benchPhaseS", 20) * 1_000_000_000L;
        private static final int PHASES = Integer.getInteger("welmebex.perf.benchPhases", 8);
        private static final String TRIGGER = System.getProperty("welmebex.perf.benchTrigger");
        private static int checks;

        // per-region accumulated nanoseconds of the current phase
        private static final long[] NS = new long[4];
        private static final FrameStats STATS = new FrameStats();
        private static long firstNs, phaseStartNs, lastNs;
        /**
         * After the last phase, phase stays at PHASES and no further stats are gathered.
         */
        private static int phase = -1; // -1: waiting, else 0..PHASES (PHASES = done)
        private static boolean off;

        /**
         * Simulated-frame mode: {@code -Delotiers.perf.benchSimFps} replaces the
         * wall clock with a frame counter running at that rate.
         */
        private static final double SIM_FPS = Double.parseDouble(System.getProperty("welmebex.perf.benchSimFps", "0"));
        private static long simFrames;

        /** The clock the harness (and, under it, the caches) run on. */
        static long clockNs(long nowNs) {
            // Only when the bench is on and a rate is set. For example, at 60 fps frame 120 maps
            // to 2,000,000,000 ns (2 s).
            return ON && SIM_FPS > 0 ? (long) (simFrames * 1e9 / SIM_FPS) : nowNs;
        }

        static boolean cachesOff() {
            return ON && off;
        }

        /** Starts timing a cache region. */
        public static long start() {
            return ON ? System.nanoTime() : 0L;
        }

        public static void stop(int region, long t0) {
            if (ON)
                NS[region] += System.nanoTime() - t0;
        }

        /** Per-frame: advances the phases, prints the result of the finished one. */
        static void frame(long nowNs) {
            if (!ON)
                return;
            if (SIM_FPS > 0)
                simFrames++;
            nowNs = clockNs(nowNs);
            // 0 stands for "not yet set", so the delay counts from the first bench frame.
            if (firstNs == 0)
                firstNs = nowNs;
            // Frame times are recorded only inside a running phase and only when a previous
            // timestamp exists.
            if (phase >= 0 && phase < PHASES && lastNs != 0)
                STATS.add((nowNs - lastNs) / 1_000_000.0);
            lastNs = nowNs;

            if (phase < 0) {
                boolean ready = TRIGGER != null
                        ? (++checks % 30 == 0) && Files.exists(Path.of(TRIGGER))
                        : nowNs - firstNs >= DELAY_NS;
                if (ready)
                    begin(0, nowNs);
                return;
            }
            if (phase < PHASES && nowNs - phaseStartNs >= PHASE_NS) {
                // At least 1, so a phase with no recorded frames does not divide by zero.
                int frames = Math.max(1, STATS.count());
                // Locale.ROOT keeps a decimal point in the numbers under every locale.
                System.out.printf(Locale.ROOT,
                        "[WelmeBex Perf][bench] phase %d caches %s: %d frames, avg %.2f fps, 1%% low %.2f fps, us/frame: debug %.1f, be-light %.1f, entity-light %.1f, shadow %.1f%n",
                        phase, off ? "OFF" : "ON", STATS.count(), STATS.averageFps(), STATS.onePercentLowFps(),
                        NS[0] / 1000.0 / frames, NS[1] / 1000.0 / frames,
                        NS[2] / 1000.0 / frames, NS[3] / 1000.0 / frames);
                begin(phase + 1, nowNs);
                if (phase == PHASES)
                    System.out.println("[WelmeBex Perf][bench] done");
            }
        }

        private static void begin(int next, long nowNs) {
            phase = next;
            // Even phases run with the caches off and odd phases with them on.
            off = (phase < PHASES && phase % 2 == 0); // phase 0 = OFF baseline, then alternate
            phaseStartNs = nowNs;
            STATS.reset();
            Arrays.fill(NS, 0L);
            DEBUG_TEXT.clear();
            SHADOW_BLOCKS.clear(); // forces each phase to start cold (its own build cost)
        }
    }
}
