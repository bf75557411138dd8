// Stand-in for the game's LoadingOverlay: the loading screen of a resource reload; ticking it ends it (and takes it off the screen) once the reload is done.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.util.Util;

public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;
    private long fadeInStart = -1L;
    private long fadeOutStart = -1L;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish,
                          boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
        if (!fadeIn) {
            fadeInStart = Util.getMillis();
        }
    }

    public void tick() {
        if (fadeInStart == -1L) {
            fadeInStart = Util.getMillis();
        }
        if (fadeOutStart == -1L && reload.isDone()) {
            fadeOutStart = Util.getMillis();
            onFinish.accept(Optional.empty());
            if (minecraft.gui.overlay() == this) {
                minecraft.gui.setOverlay(null);
            }
        }
    }
}
