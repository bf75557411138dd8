/*
 * Checks the plain rules of the core package with no running client: how many sprites an upload
 * batch takes and which slice it copies, when an atlas may keep its texture, which resource names
 * a font definition refers to and how its fingerprint is matched, reading a PNG's size from its
 * header, and how the config clamps loaded values.
 */
package net.landavan.welmebex.perf.core;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The rules of the modern build's core: upload slices, font inputs, PNG sizes and its config. */
class ModernRulesTest {
    static final Map<String, int[]> PLACES = Map.of("stone", new int[] {0, 0, 16, 16}, "dirt", new int[] {16, 0, 16, 16});

    @Test
    void uploadBatchesFitTheSliceAndAtLeastAnEvenShare() {
        // A negative cost means nothing has been measured and gives FIRST_BATCH; 40 matches 2
        // divided by 0.05, 13 is 100 over 8 rounded up, and the second argument caps the result at
        // 5 or 0.
        assertEquals(UploadSlicer.FIRST_BATCH, UploadSlicer.batch(100, 100, -1, 4, 8), "no cost measured yet");
        assertEquals(40, UploadSlicer.batch(100, 100, 0.05, 2, 8));
        assertEquals(13, UploadSlicer.batch(100, 100, 10, 2, 8), "slow sprites still take their share");
        assertEquals(5, UploadSlicer.batch(100, 5, 0.05, 2, 8));
        assertEquals(1, UploadSlicer.batch(1, 1, 10, -1, 8));
        assertEquals(0, UploadSlicer.batch(100, 0, 0.05, 2, 8));
        // slice takes items from index 2 up to an end clipped to the list size; a start past the
        // end gives an empty list.
        assertEquals(List.of(3, 4), UploadSlicer.slice(List.of(1, 2, 3, 4), 2, 9));
        assertEquals(List.of(), UploadSlicer.slice(List.of(1, 2), 5, 1));
    }

    @Test
    void atlasKeepsItsTextureOnlyWhenEverySpriteKeepsItsPlace() {
        assertTrue(UploadSlicer.samePlaces(64, 64, 4, PLACES, 64, 64, 4, Map.of("stone", new int[] {0, 0, 16, 16},
                "dirt", new int[] {16, 0, 16, 16})));
        assertFalse(UploadSlicer.samePlaces(64, 64, 4, PLACES, 64, 64, 4, Map.of("stone", new int[] {0, 0, 16, 16},
                "dirt", new int[] {32, 0, 16, 16})));
        assertFalse(UploadSlicer.samePlaces(64, 64, 4, PLACES, 64, 64, 3, PLACES), "mip levels");
        assertFalse(UploadSlicer.samePlaces(64, 64, 4, PLACES, 64, 64, 4, Map.of("stone", new int[] {0, 0, 16, 16})));
        // Empty layouts and zero-sized atlases do not count as the same, even when both sides
        // match.
        assertFalse(UploadSlicer.samePlaces(64, 64, 4, Map.of(), 64, 64, 4, Map.of()));
        assertFalse(UploadSlicer.samePlaces(0, 0, 4, PLACES, 0, 0, 4, PLACES));
    }

    @Test
    void fontDefinitionsNameIdShapedStringsOutsideTheirGlyphs() {
        // A relative file name yields itself, a textures/ form, a font/ form and a .json form
        // under font/, all in the minecraft namespace; the chars string and the spaced name yield
        // nothing.
        assertEquals(Set.of("minecraft:gui/a.png", "minecraft:textures/gui/a.png", "minecraft:font/gui/a.png",
                        "minecraft:font/gui/a.png.json"),
                FontInputs.references("{\"file\": \"gui/a.png\", \"chars\": [\"abc\"], \"name\": \"Not An Id\"}"));
        // A name that already ends in .json gets no extra suffix and keeps its own namespace.
        assertEquals(Set.of("x:f.json", "x:textures/f.json", "x:font/f.json"), FontInputs.references("[\"x:f.json\"]"));
        // Names starting with a parent step or a slash, and JSON that does not parse, give no
        // references.
        assertEquals(Set.of(), FontInputs.references("[\"../secret\", \"/root\"]"));
        assertEquals(Set.of(), FontInputs.references("{broken"));
        assertTrue(FontInputs.inFontDirectory("textures/font/a.png"));
        assertFalse(FontInputs.inFontDirectory("fonts/a.png"));
    }

    @Test
    void fontFingerprintKeepsFieldsApartAndZeroNeverMatches() {
        long ab = new FontInputs.Fingerprint().add("ab", "c", new byte[0]).value();
        // Moving a character between the first two fields changes the value.
        assertNotEquals(ab, new FontInputs.Fingerprint().add("a", "bc", new byte[0]).value());
        assertEquals(ab, new FontInputs.Fingerprint().add("ab", "c", new byte[0]).value());
        assertTrue(FontInputs.canReuse(ab, ab, true));
        assertFalse(FontInputs.canReuse(ab, ab, false), "no fonts loaded");
        // Zero does not match even itself, and a missing stored value or no loaded fonts also
        // rules out reuse.
        assertFalse(FontInputs.canReuse(0L, 0, true));
        assertFalse(FontInputs.canReuse(null, ab, true));
    }

    @Test
    void pngSizeIsReadFromTheHeaderOnly() {
        byte[] png = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 1, 0, 0, 0, 0, 32};
        // The expected value holds 256 in the high 32 bits and 32 in the low 32.
        assertEquals(256L << 32 | 32, PngSize.read(png, 24));
        // A length argument of 23, a null array, or a changed byte in the tag or at the start each
        // give -1.
        assertEquals(-1, PngSize.read(png, 23));
        assertEquals(-1, PngSize.read(null, 24));
        png[12] = 'X';
        assertEquals(-1, PngSize.read(png, 24));
        png[0] = 0;
        assertEquals(-1, PngSize.read(png, 24));
    }

    @Test
    void modernConfigClampsTheF3Interval() throws Exception {
        Path file = Path.of(System.getProperty("fabric.runDir"), "rules/welmebex-perf.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"debugTextMs\": 5000, \"rampStart\": 40}");
        PerfConfig config = PerfConfig.load(file);
        // 5000 is clamped to 1000 and rampStart 40 to 12; earlyTitle, absent from the file, stays
        // false, and the saved file gains missing keys such as shadowCache.
        assertEquals(1000, config.debugTextMs);
        assertEquals(12, config.rampStart);
        assertFalse(config.earlyTitle);
        assertTrue(Files.readString(file).contains("\"shadowCache\": true"));
    }
}
