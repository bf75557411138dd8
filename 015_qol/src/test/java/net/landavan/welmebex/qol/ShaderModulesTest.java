package net.landavan.welmebex.qol;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import net.landavan.welmebex.qol.core.ModuleManager;
import net.landavan.welmebex.qol.core.Setting;
import net.landavan.welmebex.qol.mixin.GameRendererMixin;
import net.landavan.welmebex.qol.mixin.OptionsMixin;
import net.landavan.welmebex.qol.mixin.PostChainMixin;
import net.landavan.welmebex.qol.mixin.WeatherAccessMixin;
import net.landavan.welmebex.qol.mixin.WeatherEffectRendererMixin;
import net.landavan.welmebex.qol.modules.EntityLighting;
import net.landavan.welmebex.qol.modules.MotionBlur;
import net.landavan.welmebex.qol.modules.ShaderEffects;
import net.landavan.welmebex.qol.modules.ShaderPacks;
import net.landavan.welmebex.qol.modules.SkyData;
import net.landavan.welmebex.qol.modules.Skybox;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Shaders group and its effects, through the render hooks below their mixins; each test switches off its own. */
class ShaderModulesTest {
    private static final Minecraft MC = Minecraft.getInstance();

    @Test
    void shadersSwitchesItsEffectsAllAtOnceAndCountsThem() {
        QolGame.inWorld();
        QolGame.module("skybox", true);
        QolGame.module("motion_blur", true);
        assertEquals("2 of 6", ((Setting.Info) ModuleManager.byId("shaders").settings.get(0)).text());
        QolGame.module("shaders", false);
        assertNull(Skybox.skyId(MC));
        assertEquals(0, MotionBlur.level());
        QolGame.module("shaders", true);
        assertTrue(MotionBlur.level() > 0);
        QolGame.module("skybox", false);
        QolGame.module("motion_blur", false);
    }

    @Test
    void skyboxDrawsItsSkyFeedsItsDataTintsTheFogAndHidesTheClouds() {
        QolGame.inWorld();
        QolGame.module("skybox", true);
        assertEquals(Identifier.fromNamespaceAndPath("welmebex_qol", "fx_galaxy_r0_mb0"), ShaderEffects.current());
        // The post chain's hook refreshes the sky data (here the level's rain) for the shader.
        QolGame.onGameThread(() -> MC.level.setRainLevel(0.6f));
        QolGame.handler(new PostChainMixin() {}, "welmebexQol$skyDataProcess", new CallbackInfo("process", false));
        assertEquals(0.6, SkyData.weather(), 1e-6);
        assertEquals(CloudStatus.OFF, QolGame.handler(new OptionsMixin() {}, "welmebexQol$skyboxClouds", CloudStatus.FANCY));

        FogData fog = new FogData();
        fog.color.set(0.5f, 0.5f, 0.5f, 1f);
        Skybox.tintFog(fog, MC.gameRenderer.mainCamera());
        assertNotEquals(0.5f, fog.color.x());
        QolGame.set("skybox", "fog", false);
        fog.color.set(0.5f, 0.5f, 0.5f, 1f);
        Skybox.tintFog(fog, MC.gameRenderer.mainCamera());
        assertEquals(0.5f, fog.color.x());
        QolGame.onGameThread(() -> MC.level.setRainLevel(0f));
        QolGame.module("skybox", false);
    }

    @Test
    void optimizedRainTakesThePlaceOfTheGameRainAndItsSplashes() {
        QolGame.inWorld();
        WeatherEffectRendererMixin weather = new WeatherEffectRendererMixin() {};
        WeatherRenderState state = new WeatherRenderState();
        state.rainColumns.add(new Object());
        QolGame.handler(weather, "welmebexQol$noRainColumns", MC.level, 1f, new Vec3(0, 0, 0), state,
                new CallbackInfo("extractRenderState", false));
        assertEquals(1, state.rainColumns.size());

        QolGame.module("optimized_rain", true);
        assertEquals(Identifier.fromNamespaceAndPath("welmebex_qol", "fx_none_r1_mb0"), ShaderEffects.current());
        QolGame.handler(weather, "welmebexQol$noRainColumns", MC.level, 1f, new Vec3(0, 0, 0), state,
                new CallbackInfo("extractRenderState", false));
        assertTrue(state.rainColumns.isEmpty());
        assertFalse((boolean) QolGame.<Boolean>handler(weather, "welmebexQol$splashes", MC.level, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        QolGame.set("optimized_rain", "hide_splashes", false);
        assertTrue((boolean) QolGame.<Boolean>handler(weather, "welmebexQol$splashes", MC.level, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0));
        QolGame.module("optimized_rain", false);
    }

    @Test
    void weatherChangerEasesTheRainYouSeeTowardsTheStorm() throws InterruptedException {
        QolGame.inWorld();
        WeatherAccessMixin access = new WeatherAccessMixin() {};
        Operation<Float> clear = args -> 0f;
        QolGame.module("weather_changer", true);
        QolGame.set("weather_changer", "fade", 1.0);
        // Each frame eases three quarters of the way (a quarter second at 3 per second).
        for (int frame = 0; frame < 6; frame++) {
            Thread.sleep(260);
            QolGame.onGameThread(ShaderEffects::current);
        }
        float rain = QolGame.<Float>handler(access, "welmebexQol$rain", MC.level, 1f, clear);
        float thunder = QolGame.<Float>handler(access, "welmebexQol$thunder", MC.level, 1f, clear);
        assertTrue(rain > 0.99f && thunder > 0.99f && thunder <= rain, rain + " " + thunder);
        // A level that is not the client's keeps its real weather.
        assertEquals(0f, (float) QolGame.<Float>handler(access, "welmebexQol$rain", new Level(false), 1f, clear));
        QolGame.module("weather_changer", false);
    }

    @Test
    void motionBlurPutsItsShaderInTheEmptyPostEffectSlotOnly() throws ReflectiveOperationException {
        QolGame.inWorld();
        GameRendererMixin renderer = new GameRendererMixin() {};
        Field slot = GameRendererMixin.class.getDeclaredField("postEffectId");
        slot.setAccessible(true);
        QolGame.module("motion_blur", true);
        QolGame.set("motion_blur", "strength", 7);
        QolGame.handler(renderer, "welmebexQol$effects", null, true, new CallbackInfo("render", false));
        assertEquals(Identifier.fromNamespaceAndPath("welmebex_qol", "motion_blur_7"), slot.get(renderer));

        Identifier vanilla = Identifier.withDefaultNamespace("creeper");
        slot.set(renderer, vanilla);
        QolGame.handler(renderer, "welmebexQol$effects", null, true, new CallbackInfo("render", false));
        assertEquals(vanilla, slot.get(renderer));
        QolGame.module("motion_blur", false);
    }

    @Test
    void entityLightingTurnsTheEntityLightTowardsTheSun() {
        QolGame.inWorld();
        Vector3f key = new Vector3f();
        Vector3f fill = new Vector3f();
        assertFalse(EntityLighting.levelLights(key, fill));
        QolGame.module("entity_lighting", true);
        assertTrue(EntityLighting.levelLights(key, fill));
        assertNotEquals(new Vector3f(0.2f, 1f, -0.7f).normalize(), key);
        assertFalse(EntityLighting.uiLights(key, fill));
        QolGame.set("entity_lighting", "ui", true);
        assertTrue(EntityLighting.uiLights(key, fill));
        // At strength 0 the game's own lights stay.
        QolGame.set("entity_lighting", "strength", 0);
        assertFalse(EntityLighting.levelLights(key, fill));
        QolGame.module("entity_lighting", false);
    }

    @Test
    void shaderPacksFindsNoIrisAndLeavesEveryEffectOn() {
        QolGame.inWorld();
        QolGame.module("shader_packs", true);
        QolGame.set("shader_packs", "policy", "Off with packs");
        assertEquals("Not installed", ((Setting.Info) ModuleManager.byId("shader_packs").settings.get(1)).text());
        assertTrue(ShaderPacks.sky() && ShaderPacks.weather() && ShaderPacks.motionBlur() && ShaderPacks.entityLighting());
        QolGame.module("shader_packs", false);
    }
}
