// Stand-in for the 1.8.9 game's GameSettings: the options the mods read (SRG names).
package net.minecraft.client.settings;

public class GameSettings {
    /** Frame rate limit. */
    public int field_74350_i = 120;
    /** Render distance in chunks. */
    public int field_151451_c = 8;
    /** Mipmap levels. */
    public int field_151442_I = 4;
    /** Language code. */
    public String field_74363_ab = "en_US";
}
