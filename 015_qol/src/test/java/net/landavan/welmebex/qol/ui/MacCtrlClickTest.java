package net.landavan.welmebex.qol.ui;

import net.landavan.welmebex.qol.QolGame;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MacCtrlClickTest {
    @Test
    void onAMacTheCtrlClickSettingSwitchesTheGamesRightClickEmulation() {
        // macOS Fixes runs only on a Mac, and is on there from the start.
        System.setProperty("os.name", "Mac OS X");
        QolGame game = QolGame.start().run("tick");
        assertFalse(Minecraft.getInstance().mouseHandler.ctrlClickEmulatesRightClick);
        QolGame.set("mac_input", "ctrl_click", false);
        game.run("tick");
        assertTrue(Minecraft.getInstance().mouseHandler.ctrlClickEmulatesRightClick);
    }
}
