// Stand-in for the game's PlayerScoreEntry: one line of an objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;

public record PlayerScoreEntry(String owner, int value, Component display, NumberFormat numberFormat) {
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }

    public Component formatValue(NumberFormat fallback) {
        return (numberFormat != null ? numberFormat : fallback).format(value);
    }
}
