// Stand-in for the game's ExperienceOrb: a ball of experience in the level.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(Level level) {
        super(level);
    }
}
