// Stand-in for the 1.8.9 game's LanguageManager (the language manager); the mods only test for its type.
package net.minecraft.client.resources;

public class LanguageManager {
}
