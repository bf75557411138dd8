package net.landavan.welmebex.qol;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.impl.Launcher;
import net.landavan.welmebex.qol.core.ModuleManager;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QolClientModTest {
    @Test
    void hostStartsTheModItsKeyTogglesAModuleAndStoppingSavesTheConfig() throws Exception {
        Path config = Path.of(System.getProperty("fabric.runDir"), "config", "welmebex", "qol.json");
        Files.deleteIfExists(config);

        Launcher launcher = Launcher.start();
        assertInstanceOf(QolClientMod.class, launcher.entrypoints("client").get(0));
        assertEquals(46, ModuleManager.all().size());

        // The fullbright key toggles its module on the next tick; stopping the client saves at once.
        assertTrue(launcher.handle("key fullbright"));
        assertTrue(ModuleManager.byId("fullbright").isEnabled());
        assertTrue(launcher.handle("quit"));

        JsonObject modules = JsonParser.parseString(Files.readString(config)).getAsJsonObject().getAsJsonObject("modules");
        assertEquals(46, modules.size());
        assertTrue(modules.getAsJsonObject("fullbright").get("enabled").getAsBoolean());
    }
}
