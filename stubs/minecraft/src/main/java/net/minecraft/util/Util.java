// Stand-in for the game's Util: its millisecond clock.
package net.minecraft.util;

import java.nio.file.Path;

public final class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.INSTANCE;
    }

    /** The system the game runs on. */
    public enum OS {
        INSTANCE;

        /** Shows the folder in the system's file browser (the stand-in prints it). */
        public void openPath(Path path) {
            System.out.println("[game] open folder " + path.toAbsolutePath());
        }
    }
}
