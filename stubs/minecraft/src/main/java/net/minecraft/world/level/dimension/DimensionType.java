// Stand-in for the game's DimensionType: a dimension's rules; ambientLight is its least brightness.
package net.minecraft.world.level.dimension;

public record DimensionType(float ambientLight) {
}
