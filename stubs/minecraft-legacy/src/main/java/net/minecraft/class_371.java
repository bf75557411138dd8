// Stand-in for the 1.8.9 in-game HUD (intermediary class_371): the game's own HUD draws nothing; the mods' HUDs
// draw after it.
package net.minecraft;

public class class_371 {
    public void method_9420(float tickDelta) {
        MixinCalls.hud();
    }
}
