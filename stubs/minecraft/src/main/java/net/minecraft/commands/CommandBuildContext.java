// Stand-in for the game's CommandBuildContext: registry access handed to command registration (the mods ignore it).
package net.minecraft.commands;

public interface CommandBuildContext {
}
