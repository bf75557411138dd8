/*
 * Resolves a module id string to its cell in a fixed icon atlas by scanning an ordered id table;
 * callers turn the returned cell into a grid position using the constants, so table order and
 * atlas layout must stay in step.
 */
package net.landavan.welmebex.qol.ui;

/**
 * Layout of the module icon atlas: cell {@code i} sits at column
 * {@code i % COLS} and row {@code i / COLS}, each {@code CELL} units square.
 */
public final class ModuleIcons {
    public static final int COLS = 8;
    public static final int CELL = 64;
    /**
     * Five rows of eight give 40 cells; the 37 ids fill cells 0 to 36.
     */
    public static final int ROWS = 5;

    /**
     * Array position is the atlas cell, so inserting or reordering entries shifts every later
     * icon.
     */
    private static final String[] IDS = {
            "keystrokes",        // 0
            "cps",               // 1
            "combo",             // 2
            "reach",             // 3
            "armor",             // 4
            "no_hurt_cam",       // 5
            "opponent_info",     // 6
            "power_scouter",     // 7
            "effects",           // 8
            "item_slots",        // 9
            "pearl_cooldown",   // 10
            "low_fire",         // 11
            "glowing_orbs",     // 12
            "saturation_bar",   // 13
            "saturation_hearts",// 14
            "weather_changer",  // 15
            "entity_lighting",  // 16
            "shine",            // 17
            "skybox",           // 18
            "optimized_rain",   // 19
            "motion_blur",      // 20
            "coordinates",      // 21
            "fps",              // 22
            "ping",             // 23
            "speed",            // 24
            "freelook",         // 25
            "fullbright",       // 26
            "crosshair",        // 27
            "combat_hitboxes",  // 28
            "zoom",             // 29
            "time_changer",     // 30
            "small_shield",     // 31
            "server_switcher",  // 32
            "mac_input",        // 33
            "no_fov",           // 34
            "toggle_sprint",    // 35
            "toggle_sneak",     // 36
    };

    private ModuleIcons() {}

    /** Atlas cell for {@code moduleId}, or -1 when the module has no icon. */
    public static int index(String moduleId) {
        // Linear, case-sensitive scan; for example "toggle_sneak" returns 36, which is column 4,
        // row 4.
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(moduleId)) {
                return i;
            }
        }
        // Also reached for null, since equals never matches null.
        return -1;
    }
}
