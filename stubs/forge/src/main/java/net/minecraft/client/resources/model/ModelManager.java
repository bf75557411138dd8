// Stand-in for the 1.8.9 game's ModelManager (the baked model manager); the mods only test for its type.
package net.minecraft.client.resources.model;

public class ModelManager {
}
