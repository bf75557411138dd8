package net.landavan.welmebex.qol.mixin;

import net.landavan.welmebex.qol.QolGame;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** World Share's chat path (ChatComponentMixin, run below the mixin): HomeRoot's own chat line gives the address. */
class WorldShareChatTest {
    @Test
    void homeRootsChatLineGivesTheAddressAndAnotherLineWithAnAddressIsIgnored() {
        // The dev property makes the module read the address from chat, as without HomeRoot's API.
        System.setProperty("welmebex.qol.dev.worldshare.chat", "true");
        QolGame game = QolGame.inWorld();
        ChatComponentMixin chat = new ChatComponentMixin() {
        };
        game.run("lan");
        assertTrue(game.tickUntil(20, () -> game.printedSince().contains("[chat] [HomeRoot] Your world is online: player.share.example")));
        game.run("tick 10");
        QolGame.handler(chat, "welmebexQol$observeChat", Component.literal("<Steve> join me at steve.share.example"), null);
        game.run("tick 10");
        assertFalse(game.printedSince().stream().anyMatch(line -> line.contains("Join address")));

        QolGame.handler(chat, "welmebexQol$observeChat", Component.literal("[HomeRoot] Your world is online: player.share.example"), null);
        assertTrue(game.tickUntil(20, () -> game.printedSince().contains(
                "[chat] [WelmeBex] Join address: player.share.example  (click to copy, also in the pause menu)")));
    }
}
