/*
 * Builds a one-pack resource folder whose default font names a bitmap glyph file, fingerprints it
 * with FontReuse and asks FontInputs.canReuse whether the loaded fonts still hold. Changing a
 * block texture the font does not name keeps reuse allowed, while changing the glyph file the font
 * names refuses it.
 */
package net.landavan.welmebex.perf;

import net.landavan.welmebex.perf.core.FontInputs;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Font reuse: the fonts stay loaded until a file their definitions read changes. */
class FontReuseTest {
    static final Hooks.Client MC = Hooks.MC;

    @Test
    void fontsAreReusedUntilAFileTheyNameChanges() throws Exception {
        Path pack = Hooks.RUN.resolve("fontpacks/glyphs");
        Path assets = pack.resolve("assets/minecraft");
        Files.createDirectories(assets.resolve("font"));
        Files.createDirectories(assets.resolve("textures/gui"));
        Files.createDirectories(assets.resolve("textures/block"));
        Files.writeString(assets.resolve("font/default.json"),
                "{\"providers\": [{\"type\": \"bitmap\", \"file\": \"minecraft:gui/glyphs.png\", \"chars\": [\"ab\"]}]}");
        // One-byte files are enough, because a changed byte is all the fingerprint needs to
        // differ.
        Files.write(assets.resolve("textures/gui/glyphs.png"), new byte[] {1});
        Files.write(assets.resolve("textures/block/stone.png"), new byte[] {1});
        // The manager is created once. The changed result after glyphs.png is rewritten shows that
        // fingerprint reads the files again on each call.
        MultiPackResourceManager resources = new MultiPackResourceManager(List.of(pack));
        long loaded = FontReuse.fingerprint(resources);

        Files.write(assets.resolve("textures/block/stone.png"), new byte[] {2});
        assertTrue(FontInputs.canReuse(loaded, FontReuse.fingerprint(resources), true));
        Files.write(assets.resolve("textures/gui/glyphs.png"), new byte[] {2});
        assertFalse(FontInputs.canReuse(loaded, FontReuse.fingerprint(resources), true));
    }
}
