/*
 * Tests that start the Fabric launcher, check the client entrypoint and the config it writes, then
 * drive PerfRuntime through FabricBackend. The reload helper calls the backend in a fixed order:
 * beforeReload, then shouldRunListenerNow for each listener, then the atlas only when it can't be
 * skipped, then afterReload. Tests change fields of the static OPTIONS object and set them back,
 * and PerfRuntime's static state is cleared with resetForTest.
 */
package net.landavan.welmebex.perf.core;

import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.perf.fabric.FabricBackend;
import net.landavan.welmebex.perf.fabric.PerfFabricMod;
import net.minecraft.GameOptions;
import net.minecraft.class_1600;
import net.minecraft.class_1655;
import net.minecraft.class_1666;
import net.minecraft.class_1909;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The 1.8.9 Fabric build: its entry started by the launcher, and PerfRuntime driven through FabricBackend. */
class FabricRuntimeTest {
    /**
     * Read once when the class loads; the tests write its fields directly.
     */
    static final GameOptions OPTIONS = class_1600.method_2965().field_3823;

    /**
     * A pack with a fixed name and folder, whose second override always returns the one-element
     * set "minecraft".
     */
    record Pack(String name, File folder) implements class_1655 {
        public String method_5899() { return name; }
        public Set<String> method_5901() { return Set.of("minecraft"); }
    }

    /** What the reload mixins do: fingerprint, pace each listener, stitch unless skipped, close the reload. */
    static List<Object> reload(List<class_1655> packs, Object... listeners) {
        List<Object> ran = new ArrayList<>();
        FabricBackend.beforeReload(packs);
        for (Object listener : listeners) {
            // A deferred listener gets a runnable that adds it to ran, so it appears only if
            // PerfRuntime calls that runnable later.
            if (PerfRuntime.shouldRunListenerNow(FabricBackend.listenerKey(listener), () -> ran.add(listener))) ran.add(listener);
        }
        if (!FabricBackend.canSkipTextureAtlas()) {
            ran.add("atlas");
            // Records a fixed one-sprite 16×16 layout for the blocks atlas each time the atlas is
            // built.
            FabricBackend.noteAtlas("textures/atlas/blocks.png", new AtlasLayout(16, 16,
                    Map.of("stone", new AtlasLayout.Sprite(0, 0, 16, 16, 0, 1))));
        }
        // Runs after the listeners and the atlas, with the same pack list that beforeReload got.
        FabricBackend.afterReload(packs);
        return ran;
    }

    @Test
    void entryStartsFromFabricModJsonAndTheBudgetFollowsTheGameOptions() throws Exception {
        assertInstanceOf(PerfFabricMod.class, Launcher.start().entrypoints("client").get(0));
        Path config = Path.of(System.getProperty("fabric.runDir"), "config/welmebex-perf.json");
        assertTrue(Files.readString(config).contains("\"earlyTitle\": true"));
        // With field_978 at 30, after 64 onFrame calls the budget must be exactly 1000/30 ≈ 33.33
        // ms.
        OPTIONS.field_978 = 30;
        for (int i = 0; i < 64; i++) PerfRuntime.onFrame();
        assertEquals(1000.0 / 30, PerfRuntime.governor().budgetMs(), 1e-9);
        OPTIONS.field_978 = 120;
    }

    @Test
    void unchangedPacksSkipSoundsAndTheAtlasAndANewLanguageReloadsOnlyTheLanguage() throws Exception {
        Path folder = Files.createDirectories(Path.of(System.getProperty("fabric.runDir"), "resourcepacks/faithful"));
        List<class_1655> packs = List.of(new Pack("faithful", folder.toFile()));
        // The path resolves from runDir/resourcepacks/faithful up two levels to
        // runDir/config/welmebex-perf.json, the file the first test reads.
        PerfRuntime.init(folder.resolve("../../config/welmebex-perf.json"), new FabricBackend());
        PerfRuntime.resetForTest();
        class_1909 sounds = new class_1909();
        class_1666 language = new class_1666();
        assertEquals(List.of(language, "atlas"), reload(packs, sounds, language), "the first load defers the sounds");
        assertEquals(List.of(), reload(packs, sounds, language));
        OPTIONS.field_963 = "de_DE";
        try {
            // Only field_963 differs from the previous reload, and the finally block restores it
            // for later tests.
            assertEquals(List.of(language), reload(packs, sounds, language));
        } finally {
            OPTIONS.field_963 = "en_US";
        }
    }
}
