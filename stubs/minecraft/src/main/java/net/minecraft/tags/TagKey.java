// Stand-in for the game's TagKey: the name of a group of registry entries.
package net.minecraft.tags;

public record TagKey<T>(String name) {
}
