// Stand-in host: a game stand-in registers one of these (META-INF/services) to take the launcher's stdin lines.
package net.fabricmc.loader.impl;

public interface HostConsole {
    /** Returns true when the line was understood. */
    boolean handle(String line);
}
