/*
 * Starts the perf runtime when the client initializes, handing it a settings file path and a new
 * FabricBackend, then registers a JVM shutdown hook that writes one summary trace line of the
 * runtime's reload, skip, deferral and upload-throttling counters.
 */
package net.landavan.welmebex.perf.fabric;

import java.util.Locale;

import net.landavan.welmebex.perf.core.PerfRuntime;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class PerfFabricMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Settings live in welmebex-perf.json under Fabric's config directory.
        PerfRuntime.init(FabricLoader.getInstance().getConfigDir().resolve("welmebex-perf.json"), new FabricBackend());
        // The hook runs on its own named thread at JVM exit, so it reports whatever values the
        // static counters hold at shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override public void run() {
                // Boolean.getBoolean reads a system property, so the summary is written only when
                // the JVM was started with welmebex.perf.trace set to true.
                if (Boolean.getBoolean("welmebex.perf.trace")) {
                    PerfRuntime.trace("summary: reloads=" + PerfRuntime.reloadCount
                            + " lastReloadMs=" + String.format(Locale.ROOT, "%.1f", PerfRuntime.lastReloadMs)
                            + " skippedListeners=" + PerfRuntime.skippedListeners
                            + " skippedRebuilds=" + PerfRuntime.skippedRebuilds
                            + " deferred=" + PerfRuntime.deferredListeners
                            + " throttledUploads=" + PerfRuntime.throttledChunkUploads);
                }
            }
        }, "welmebex-perf-summary"));
    }
}
