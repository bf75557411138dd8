package net.landavan.welmebex.qol.ui;

import com.mojang.blaze3d.platform.InputConstants;
import net.landavan.welmebex.qol.QolGame;
import net.landavan.welmebex.qol.core.HudModule;
import net.landavan.welmebex.qol.core.Module;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.QolConfig;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.modules.ItemSlots;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static net.landavan.welmebex.qol.QolGame.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The click menu, the HUD editor and the item picker, opened by the menu key and used by clicks, keys and typing. */
class MenuJobsTest {
    private QolGame game;

    @BeforeEach
    void openTheMenu() {
        game = QolGame.start();
        QolGame.onGameThread(() -> Minecraft.getInstance().setScreenAndShow(null));
        game.run("key menu");
    }

    @Test
    void categoriesSearchChipsAndACardSwitchAModuleOn() {
        game.click("HUD");
        assertTrue(has(game.screen(), "1 of 6 switched on"));
        game.run("type ping");
        List<String> screen = game.screen();
        assertTrue(has(screen, "Ping") && !has(screen, "FPS"), screen.toString());
        game.click("Ping");
        assertTrue(ModuleManager.byId("ping").isOwnEnabled());
        game.run("key backspace", "key backspace", "key backspace", "key backspace").click("Off");
        screen = game.screen();
        assertTrue(has(screen, "FPS") && !has(screen, "Ping"), screen.toString());
        game.run("type zzz");
        assertTrue(has(game.screen(), "No mods match \u201Czzz\u201D"));
    }

    @Test
    void theMenuKeyClosesTheProfilesPageWhileASearchIsTyped() {
        String active = QolConfig.activeProfile();
        game.run("type ping").click(active == null ? "Profiles" : "Profile: " + active);
        game.run("key backspace");
        // The host hands only a few keys to a screen: the menu key (Right Shift) is sent as the game would.
        QolGame.onGameThread(() -> Minecraft.getInstance().gui.screen().keyPressed(new KeyEvent(344, 0, 0)));
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void settingsRowsChangeTheirSettings() {
        HudModule keystrokes = (HudModule) ModuleManager.byId("keystrokes");
        game.rightClick("Keystrokes");
        game.click("Space bar");
        assertFalse(bool(keystrokes, "space").value);
        game.click("Glass");
        assertEquals(1, keystrokes.plateStyle.index);
        // The slider's value is drawn right of its track: a click just left of it lands near the track's end.
        int[] value = game.at("1.00x");
        game.run("click " + (value[0] - 20) + " " + value[1]);
        assertTrue(keystrokes.scale.value > 2.0, "scale " + keystrokes.scale.value);
        // The last swatch of the accent row sits at the card's right edge.
        game.run("click 603 " + game.at("Accent color")[1]);
        assertEquals(Setting.Tint.PALETTE.length - 1, keystrokes.accent.index);
    }

    @Test
    void theKeyRowCapturesAKeyAndARightClickRemovesIt() {
        Module fullbright = ModuleManager.byId("fullbright");
        game.click("Visual").rightClick("Fullbright");
        game.click("Not set");
        assertTrue(has(game.screen(), "Press a key\u2026"));
        game.run("key tab");
        assertTrue(fullbright.key.matches(new InputConstants.Key(258)));
        game.rightClick("Key 258");
        assertTrue(fullbright.key.isUnbound());
    }

    @Test
    void theHudEditorDragsSnapsScalesAndTheSettingsPageResets() {
        HudModule keystrokes = (HudModule) ModuleManager.byId("keystrokes");
        keystrokes.setEnabled(true);
        game.click("Edit HUD");
        assertInstanceOf(HudEditorScreen.class, Minecraft.getInstance().gui.screen());
        // Pressing where no element is drawn moves nothing.
        game.run("drag 320 20 330 30");
        assertEquals(keystrokes.defaultX, keystrokes.px);
        int[] lmb = game.at("LMB");
        // Dropped within 5 px of the middle, the element snaps to it.
        game.run("drag " + lmb[0] + " " + lmb[1] + " " + (lmb[0] + 279) + " " + lmb[1]);
        assertEquals(0.5F, keystrokes.px);
        lmb = game.at("LMB");
        game.run("scroll " + lmb[0] + " " + lmb[1] + " 1");
        assertEquals(1.05, keystrokes.scale.value, 1e-9);
        game.rightClick("LMB");
        game.click("Reset");
        assertEquals(keystrokes.defaultX, keystrokes.px);
        assertEquals(1.0, keystrokes.scale.value);
    }

    @Test
    void theItemPickerAddsFromQuickAddAndTheSearchGridRemovesAShownItem() {
        ItemSlots slots = (ItemSlots) ModuleManager.byId("item_slots");
        game.click("PvP").rightClick("Item Slots");
        game.click("Choose items (3)");
        assertInstanceOf(ItemPickerScreen.class, Minecraft.getInstance().gui.screen());
        // Quick add, fifth tile: the totem (the stand-in game has no buckets, obsidian and the like).
        game.run("click 153 113");
        assertTrue(slots.has("minecraft:totem_of_undying"), slots.keys().toString());
        game.run("type pearl");
        game.run("click 39 160");
        assertFalse(slots.has("minecraft:ender_pearl"), slots.keys().toString());
        game.run("type zz");
        assertTrue(has(game.screen(), "No items match \"pearlzz\""));
    }

    private static Setting.Bool bool(Module module, String id) {
        return (Setting.Bool) module.settings.stream().filter(s -> s.id.equals(id)).findFirst().orElseThrow();
    }
}
