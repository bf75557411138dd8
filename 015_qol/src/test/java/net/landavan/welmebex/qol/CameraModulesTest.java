/*
 * Drives the camera modules in a world. Keys and ticks go through game.run, while each mixin
 * handler is called by name through QolGame.handler with the arguments its target would pass. A
 * test then checks one of these: the handler's return value, the arguments it hands to a captured
 * Operation, a CallbackInfo's cancel flag, or the game options afterwards. Modules and settings
 * are changed with QolGame.module and QolGame.set before the key, tick or call that should see
 * them.
 */
package net.landavan.welmebex.qol;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import net.landavan.welmebex.qol.mixin.CameraMixin;
import net.landavan.welmebex.qol.mixin.ClockInstanceMixin;
import net.landavan.welmebex.qol.mixin.GameRendererMixin;
import net.landavan.welmebex.qol.mixin.MouseHandlerMixin;
import net.landavan.welmebex.qol.modules.Freelook;
import net.landavan.welmebex.qol.modules.NoFovEffects;
import net.landavan.welmebex.qol.modules.SkyData;
import net.landavan.welmebex.qol.modules.Zoom;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Visual modules that change what the camera sees: keys through the host, mixin hooks below the mixin. */
class CameraModulesTest {
    /**
     * Receiver for MouseHandlerMixin's handlers; the tests call those handlers directly, so the
     * onScroll override only gives the anonymous subclass a body and does nothing.
     */
    private static final MouseHandlerMixin MOUSE = new MouseHandlerMixin() {
        @Override
        public void onScroll(long window, double xOffset, double yOffset) {
        }
    };

    @Test
    void freelookTurnsTheCameraWhileThePlayerKeepsItsWay() {
        QolGame game = QolGame.inWorld();
        Minecraft mc = Minecraft.getInstance();
        // Its key does nothing while the module is off.
        game.run("hold freelook", "release freelook");
        // With the module off, holding and releasing the key leaves freelook inactive.
        assertFalse(Freelook.active);

        QolGame.module("freelook", true);
        game.run("hold freelook");
        // Holding the key with the module on switches the camera to third person behind the
        // player.
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.getCameraType());
        List<Object[]> playerTurns = new ArrayList<>();
        // The first mouse turn, 200 yaw and 1000 pitch units, is offered to the player's turn
        // operation; recording its arguments shows whether any of it reached the player.
        QolGame.handler(MOUSE, "welmebexQol$turn", mc.player, 200.0, 1000.0,
                (Operation<Void>) args -> {
                    playerTurns.add(args);
                    return null;
                });
        // Inversion is switched on between the two turns, so only the second one, 100 pitch units,
        // runs upward.
        QolGame.set("freelook", "invert", true);
        game.run("tick");
        QolGame.handler(MOUSE, "welmebexQol$turn", mc.player, 0.0, 100.0, (Operation<Void>) args -> null);
        float[] camera = new float[2];
        // The camera hook is passed yaw 0 and pitch 0 and hands freelook's own angles on as
        // args[1] and args[2].
        QolGame.handler(new CameraMixin() {}, "welmebexQol$freelook", mc.gameRenderer.mainCamera(), 0f, 0f,
                (Operation<Void>) args -> {
                    camera[0] = (float) args[1];
                    camera[1] = (float) args[2];
                    return null;
                });
        // 0.15 degrees a unit: yaw 30; pitch stops straight down at 90, then the inverted turn lifts it by 15.
        assertEquals(30f, camera[0], 1e-4);
        assertEquals(75f, camera[1], 1e-4);
        // The first turn was never passed on to the player; the second used an operation that
        // records nothing.
        assertTrue(playerTurns.isEmpty());

        game.run("release freelook");
        assertFalse(Freelook.active);
        // Releasing the key ends freelook and puts the camera back to first person.
        assertEquals(CameraType.FIRST_PERSON, mc.options.getCameraType());
    }

    @Test
    void zoomDividesTheFieldOfViewWhileItsKeyIsHeldAndTheWheelZoomsFurther() {
        QolGame game = QolGame.inWorld();
        GameRendererMixin renderer = new GameRendererMixin() {};
        QolGame.module("zoom", true);
        // With smoothing off, the first hook call is expected to give the full zoom, with no ticks
        // in between.
        QolGame.set("zoom", "smooth", false);
        // Without the key held the wheel stays the hotbar's.
        CallbackInfo hotbar = new CallbackInfo("onScroll", true);
        QolGame.handler(MOUSE, "welmebexQol$scroll", 0L, 0.0, 1.0, hotbar);
        assertFalse(hotbar.isCancelled());

        game.run("hold zoom");
        // 70 / 17.5 is a divisor of 4; the mouse is scaled by its inverse, 0.25, and SkyData keeps
        // the field of view in use.
        assertEquals(17.5f, (float) QolGame.<Float>handler(renderer, "welmebexQol$zoom", 70f, true));
        assertEquals(17.5f, SkyData.fov);
        assertEquals(0.25, Zoom.mouseScale());
        CallbackInfo wheel = new CallbackInfo("onScroll", true);
        // While zooming, the scroll hook cancels the hotbar scroll, and one notch up raises the
        // divisor from 4 to 4.5, so 70 / 4.5 ≈ 15.56.
        QolGame.handler(MOUSE, "welmebexQol$scroll", 0L, 0.0, 1.0, wheel);
        assertTrue(wheel.isCancelled());
        assertEquals(70f / 4.5f, (float) QolGame.<Float>handler(renderer, "welmebexQol$zoom", 70f, true));

        game.run("release zoom");
        // With the key released, the hook gives its input back unchanged.
        assertEquals(70f, (float) QolGame.<Float>handler(renderer, "welmebexQol$zoom", 70f, true));
    }

    @Test
    void noFovEffectsKeepsTheFieldOfViewModifierAtOne() {
        QolGame.inWorld();
        // What the player's FOV hook passes: the game's modifier and the ticks a bow has been drawn.
        assertEquals(1.3f, NoFovEffects.apply(1.3f, 0));
        QolGame.module("no_fov", true);
        // Switched on, a modifier above or below one comes back as one, bow drawn or not.
        assertEquals(1f, NoFovEffects.apply(1.3f, 0));
        assertEquals(1f, NoFovEffects.apply(0.9f, 10));
        QolGame.set("no_fov", "bow", false);
        // With the bow part allowed, the ten drawn ticks still pull the result below one.
        assertEquals(0.9625f, NoFovEffects.apply(0.9f, 10), 1e-6);
    }

    @Test
    void fullbrightRaisesTheGammaAndGivesTheOldOneBack() {
        QolGame game = QolGame.inWorld();
        Minecraft mc = Minecraft.getInstance();
        // The starting gamma, 0.3, is the value the second key press must restore.
        QolGame.onGameThread(() -> mc.options.gamma().set(0.3));
        game.run("key fullbright");
        assertEquals(15.0, mc.options.gamma().get());
        // A changed level is applied by the following tick.
        QolGame.set("fullbright", "level", 8);
        game.run("tick");
        assertEquals(8.0, mc.options.gamma().get());
        game.run("key fullbright");
        assertEquals(0.3, mc.options.gamma().get());
    }

    @Test
    void timeChangerFixesTheTimeYouSeeAndClearsTheWeather() {
        QolGame game = QolGame.inWorld();
        ClockInstanceMixin clock = new ClockInstanceMixin() {};
        QolGame.onGameThread(() -> Minecraft.getInstance().level.setRainLevel(1f));
        // Off, the hook returns the time it is given, 123.
        assertEquals(123L, (long) QolGame.<Long>handler(clock, "welmebexQol$fixedTime", 123L));

        QolGame.module("time_changer", true);
        game.run("tick");
        // After one tick with the module on, the time shown is fixed at 6000 whatever the level's
        // time, and the rain level reads 0.
        assertEquals(6000L, (long) QolGame.<Long>handler(clock, "welmebexQol$fixedTime", 123L));
        assertEquals(0f, Minecraft.getInstance().level.getRainLevel(1f));
        QolGame.set("time_changer", "time", "Midnight");
        game.run("tick");
        // Choosing Midnight gives 18000 after the next tick.
        assertEquals(18000L, (long) QolGame.<Long>handler(clock, "welmebexQol$fixedTime", 123L));
    }
}
