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

    /** Host side: the server shows an objective in a slot. */
    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        shown.put(slot, objective);
    }

    /** Host side: the server sets an entry's score in an objective. */
    public void setScore(Objective objective, String owner, int value) {
        List<PlayerScoreEntry> entries = scores.computeIfAbsent(objective, key -> new ArrayList<>());
        entries.removeIf(entry -> entry.owner().equals(owner));
        entries.add(new PlayerScoreEntry(owner, value, null, null));
    }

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
