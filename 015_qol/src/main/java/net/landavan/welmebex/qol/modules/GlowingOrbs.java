package net.landavan.welmebex.qol.modules;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.landavan.welmebex.qol.core.Category;
import net.landavan.welmebex.qol.core.Setting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.phys.Vec3;

/** Adds a warm glow and soft rising flames to every XP orb around you, so collecting experience is easy to spot from afar. Pure client-side particle effect. */
public final class GlowingOrbs extends net.landavan.welmebex.qol.core.Module {
    /** The effect is capped to this many of the closest orbs. */
    private static final int MAX_ORBS = 48;

    private final Setting.Slider range = add(new Setting.Slider("range", "Range", 8, 48, 2, 24, " blocks"));
    private final Setting.Slider intensity = add(new Setting.Slider("intensity", "Intensity", 1, 5, 1, 3, "x"));
    private final Setting.Bool flames = add(new Setting.Bool("flames", "Rising flames", true));
    private final Setting.Bool glow = add(new Setting.Bool("glow", "Golden sparks", true));

    public GlowingOrbs() {
        super("glowing_orbs", "Glowing Orbs",
                "Experience orbs glow and burn softly, so you spot them from afar.",
                Category.VISUAL, "GO", false);
    }

    @Override
    public void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null || mc.isPaused()) return;
        double reach = range.value;
        // The box is the player's box grown by reach on every side, so its corners reach further
        // than the range and the distance check below trims them.
        List<ExperienceOrb> orbs = new ArrayList<>(mc.level.getEntitiesOfClass(ExperienceOrb.class,
                mc.player.getBoundingBox().inflate(reach), o -> !o.isRemoved()));
        if (orbs.isEmpty()) return;
        if (orbs.size() > MAX_ORBS) {
            // Sorting happens only when over the cap, so the closest 48 are kept; subList is a
            // view onto the sorted list.
            orbs.sort(Comparator.comparingDouble(o -> o.distanceToSqr(mc.player)));
            orbs = orbs.subList(0, MAX_ORBS);
        }
        RandomSource random = mc.level.getRandom();
        // Rounded in case the slider holds a fractional value; with the 1 to 5 range this gives 1
        // to 5 rounds per orb.
        int rounds = (int) Math.round(intensity.value);
        // Spreading the effect over a busy area halves the particles per orb so the client stays smooth.
        double perOrb = orbs.size() > 24 ? 0.5D : 1.0D;

        for (ExperienceOrb orb : orbs) {
            // Compared squared to avoid a square root, e.g. a 24 block range compares against 576.
            if (orb.distanceToSqr(mc.player) > reach * reach) continue;
            Vec3 c = orb.position().add(0, orb.getBbHeight() * 0.5, 0);

            for (int i = 0; i < rounds; i++) {
                // nextDouble is below 1, so at 1.0 no round is skipped and at 0.5 about half are.
                if (random.nextDouble() > perOrb) continue;

                if (glow.value) {
                    mc.level.addParticle(ParticleTypes.WAX_ON, c.x + spread(random, 0.30), c.y + spread(random, 0.30), c.z + spread(random, 0.30), 0, 0.02, 0);
                }
                // Flames appear on about half the rounds that pass, so they stay sparser than the
                // sparks.
                if (flames.value && random.nextInt(2) == 0) {
                    mc.level.addParticle(ParticleTypes.FLAME, c.x + spread(random, 0.14D), c.y - 0.12D + random.nextDouble() * 0.10D, c.z + spread(random, 0.14D), spread(random, 0.003D), 0.010D + random.nextDouble() * 0.010D, spread(random, 0.003D));
                }
            }
        }
    }

    /** Returns a random value spread around zero by the given radius. */
    private static double spread(RandomSource random, double radius) {
        // Maps [0, 1) to [-radius, radius), e.g. radius 0.30 gives offsets from -0.30 up to just
        // under 0.30.
        return (random.nextDouble() * 2.0D - 1.0D) * radius;
    }
}
