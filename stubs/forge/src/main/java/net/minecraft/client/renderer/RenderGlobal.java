// Stand-in for the 1.8.9 game's RenderGlobal (the world renderer). theWorld, updateChunks and loadRenderers are the
// names the mods' mixin targets; the stand-in draws nothing.
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.WorldClient;

public class RenderGlobal {
    private WorldClient theWorld;

    /** Uploads built chunks until the deadline (System.nanoTime). */
    public void updateChunks(long finishTimeNano) {
    }

    /** Rebuilds every chunk mesh. */
    public void loadRenderers() {
    }
}
