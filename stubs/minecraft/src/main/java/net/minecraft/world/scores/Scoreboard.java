// Stand-in for the game's Scoreboard: objectives, their scores, the teams and what each slot shows.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> shown = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, List<PlayerScoreEntry>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) {
        return shown.get(slot);
    }

    public PlayerTeam getPlayersTeam(String name) {
        return teams.get(name);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        return scores.getOrDefault(objective, new ArrayList<>());
    }
}
