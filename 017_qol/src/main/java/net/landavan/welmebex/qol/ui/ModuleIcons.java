/*
 * Maps a module id to its position in a fixed id table, for example skybox gives 18. Unknown or
 * null ids give -1.
 */
package net.landavan.welmebex.qol.ui;

public final class ModuleIcons {
    /**
     * COLS times ROWS gives 48 cells, more than the 41 ids listed.
     */
    public static final int COLS = 8;
    public static final int CELL = 64;
    public static final int ROWS = 6;
    /**
     * The order is significant: an id's position is the value index returns, so inserting an entry
     * shifts every later index.
     */
    private static final String[] IDS = {
        "keystrokes", "cps", "combo", "reach", "armor", "no_hurt_cam",
        "opponent_info", "power_scouter", "effects", "item_slots",
        "pearl_cooldown", "low_fire", "glowing_orbs", "saturation_bar", "saturation_hearts",
        "weather_changer", "entity_lighting", "shine", "skybox", "optimized_rain", "motion_blur",
        "coordinates", "fps", "ping", "speed", "freelook",
        "fullbright", "crosshair", "combat_hitboxes", "zoom", "time_changer", "small_shield",
        "server_switcher", "mac_input", "no_fov", "toggle_sprint", "toggle_sneak", "optimal_aim",
        "shield_status", "jump_reset", "hit_effects"
    };

    private ModuleIcons() {
    }

    public static int index(String moduleId) {
        // The shaders module shares the skybox icon.
        if ("shaders".equals(moduleId)) {
            // The redirect happens before the search, so shaders returns 18, the same as skybox.
            moduleId = "skybox";
        }
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(moduleId)) return i;
        return -1;
    }
}
