/*
 * Sets the dev property before the game starts, then joins a world and runs 100 ticks, expecting
 * the printed log to report 21 checks passed and 0 failed.
 */
package net.landavan.welmebex.qol.core;

import net.landavan.welmebex.qol.QolGame;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfilesSelfTestRunTest {
    @Test
    void itsPropertyStartsTheSelfTestOnTheHundredthTickInAWorldAndEveryCheckPasses() {
        System.setProperty("welmebex.qol.dev.profiletest", "true");
        QolGame game = QolGame.start();
        game.run("join", "tick 100");
        assertTrue(game.printedSince().contains("[ProfilesSelfTest] RESULT 21 passed, 0 failed"), game.printedSince().toString());
    }
}
