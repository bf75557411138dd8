package net.landavan.welmebex.qol.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.landavan.welmebex.qol.QolGame;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the profile, menu and editor jobs rest on: the profile codec, the config file and settings. */
class RulesTest {
    private static final ProfileCodec.Schema SCHEMA = new ProfileCodec.Schema();

    static {
        SCHEMA.add("keystrokes", true, true).setting("space", ProfileCodec.Kind.BOOL).setting("scale", ProfileCodec.Kind.NUMBER);
        SCHEMA.add("fullbright", false, false).setting("level", ProfileCodec.Kind.NUMBER);
        SCHEMA.add("time_changer", false, true).setting("time", ProfileCodec.Kind.STRING);
    }

    @Nested
    class Codec {
        @Test
        void aShareCodeReadsBackWithItsPrefixInAnyCaseAndInEitherBase64Alphabet() throws Exception {
            JsonObject modules = JsonParser.parseString("{\"keystrokes\":{\"enabled\":true,\"x\":0.25}}").getAsJsonObject();
            String code = ProfileCodec.encode(ProfileCodec.wrap("Sword", 2, modules));
            String classic = code.substring(ProfileCodec.PREFIX.length()).replace('-', '+').replace('_', '/');
            assertEquals(modules, ProfileCodec.parse(code, SCHEMA).modules);
            assertEquals("Sword", ProfileCodec.parse("  WELMEBEX-PROFILE:" + classic + "\n", SCHEMA).name);
        }

        @Test
        void oversizedTextAndCodesThatInflatePastTheLimitAreRefused() throws Exception {
            String big = "{\"modules\":{},\"pad\":\"" + "x".repeat(ProfileCodec.MAX_TEXT) + "\"}";
            assertEquals("Too large for a profile", assertThrows(ProfileCodec.BadProfile.class,
                    () -> ProfileCodec.parse(big, SCHEMA)).getMessage());
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
                gz.write(" ".repeat(ProfileCodec.MAX_JSON + 1).getBytes(StandardCharsets.UTF_8));
            }
            String bomb = ProfileCodec.PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(packed.toByteArray());
            assertTrue(bomb.length() < ProfileCodec.MAX_TEXT);
            assertEquals("Too large for a profile", assertThrows(ProfileCodec.BadProfile.class,
                    () -> ProfileCodec.parse(bomb, SCHEMA)).getMessage());
        }

        @Test
        void aForeignFormatMissingModulesOrNoKnownModuleRefuseTheWholeProfile() {
            for (String text : new String[]{"{\"format\":\"other\",\"modules\":{\"keystrokes\":{}}}", "{\"name\":\"x\"}",
                    "{\"modules\":{\"gone\":{}}}", "not a profile", "{\"modules\":"}) {
                assertThrows(ProfileCodec.BadProfile.class, () -> ProfileCodec.parse(text, SCHEMA), text);
            }
        }

        @Test
        void onlyDeclaredValuesOfTheirKindPassPositionsAreClampedForHudModulesAndExtraWhereAllowed() throws Exception {
            ProfileCodec.Parsed parsed = ProfileCodec.parse("{\"version\":5000,\"modules\":{"
                    + "\"keystrokes\":{\"enabled\":\"yes\",\"x\":1.4,\"y\":-0.2,\"settings\":{\"space\":false,\"scale\":\"big\",\"bogus\":1},"
                    + "\"extra\":{\"k\":\"" + "v".repeat(ProfileCodec.MAX_EXTRA) + "\"},\"other\":1},"
                    + "\"fullbright\":{\"x\":0.5,\"extra\":{\"saved_gamma\":1}},"
                    + "\"time_changer\":{\"settings\":{\"time\":\"" + "n".repeat(ProfileCodec.MAX_STRING + 1) + "\"},\"extra\":{\"a\":1}},"
                    + "\"gone\":{}}}", SCHEMA);
            assertEquals(1000, parsed.version);
            assertEquals("{\"x\":1.0,\"y\":0.0,\"settings\":{\"space\":false}}", parsed.modules.get("keystrokes").toString());
            assertEquals("{}", parsed.modules.get("fullbright").toString());
            assertEquals("{\"settings\":{},\"extra\":{\"a\":1}}", parsed.modules.get("time_changer").toString());
            // enabled, scale, bogus, the long extra, other; fullbright's x; the long time; the unknown module.
            assertEquals(8, parsed.dropped);
            assertEquals("Imported", parsed.name);
        }

        @Test
        void namesAreCleanedAndMappedToSafeFileNames() {
            assertEquals("My Profile", ProfileCodec.cleanName("  My\t/ Pro\u0000file?  ", null));
            assertEquals("a".repeat(ProfileCodec.MAX_NAME), ProfileCodec.cleanName("a".repeat(40), null));
            assertEquals("fallback", ProfileCodec.cleanName("\u0007:*", "fallback"));
            assertEquals("my-profile-2", ProfileCodec.fileName("My Profile #2!"));
            assertEquals(40, ProfileCodec.fileName("x".repeat(60)).length());
            assertEquals("profile-" + Integer.toHexString("Профиль".hashCode()), ProfileCodec.fileName("Профиль"));
        }
    }

    @Nested
    class Config {
        @Test
        void savedSettingsLoadBackClampedAndABrokenFileIsSetAside() throws Exception {
            QolGame.start();
            HudModule keystrokes = (HudModule) ModuleManager.byId("keystrokes");
            keystrokes.px = 0.75F;
            keystrokes.scale.set(2.0);
            QolConfig.save();
            assertTrue(QolConfig.flush());
            Path file = QolConfig.file();
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertEquals(2, saved.get("version").getAsInt());
            // Buttons and info rows are not data.
            assertFalse(saved.getAsJsonObject("modules").getAsJsonObject("item_slots").getAsJsonObject("settings").has("items"));

            keystrokes.px = 0.1F;
            keystrokes.scale.set(1.0);
            QolConfig.load();
            assertEquals(0.75F, keystrokes.px);
            assertEquals(2.0, keystrokes.scale.value);

            Files.writeString(file, "{\"modules\":{\"keystrokes\":{\"x\":1.5,\"y\":\"NaN\"}}}");
            QolConfig.load();
            assertEquals(1.0F, keystrokes.px);
            assertEquals(0.0F, keystrokes.py);

            Files.writeString(file, "{\"version\":\"two\"}");
            QolConfig.load();
            assertTrue(Files.isRegularFile(file.resolveSibling("qol.json.broken")) && !Files.exists(file));
        }

        @Test
        void aVersionOneFileIsMigratedAndAProfileFallsBackToFactoryValuesKeepingLocalExtras() throws Exception {
            QolGame.start();
            Setting.Slider speed = slider(ModuleManager.byId("skybox"), "speed");
            Module fullbright = ModuleManager.byId("fullbright");
            JsonObject stored = JsonParser.parseString("{\"opacity\":40}").getAsJsonObject();
            ModuleManager.byId("power_scouter").migrate(1, stored);
            assertFalse(stored.has("opacity"));

            speed.set(3.0);
            JsonObject extra = new JsonObject();
            fullbright.loadExtra(JsonParser.parseString("{\"saved_gamma\":0.4}").getAsJsonObject());
            QolConfig.apply(JsonParser.parseString("{\"fullbright\":{\"enabled\":true,\"extra\":{\"saved_gamma\":9}}}")
                    .getAsJsonObject(), 2);
            assertEquals(1.0, speed.value);
            assertTrue(fullbright.isOwnEnabled());
            fullbright.saveExtra(extra);
            assertEquals(0.4, extra.get("saved_gamma").getAsDouble());
        }
    }

    @Nested
    class Settings {
        @Test
        void slidersSnapToTheirStepWithinRangeAndBadStoredValuesAreIgnored() {
            Setting.Slider slider = new Setting.Slider("s", "S", 0.5, 2.5, 0.05, 1.0, "x");
            slider.set(1.333);
            assertEquals(1.35, slider.value, 1e-9);
            slider.set(9);
            assertEquals(2.5, slider.value);
            slider.load(JsonParser.parseString("\"NaN\""));
            assertEquals(2.5, slider.value);
            Setting.Mode mode = new Setting.Mode("m", "M", 0, "Flat", "Glass");
            mode.load(JsonParser.parseString("\"glass\""));
            mode.load(JsonParser.parseString("\"Chrome\""));
            assertEquals(1, mode.index);
            Setting.Tint tint = new Setting.Tint("t", "T", 2);
            tint.load(JsonParser.parseString("99"));
            assertEquals(2, tint.index);
        }
    }

    private static Setting.Slider slider(Module module, String id) {
        return (Setting.Slider) module.settings.stream().filter(s -> s.id.equals(id)).findFirst().orElseThrow();
    }
}
