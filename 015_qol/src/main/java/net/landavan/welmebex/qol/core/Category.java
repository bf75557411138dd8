package net.landavan.welmebex.qol.core;

/** Module category, one ClickGUI tab each. */
public enum Category {
    HUD("HUD"),
    PVP("PvP"),
    MOVEMENT("Movement"),
    VISUAL("Visual");

    /**
     * The tab caption shown in the ClickGUI.
     */
    public final String label;

    Category(String label) {
        this.label = label;
    }
}
