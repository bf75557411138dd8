// Stand-in for the game's Objective: a scored value shown on the scoreboard.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public class Objective {
    private final Scoreboard scoreboard;
    private final Component displayName;

    public Objective(Scoreboard scoreboard, Component displayName) {
        this.scoreboard = scoreboard;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Always gives the fallback; the game prefers the objective's own format.
     */
    public NumberFormat numberFormatOrDefault(NumberFormat fallback) {
        return fallback;
    }
}
