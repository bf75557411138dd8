/*
 * Exercises RenderCaches through three cached paths: light values held in a slot on the entity,
 * shadow pieces whose block lookups are remembered, and F3 debug lines that are built once and
 * replayed. The caches are keyed on an epoch that RenderCaches.frame advances, so nextEpoch feeds
 * it a clock that always moves at least 100 ms forward; values hold within an epoch and are
 * dropped after it.
 */
package net.landavan.welmebex.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import net.minecraft.client.gui.components.debug.DebugCustomRenderer;
import net.minecraft.client.gui.components.debug.DebugEntryFps;
import net.minecraft.client.gui.components.debug.DebugFact;
import net.minecraft.client.gui.components.debug.DebugGroup;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/** The render caches: per-object light slots, shadow block lookups, and the F3 text behind its hook. */
class RenderCachesTest {
    static final Hooks.Client MC = Hooks.MC;
    /**
     * One client level shared by every entity and lookup in these tests.
     */
    static final Level LEVEL = new Level(true);

    /** Entity with EntityLightMixin's slot. */
    static final class Lit extends Entity implements RenderCaches.LightSlot {
        /**
         * Packed light value, read and written through the slot methods.
         */
        long light;

        Lit() {
            super(LEVEL);
        }

        public long welmebex$light() { return light; }
        public void welmebex$light(long packed) { light = packed; }
    }

    /**
     * Last time passed to RenderCaches.frame, in nanoseconds.
     */
    static long clock;

    /** A frame 100 ms after the last one: the epoch advances. */
    static void nextEpoch() {
        // Taking the larger of the clock and nanoTime puts each step 100 ms past both the previous
        // call and the current time, even when tests call it faster than that.
        clock = Math.max(clock, System.nanoTime()) + 100_000_000L;
        RenderCaches.frame(clock);
    }

    @Test
    void entityLightIsServedFromItsSlotUntilTheNextEpoch() {
        PerfClientMod.CONFIG.entityLightCache = true;
        Lit entity = new Lit();
        assertEquals(RenderCaches.MISS, RenderCaches.cachedLight(RenderCaches.ENTITY_LIGHT, entity));
        RenderCaches.storeLight(entity, 0xF000F0);
        assertEquals(0xF000F0, RenderCaches.cachedLight(RenderCaches.ENTITY_LIGHT, entity));
        nextEpoch();
        assertEquals(RenderCaches.MISS, RenderCaches.cachedLight(RenderCaches.ENTITY_LIGHT, entity));
        RenderCaches.storeLight(entity, 0xF000F0);
        PerfClientMod.CONFIG.entityLightCache = false;
        assertEquals(RenderCaches.MISS, RenderCaches.cachedLight(RenderCaches.ENTITY_LIGHT, entity), "switched off");
    }

    @Test
    void shadowBlocksAreLookedUpOncePerEpoch() {
        ChunkAccess chunk = new ChunkAccess();
        BlockPos ground = new BlockPos(0, 63, 0);
        chunk.setBlockState(ground, new BlockState(true));
        EntityRenderState state = new EntityRenderState();
        state.y = 64.4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(0, 64, 0);
        // Any call to the vanilla operation fails the test, which shows the cache builds the piece
        // without it.
        Operation<Void> vanilla = args -> fail("the cache draws the piece itself");
        RenderCaches.shadowPiece(null, state, LEVEL, 1.0F, pos, chunk, vanilla);
        assertEquals(0.4F, state.shadowPieces.get(0).alpha(), 1e-6);
        // A relativeY of -1.4 equals the ground block's y of 63 minus the entity's 64.4.
        assertEquals(-1.4F, state.shadowPieces.get(0).relativeY(), 1e-5, "the piece lies on the block below");
        // Flipping the ground's state flag would end the shadow, but the remembered lookup still
        // adds a second piece until the epoch moves on.
        chunk.setBlockState(ground, new BlockState(false));
        RenderCaches.shadowPiece(null, state, LEVEL, 1.0F, pos, chunk, vanilla);
        assertEquals(2, state.shadowPieces.size(), "the block below is remembered for this epoch");
        nextEpoch();
        RenderCaches.shadowPiece(null, state, LEVEL, 1.0F, pos, chunk, vanilla);
        assertEquals(2, state.shadowPieces.size(), "no block below, no shadow");
    }

    @Test
    void f3TextIsBuiltOnceAndReplayedWithinItsInterval() throws Exception {
        List<String> shown = new ArrayList<>();
        DebugScreenDisplayer screen = new DebugScreenDisplayer() {
            public void addPriorityLine(String line) { shown.add(line); }
            public void addToGroup(DebugGroup group, Collection<String> lines) { shown.addAll(lines); }
            public void addToGroup(DebugGroup group, String line) { shown.add(group.title() + ": " + line); }
            public void addFactToGroup(DebugGroup group, String name, Consumer<DebugFact> filler) { }
            public void addToGroup(DebugGroup group, DebugCustomRenderer renderer) { }
        };
        // A one-element array lets the lambda count how often the chunks entry is really built.
        int[] built = {0};
        DebugScreenEntry chunks = (out, level, client, server) -> out.addToGroup(new DebugGroup("chunks"), "built " + ++built[0]);
        List<DebugScreenEntry> entries = List.of(new DebugEntryFps(), chunks);
        Runnable frame = () -> {
            RenderCaches.debugFrame(LEVEL);
            for (DebugScreenEntry entry : entries) {
                // Each entry goes through debugEntry with an operation that runs its own display,
                // so a cache hit shows up as lines with no rise in the counter.
                RenderCaches.debugEntry(entry, screen, LEVEL, null, null, args -> {
                    entry.display((DebugScreenDisplayer) args[1], (Level) args[2], null, null);
                    return null;
                });
            }
        };
        // The config's widest interval, so a busy machine's pause between the first two frames stays inside it.
        PerfClientMod.CONFIG.debugTextMs = 1000;
        frame.run();
        frame.run();
        // Two frames inside the interval: the fps and chunks lines repeat, and built stays at 1.
        assertEquals(List.of("fps", "chunks: built 1", "fps", "chunks: built 1"), shown);
        Thread.sleep(1020);
        frame.run();
        // After 1020 ms, past the 1000 ms interval, the third frame rebuilds; index 4 is its fps
        // line and index 5 is the rebuilt chunks line.
        assertEquals("chunks: built 2", shown.get(5));
        // Restores 100 so later tests see the default value.
        PerfClientMod.CONFIG.debugTextMs = 100;
    }
}
