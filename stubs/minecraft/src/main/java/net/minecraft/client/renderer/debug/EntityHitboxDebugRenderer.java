// Stand-in for the game's EntityHitboxDebugRenderer: the hitboxes, eye lines and look arrows of entities (F3 + B).
package net.minecraft.client.renderer.debug;

public class EntityHitboxDebugRenderer {
}
