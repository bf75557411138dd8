// Stand-in for the game's CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
