// Stand-in for the game's PlayerTeam: a team with an optional colour.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

import java.util.Optional;

public class PlayerTeam {
    private final TeamColor color;

    public PlayerTeam(TeamColor color) {
        this.color = color;
    }

    public Optional<TeamColor> getColor() {
        return Optional.ofNullable(color);
    }

    public static Component formatNameForTeam(PlayerTeam team, Component name) {
        return name;
    }
}
