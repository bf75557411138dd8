/*
 * Simulates distant lightning: update is called with elapsed seconds, counts down to random
 * strikes while a storm with lightning is on, and schedules a delayed thunder sound for each
 * strike based on its distance. All state is static and shared, so the accessors return the latest
 * strike's direction, distance, seed, age and flash brightness as left by the last update.
 */
package net.landavan.welmebex.qol.modules;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

final class LightningFx {

    /**
     * Mean seconds between strikes at frequency 1; update divides it by
     * WeatherChanger.frequency().
     */
    private static final double MEAN_SECONDS = 11.0;

    private static double nextIn = 2.0;
    /**
     * Starting at 99 means no flash shows before the first strike; age only advances while below
     * 4.
     */
    private static double age = 99.0;
    private static double azimuth;
    private static double distance;
    private static double seed;
    private static int strokes;
    private static final double[] STROKE_AT = new double[4];
    private static final double[] STROKE_AMP = new double[4];

    /**
     * A negative value means no thunder is pending.
     */
    private static double thunderIn = -1.0;
    private static float thunderPitch = 1f;
    private static float thunderVolume = 1f;

    private static double flash;

    private static final boolean FREEZE = Boolean.getBoolean("welmebex.debug.bolt");

    private LightningFx() {
    }

    static void update(Minecraft mc, double dt, boolean storm) {
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        if (age < 4.0) {
            age += dt;
        }

        if (thunderIn >= 0) {
            thunderIn -= dt;
            // Thunder plays once, when the countdown crosses zero, and near-silent volumes are
            // skipped.
            if (thunderIn < 0 && thunderVolume > 0.01f) {
                mc.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.LIGHTNING_BOLT_THUNDER, thunderPitch, thunderVolume));
            }
        }

        if (storm && WeatherChanger.lightning()) {
            nextIn -= dt;
            // Requiring age above 1.6 keeps strikes at least 1.6 seconds apart even when the
            // countdown runs out early.
            if (nextIn <= 0 && age > 1.6) {
                strike(rnd);
                // The mean is scaled by a random factor from 0.4 to 1.6 and floored at 1.8
                // seconds; at frequency 1 that gives 4.4 to 17.6 seconds.
                nextIn = Math.max(1.8, (MEAN_SECONDS / WeatherChanger.frequency())
                        * (0.4 + 1.2 * rnd.nextDouble()));
            }
        } else {
            // Outside a storm the countdown is held at 1.5 seconds or more, so no strike fires the
            // moment a storm begins.
            nextIn = Math.max(nextIn, 1.5);
        }

        // With the welmebex.debug.bolt system property set, the last bolt is held at age 0.1 just
        // beside the camera's view direction and no new strike is scheduled.
        if (FREEZE && strokes > 0) {
            age = 0.1;
            nextIn = 1000;
            azimuth = -Math.toRadians(mc.gameRenderer.mainCamera().yRot()) + 0.25;
            distance = 0.25;
        }

        flash = age >= 3.0 ? 0 : envelope(age);
    }

    private static void strike(ThreadLocalRandom rnd) {
        age = 0;
        azimuth = rnd.nextDouble() * Math.PI * 2;
        // Raising to the 0.8 power skews strikes toward the far end of the 0 to 1 range.
        distance = Math.pow(rnd.nextDouble(), 0.8);
        seed = rnd.nextDouble();
        // One to three strokes, so the four-slot arrays are never overrun.
        strokes = 1 + rnd.nextInt(3);
        double at = 0;
        for (int i = 0; i < strokes; i++) {
            STROKE_AT[i] = at;
            STROKE_AMP[i] = i == 0 ? 1.0 : 0.5 + 0.35 * rnd.nextDouble();
            at += 0.09 + 0.14 * rnd.nextDouble();
        }
        double blocks = 150 + distance * 850;
        // Delay from a notional 150 to 1000 blocks at 160 blocks per second: distance 0.5 gives
        // 575 blocks, about 3.6 seconds.
        thunderIn = blocks / 160.0;
        // The farthest strike plays at 45 percent of the configured thunder volume.
        thunderVolume = (float) (WeatherChanger.thunderVolume() * (1.0 - 0.55 * distance));
        thunderPitch = (float) (0.8 + 0.3 * rnd.nextDouble() - 0.1 * distance);
    }

    private static double envelope(double t) {
        // A faint 0.22 afterglow decays over 0.9 seconds; each stroke ramps up over 12 ms and then
        // decays with a time constant of 0.16 seconds for the first stroke and 0.1 for later ones.
        // The brightest value wins, clamped to 1.
        double v = 0.22 * Math.exp(-t / 0.9);
        for (int i = 0; i < strokes; i++) {
            double d = t - STROKE_AT[i];
            if (d < 0) {
                continue;
            }
            v = Math.max(v, STROKE_AMP[i] * Math.min(1.0, d / 0.012) * Math.exp(-d / (i == 0 ? 0.16 : 0.1)));
        }
        return Math.min(1.0, v);
    }

    static double flash() {
        return flash;
    }

    static double age() {
        // With bolt display off, age reports 3, the same as a finished strike.
        return WeatherChanger.showBolt() ? Math.min(3.0, age) : 3.0;
    }

    static double azimuth() {
        return azimuth;
    }

    static double distance() {
        return distance;
    }

    static double seed() {
        return seed;
    }
}
