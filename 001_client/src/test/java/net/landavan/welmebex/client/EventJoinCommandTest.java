package net.landavan.welmebex.client;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertTrue;

class EventJoinCommandTest {
    @Test
    void theEventLinkConnectsToALiveEvent() throws Exception {
        // The summer cup of the seed is live; the join needs a fresh list, as the events tab fetches it.
        ClientGame game = ClientGame.start();
        CompletableFuture<List<EventManager.EventSummary>> fetched = new CompletableFuture<>();
        WelmebexClientMod.getEventManager().fetchEvents(fetched::complete);
        assertTrue(fetched.get().stream().anyMatch(EventManager.EventSummary::isLive));
        game.run("/__welmebex_event_join summer-cup");
        game.tickUntil("[game] connecting to localhost:25568 (Summer Sword Cup)");
        game.tickUntil("Joining WelmeBex event...");
        game.run("/__welmebex_event_join nope").tickUntil("This event is not live right now.");
    }
}
