// Stand-in for the game's LevelChunk: a loaded chunk of a level.
package net.minecraft.world.level.chunk;

public class LevelChunk extends ChunkAccess {
}
