// Stand-in for the game's TeamColor: a team colour and the sidebar slot of that colour.
package net.minecraft.world.scores;

public enum TeamColor {
    ;

    public DisplaySlot displaySlot() {
        return DisplaySlot.SIDEBAR;
    }
}
