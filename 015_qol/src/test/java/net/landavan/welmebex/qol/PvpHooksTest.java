/*
 * Exercises the PvP modules by calling each mixin handler directly through QolGame.handler, with
 * arguments shaped as its target method would pass them. A test then checks what comes out: HUD
 * lines, cancelled callbacks, captured Operation arguments, submitted model colours, emitted
 * gizmos, pose matrices or the HitPost state. Packets, keys and render calls are built by hand.
 * Players are spawned by name with game.run and looked up again with player. The modules named in
 * switchOff are turned off after every test.
 */
package net.landavan.welmebex.qol;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.landavan.welmebex.qol.fx.HitPost;
import net.landavan.welmebex.qol.mixin.ClientPacketListenerMixin;
import net.landavan.welmebex.qol.mixin.DebugRendererMixin;
import net.landavan.welmebex.qol.mixin.EntityHitboxDebugRendererMixin;
import net.landavan.welmebex.qol.mixin.FirstPersonItemMixin;
import net.landavan.welmebex.qol.mixin.GameRendererMixin;
import net.landavan.welmebex.qol.mixin.GuiMixin;
import net.landavan.welmebex.qol.mixin.ItemModelResolverMixin;
import net.landavan.welmebex.qol.mixin.ItemStackRenderStateMixin;
import net.landavan.welmebex.qol.mixin.KeyMappingMixin;
import net.landavan.welmebex.qol.mixin.ScreenEffectRendererMixin;
import net.landavan.welmebex.qol.mixin.ShieldRendererMixin;
import net.landavan.welmebex.qol.modules.JumpReset;
import net.landavan.welmebex.qol.modules.ShieldGlow;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.util.ArrayList;
import java.util.List;

import static net.landavan.welmebex.qol.QolGame.handler;
import static net.landavan.welmebex.qol.QolGame.module;
import static net.landavan.welmebex.qol.QolGame.onGameThread;
import static net.landavan.welmebex.qol.QolGame.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The PvP jobs that the game starts through the mod's mixins, run below the mixins (the stand-in host applies none):
 * each handler is called as its target would call it.
 */
class PvpHooksTest {
    /**
     * Runs after each test and turns off the modules these tests switch on by hand, so none stays
     * on into the next test; settings changed with set are not reset here.
     */
    @AfterEach
    void switchOff() {
        for (String id : List.of("keystrokes", "cps", "effects", "optimal_aim", "combat_hitboxes", "low_fire",
                "small_shield")) {
            module(id, false);
        }
    }

    /**
     * Builds a cancellable CallbackInfo named after the hooked target method, as Mixin passes to a
     * cancellable inject; tests read isCancelled on it afterwards.
     */
    private static CallbackInfo ci(String target) {
        return new CallbackInfo(target, true);
    }

    /**
     * Looks up a spawned player by profile name in the client level; orElseThrow throws
     * NoSuchElementException when no one has that name, which fails the test.
     */
    private static Player player(String name) {
        return Minecraft.getInstance().level.players().stream()
                .filter(p -> p.getGameProfile().name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void clicksTheKeyMappingsGetShowOnKeystrokesAndCps() {
        QolGame game = QolGame.inWorld();
        module("keystrokes", true);
        module("cps", true);
        // Mouse button 0 is the attack click and button 1 the use click; the key with code 87 is a
        // keyboard key, not a mouse button.
        InputConstants.Key attack = new InputConstants.Key(InputConstants.Type.MOUSE, 0);
        InputConstants.Key use = new InputConstants.Key(InputConstants.Type.MOUSE, 1);
        // W is no click.
        for (InputConstants.Key key : List.of(attack, attack, use, new InputConstants.Key(87))) {
            // The click hook is static, so the mixin class itself is passed as the receiver; each
            // key goes to both Clicks and JumpReset.
            handler(KeyMappingMixin.class, "welmebexQol$click", key, ci("click"));
        }
        List<String> hud = game.hud();
        // Two attack presses and one use press give 2 CPS for the left button and 1 for the right,
        // and "2 | 1" on the keystrokes display.
        assertTrue(hud.containsAll(List.of("2 CPS", "1 CPS", "2 | 1")), hud.toString());

        set("cps", "right", false);
        set("keystrokes", "cps", false);
        // The text lines are read again 50 ms on.
        hud = game.run("tick").hud();
        // The clicks still count on the next tick: a bare "2" remains, while the "2 CPS" line is
        // gone.
        assertTrue(hud.contains("2") && !hud.contains("2 CPS"), hud.toString());
    }

    @Test
    void aJumpInTheTickOfAPlayersKnockbackIsAPerfectJumpReset() throws InterruptedException {
        // Rook is a second player spawned at 0, 0, 2, who serves as the source of a hit.
        QolGame game = QolGame.inWorld().run("spawn Rook 0 0 2");
        int self = Minecraft.getInstance().player.getId();
        ClientPacketListenerMixin packets = new ClientPacketListenerMixin() {
        };
        // Knockback from a fall (no entity caused it) is no player's hit: nothing is judged.
        handler(packets, "welmebexQol$playerHit", new ClientboundDamageEventPacket(self, -1), ci("handleDamageEvent"));
        handler(packets, "welmebexQol$knockback", new ClientboundSetEntityMotionPacket(self), ci("handleSetEntityMotion"));
        // Eight ticks after that knockback the HUD is still empty, so no verdict was shown.
        assertTrue(game.run("tick 8").hud().isEmpty());

        set("jump_reset", "millis", true);
        // This key press goes through the click hook, where JumpReset.onKey takes the time the key
        // went down.
        handler(KeyMappingMixin.class, "welmebexQol$click", new InputConstants.Key(32), ci("click"));
        // A few milliseconds pass between the key and the knockback, so the offset reads below zero.
        Thread.sleep(3);
        // Now the source is Rook's id, so the knockback that follows counts as a player's hit.
        handler(packets, "welmebexQol$playerHit", new ClientboundDamageEventPacket(self, player("Rook").getId()),
                ci("handleDamageEvent"));
        handler(packets, "welmebexQol$knockback", new ClientboundSetEntityMotionPacket(self), ci("handleSetEntityMotion"));
        // What LivingEntityMixin calls when the local player jumps.
        onGameThread(JumpReset::onJump);
        List<String> hud = game.hud();
        assertEquals("Perfect", hud.get(0));
        // The jump key went down just before the knockback arrived.
        assertTrue(hud.get(1).matches(" {2}-\\d+ ms"), hud.toString());
    }

    /** An item render state as ItemStackRenderStateMixin makes it: it keeps its shield glow. */
    private static final class HeldItem extends ItemStackRenderState implements ShieldGlow {
        /**
         * Starts at -1 so the test can tell a hook that set the glow to 0 from one that never
         * called setShieldGlow.
         */
        float glow = -1;

        @Override
        public void welmebexQol$setShieldGlow(float value) {
            glow = value;
        }
    }

    @Test
    void aShieldBreakSoundAtAPlayerMakesHisShieldGlowWhileItIsDisabled() {
        QolGame.inWorld().run("spawn Bulwark 0 0 3");
        Player bulwark = player("Bulwark");
        ItemStack shield = new ItemStack(Items.SHIELD);
        shield.set(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(1f));
        // The shield goes into Bulwark's first inventory slot, on the game thread.
        onGameThread(() -> bulwark.getInventory().setItem(0, shield));
        ClientPacketListenerMixin packets = new ClientPacketListenerMixin() {
        };
        ItemModelResolverMixin resolver = new ItemModelResolverMixin() {
        };
        HeldItem held = new HeldItem();

        // A hurt sound at Bulwark's position is no shield break, so the glow stays 0.
        handler(packets, "welmebexQol$sound", new ClientboundSoundPacket(sound("entity.player.hurt"), 0, 0, 3), ci("handleSoundEvent"));
        handler(resolver, "welmebexQol$shieldGlow", held, shield, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, bulwark, ci("updateForLiving"));
        assertEquals(0f, held.glow);
        // An axe disables it: the server plays the break sound where Bulwark stands.
        handler(packets, "welmebexQol$sound", new ClientboundSoundPacket(sound("item.shield.break"), 0, 0.5, 3), ci("handleSoundEvent"));
        handler(resolver, "welmebexQol$shieldGlow", held, shield, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, bulwark, ci("updateForLiving"));
        // Right after the break, the glow is near full.
        assertTrue(held.glow > 0.95f, "glow " + held.glow);

        // The state submits the shield; inside, the shield renderer adds two glow passes in the glow colour.
        ItemStackRenderStateMixin state = new ItemStackRenderStateMixin() {
        };
        // A fresh mixin-side state is given the glow, as the resolver hook did for held, and then
        // submitted.
        state.welmebexQol$setShieldGlow(held.glow);
        List<Integer> colors = new ArrayList<>();
        // Collects only the colours passed to submitModel; text and custom geometry are ignored.
        SubmitNodeCollector collector = new SubmitNodeCollector() {
            @Override
            public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                                   Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
            }

            @Override
            public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            }

            @Override
            public <S> void submitModel(Model<? super S> model, S modelState, PoseStack pose, RenderType type, int light,
                                        int overlay, int color, TextureAtlasSprite sprite, int outlineColor) {
                colors.add(color);
            }
        };
        // Order matters: glowOn copies the state's glow into ShieldGlow.CURRENT before the shield
        // renderer runs, and glowOff clears it afterwards.
        handler(state, "welmebexQol$glowOn", ci("submit"));
        handler(new ShieldRendererMixin() {
        }, "welmebexQol$glow", null, new PoseStack(), collector, 0, 0, false, 0, ci("submit"));
        handler(state, "welmebexQol$glowOff", ci("submit"));
        // One shield draw with glow adds two model passes, and both are recorded.
        assertEquals(2, colors.size());
        // Orange, at intensity 0.8 times 0.55 for the inner pass.
        assertEquals(0xFB923C, colors.get(0) & 0xFFFFFF);
        // 0.8 × 0.55 × 255 ≈ 112.2 for the alpha byte; the tolerance of 1 takes up rounding.
        assertEquals(112, colors.get(0) >>> 24, 1);
        // After glowOff the shared value is back to 0, so items submitted later draw no glow.
        assertEquals(0f, ShieldGlow.CURRENT[0]);

        set("shield_status", "others", false);
        handler(resolver, "welmebexQol$shieldGlow", held, shield, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, bulwark, ci("updateForLiving"));
        // With others off, the hook writes 0 for another player's shield even right after the
        // break.
        assertEquals(0f, held.glow);
    }

    /**
     * Wraps a variable-range sound event for a vanilla id in a direct holder, with no registry
     * lookup.
     */
    private static Holder<SoundEvent> sound(String path) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)));
    }

    @Test
    void optimalAimMarksTheNearestPointOfEachTargetInReach() {
        // Near stands at 2.5 blocks and Far at 8, both on the z axis.
        QolGame.inWorld().run("spawn Near 0 0 2.5", "spawn Far 0 0 8");
        module("optimal_aim", true);
        DebugRendererMixin debug = new DebugRendererMixin() {
        };
        // Gizmos.emitted() accumulates, so it is cleared before each hook call so that only that
        // call's markers are counted.
        Gizmos.emitted().clear();
        handler(debug, "welmebexQol$optimalAim", ci("emitGizmos"));
        // Only Near is within 3 blocks: the face of his box 2.2 blocks ahead, at eye height.
        assertEquals(1, Gizmos.emitted().size());
        Gizmos.Cuboid marker = Gizmos.emitted().get(0);
        Vec3 at = marker.box().getCenter();
        assertEquals(0, at.x, 1e-9);
        assertEquals(1.53, at.y, 1e-6);
        // Near's box is 0.6 wide around z 2.5, so its near face is at 2.5 − 0.3 = 2.2.
        assertEquals(2.2, at.z, 1e-6);
        // The marker is a cube 0.1 blocks across, and its fill alpha is 115.
        assertEquals(0.1, marker.box().maxX - marker.box().minX, 1e-9);
        assertEquals(115, marker.style().fill() >>> 24);

        set("optimal_aim", "in_reach_only", false);
        Gizmos.emitted().clear();
        handler(debug, "welmebexQol$optimalAim", ci("emitGizmos"));
        // With in_reach_only off, Far at 8 blocks is marked too.
        assertEquals(2, Gizmos.emitted().size());
    }

    @Test
    void combatHitboxesStyleTheBoxesAndLookArrowsOfTheEntitiesTheyCover() {
        QolGame.inWorld().run("spawn Kestrel 0 0 3");
        module("combat_hitboxes", true);
        Entity kestrel = player("Kestrel");
        List<Object[]> drawn = new ArrayList<>();
        // Records the arguments of each draw the handlers pass on; a handler that skips a draw
        // adds nothing.
        Operation<Void> gizmo = args -> {
            drawn.add(args);
            return null;
        };
        EntityHitboxDebugRendererMixin renderer = new EntityHitboxDebugRendererMixin() {
        };
        AABB box = kestrel.getBoundingBox();
        Vec3 eye = kestrel.getEyePosition();
        // Not aimed at, the white stroke comes back 3 wide.
        handler(renderer, "welmebexQol$box", box, GizmoStyle.stroke(0xFFFFFFFF, 1f), gizmo, kestrel);
        // With Kestrel under the crosshair, the same box is drawn red.
        onGameThread(() -> Minecraft.getInstance().crosshairPickEntity = kestrel);
        handler(renderer, "welmebexQol$box", box, GizmoStyle.stroke(0xFFFFFFFF, 1f), gizmo, kestrel);
        onGameThread(() -> Minecraft.getInstance().crosshairPickEntity = null);
        // Vanilla's look arrow, 2 blocks from the eye in blue at width 1, is restyled.
        handler(renderer, "welmebexQol$look", eye, eye.add(new Vec3(0, 0, 2)), 0xFF0000FF, 1f, gizmo, kestrel);
        set("combat_hitboxes", "eye_line", false);
        // This red-stroked box is taken as the eye line: with eye_line off the handler skips it,
        // which is why only four draws are recorded.
        handler(renderer, "welmebexQol$box", box, GizmoStyle.stroke(0xFFFF0000, 1f), gizmo, kestrel);
        // With players only, a mob keeps vanilla's look arrow.
        set("combat_hitboxes", "players_only", true);
        // A bare LivingEntity is not a player, so with players_only its arrow passes through with
        // vanilla's colour and width.
        LivingEntity mob = new LivingEntity(Minecraft.getInstance().level);
        handler(renderer, "welmebexQol$look", eye, eye, 0xFF0000FF, 1f, gizmo, mob);

        // White boxes 3 px wide, red for the one aimed at; a blue look arrow; no eye line.
        assertEquals(4, drawn.size());
        // Index 1 of a box draw is its style; indices 2 and 3 of a look draw are its colour and
        // width.
        assertEquals(GizmoStyle.stroke(0xFFFFFFFF, 3f), drawn.get(0)[1]);
        assertEquals(GizmoStyle.stroke(0xFFF87171, 3f), drawn.get(1)[1]);
        assertEquals(List.of(0xFF38BDF8, 2.1f), List.of(drawn.get(2)[2], drawn.get(2)[3]));
        assertEquals(List.of(0xFF0000FF, 1f), List.of(drawn.get(3)[2], drawn.get(3)[3]));
    }

    @Test
    void potionEffectsHideTheVanillaEffectIconsWhileOn() {
        QolGame.inWorld();
        GuiMixin gui = new GuiMixin() {
        };
        CallbackInfo vanilla = ci("extractEffects");
        handler(gui, "welmebexQol$hideEffects", vanilla);
        // Module off: the vanilla effect icons stay.
        assertFalse(vanilla.isCancelled());
        module("effects", true);
        CallbackInfo hidden = ci("extractEffects");
        handler(gui, "welmebexQol$hideEffects", hidden);
        assertTrue(hidden.isCancelled());
        set("effects", "hide_vanilla", false);
        CallbackInfo shown = ci("extractEffects");
        handler(gui, "welmebexQol$hideEffects", shown);
        // With hide_vanilla off, the icons stay even though the module is on.
        assertFalse(shown.isCancelled());
    }

    @Test
    void lowFireDrawsTheFireOverlayLowerAndRestoresThePose() {
        QolGame.inWorld();
        module("low_fire", true);
        set("low_fire", "height", 0.5);
        PoseStack pose = new PoseStack();
        PoseStack.Pose base = pose.last();
        // lowerFire pushes a pose translated down by the height, 0.5, which shows as -0.5 in the y
        // translation m31.
        handler(ScreenEffectRendererMixin.class, "welmebexQol$lowerFire", pose, null, null, ci("submitFire"));
        assertEquals(-0.5f, pose.last().pose().m31(), 1e-6f);
        handler(ScreenEffectRendererMixin.class, "welmebexQol$restoreFire", pose, null, null, ci("submitFire"));
        // restoreFire pops back to the very same base pose entry.
        assertEquals(base, pose.last());

        module("low_fire", false);
        handler(ScreenEffectRendererMixin.class, "welmebexQol$lowerFire", pose, null, null, ci("submitFire"));
        // Switched off, lowerFire pushes nothing and restoreFire must not pop either, or the base
        // pose would be lost; after both calls the base is still on top.
        assertEquals(base, pose.last());
        handler(ScreenEffectRendererMixin.class, "welmebexQol$restoreFire", pose, null, null, ci("submitFire"));
        assertEquals(base, pose.last());
    }

    @Test
    void smallShieldShrinksAndLowersTheShieldInHand() {
        QolGame.inWorld();
        module("small_shield", true);
        List<Matrix4f> submitted = new ArrayList<>();
        Operation<Void> submit = args -> {
            // The matrix is copied when submit runs, since the pose stack may be popped
            // afterwards.
            submitted.add(new Matrix4f(((PoseStack) args[1]).last().pose()));
            return null;
        };
        FirstPersonItemMixin hands = new FirstPersonItemMixin() {
        };
        ItemStack sword = new ItemStack(Items.NETHERITE_SWORD);
        // A shield first, then a sword, with all_items still off.
        for (ItemStack held : List.of(new ItemStack(new ShieldItem()), sword)) {
            handler(hands, "welmebexQol$smallShield", new ItemStackRenderState(), new PoseStack(), null, 0, 0, 0, submit, held);
        }
        set("small_shield", "all_items", true);
        handler(hands, "welmebexQol$smallShield", new ItemStackRenderState(), new PoseStack(), null, 0, 0, 0, submit, sword);

        // m00 is the x scale: 0.7 for the shield and for the sword once all_items is on, 1 for the
        // plain sword; m31 gives the drop of 0.05.
        assertEquals(List.of(0.7f, 1f, 0.7f), submitted.stream().map(Matrix4f::m00).toList());
        assertEquals(List.of(-0.05f, 0f, -0.05f), submitted.stream().map(Matrix4f::m31).toList());
    }

    @Test
    void theHitWorldPassRunsAfterTheLevelAndTurnsItselfOffWhenItsShaderNeverLoads() {
        QolGame game = QolGame.inWorld();
        set("hit_effects", "world_shader", true);
        // Spawning Rook, ticking and attacking him gives the pass a hit to show.
        game.run("spawn Rook 0 0 3", "tick", "attack Rook", "tick");
        // The world's draws are collected each frame: the pass takes the camera from them.
        LevelRenderState level = new LevelRenderState();
        // The camera sits at height 1.53, with a vertical perspective of 1.2 radians, a 16:9
        // aspect, near 0.05 and far 256, and the identity view rotation.
        level.cameraRenderState.pos = new Vec3(0, 1.53, 0);
        level.cameraRenderState.projectionMatrix = new Matrix4f().perspective(1.2f, 16f / 9f, 0.05f, 256f);
        level.cameraRenderState.viewRotationMatrix = new Matrix4f();
        // The collect-submits event hands the pass this level state on the game thread; its submit
        // collector is null.
        onGameThread(() -> LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return level;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return null;
            }
        }));
        // The stand-in never compiles a pipeline: the pass waits 600 frames, then turns itself off.
        GameRendererMixin renderer = new GameRendererMixin() {
        };
        // After 600 frames without a pipeline, the pass is still running and not yet failed.
        for (int frame = 0; frame < 600; frame++) {
            handler(renderer, "welmebexQol$hitWorldPass", new DeltaTracker(), ci("renderLevel"));
        }
        assertFalse(HitPost.isFailed());
        handler(renderer, "welmebexQol$hitWorldPass", new DeltaTracker(), ci("renderLevel"));
        // The 601st frame marks it failed, and not one frame was drawn.
        assertTrue(HitPost.isFailed());
        assertEquals(0, HitPost.framesDrawn());
    }
}
