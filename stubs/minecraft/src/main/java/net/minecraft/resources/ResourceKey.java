// Stand-in for the game's ResourceKey: the id of a registered value of one kind.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier location) {
}
