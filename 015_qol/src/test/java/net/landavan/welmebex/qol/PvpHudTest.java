package net.landavan.welmebex.qol;

import net.landavan.welmebex.qol.ui.HudEditorScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;

import static net.landavan.welmebex.qol.QolGame.module;
import static net.landavan.welmebex.qol.QolGame.onGameThread;
import static net.landavan.welmebex.qol.QolGame.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The PvP modules that ticks, the HUD, keys and attacks run: each switched on, ticked, drawn, a setting changed. */
class PvpHudTest {
    @AfterEach
    void switchOff() {
        for (String id : List.of("combo", "reach", "opponent_info", "power_scouter", "item_slots", "armor",
                "pearl_cooldown", "effects", "no_hurt_cam", "combat_hitboxes")) {
            module(id, false);
        }
    }

    @Test
    void hitsOnAPlayerCountTheComboAndShowTheReachOfTheLast() throws Exception {
        QolGame game = QolGame.inWorld();
        module("combo", true);
        module("reach", true);
        // Kestrel's box starts 2.1 blocks in front of the eye; the hurt animation must run down before a second hit.
        game.run("spawn Kestrel 0 0 2.4", "attack Kestrel", "tick 11", "attack Kestrel", "tick");
        List<String> hud = game.hud();
        assertTrue(hud.contains("2 hits"), hud.toString());
        assertTrue(hud.contains("2.10 blocks"), hud.toString());

        set("combo", "reset", 1.0);
        set("combo", "hide_idle", true);
        Thread.sleep(1100);
        // The first tick takes the new setting over, the next one ends the combo.
        assertFalse(game.run("tick 2").hud().contains("COMBO"));
    }

    @Test
    void hitEffectsCountTheComboUnderTheCrosshair() {
        QolGame game = QolGame.inWorld();
        game.run("spawn Rook 0 0 3", "attack Rook", "tick 11", "attack Rook", "tick");
        assertTrue(game.hud().contains("x2"));
        set("hit_effects", "combo_counter", false);
        assertFalse(game.run("tick").hud().contains("x2"));
        set("hit_effects", "combo_counter", true);
    }

    @Test
    void opponentInfoShowsThePlayerInSightAndTheScanRangeLimitsIt() {
        QolGame game = QolGame.inWorld();
        module("opponent_info", true);
        game.run("spawn Kestrel 0 0 12");
        // The card fades in over 0.18 s.
        assertTrue(game.tickUntil(10, () -> game.hud().containsAll(List.of("Kestrel", "12.0m", "20.0 HP",
                "No WelmeBex data yet"))));

        set("opponent_info", "range", 8.0);
        set("opponent_info", "last_opponent", false);
        game.run("tick");
        // The card fades out over 0.9 s once the target is lost.
        assertTrue(game.tickUntil(20, () -> !game.hud().contains("Kestrel")));
    }

    @Test
    void powerScouterReadsThePlayerItLooksAtAndItsKeyTurnsItOff() {
        QolGame game = QolGame.inWorld();
        module("power_scouter", true);
        // A fight in another test would hide it for a while.
        set("power_scouter", "hide_in_fight", false);
        game.run("spawn Kestrel 0 0 4");
        // After its boot animation.
        assertTrue(game.tickUntil(40, () -> game.hud().containsAll(List.of("KESTREL", "DIST 4.0"))));

        game.run("key power_scouter");
        assertTrue(game.tickUntil(40, () -> !game.hud().contains("KESTREL")));
        set("power_scouter", "activation", "Always on");
        game.run("key power_scouter");
        assertTrue(game.tickUntil(40, () -> game.hud().contains("KESTREL")));
    }

    @Test
    void itemSlotsCountTheInventoryAndHideWhatIsMissing() {
        QolGame game = QolGame.inWorld();
        module("item_slots", true);
        game.run("give arrow 16", "give arrow 3", "give golden_apple 5", "tick");
        // Arrows, golden apples and pearls, in that order (the stand-in's game has no buckets).
        assertEquals(List.of("19", "5", "0"), game.hud());
        set("item_slots", "none", "Hidden");
        assertEquals(List.of("19", "5"), game.hud());
    }

    @Test
    void armorStatusListsTheHeldItemWithItsCount() {
        QolGame game = QolGame.inWorld();
        module("armor", true);
        game.run("give golden_apple 5", "tick");
        // Nothing is worn and nothing wears down: the slots show no text.
        assertEquals(List.of(), game.hud());
        set("armor", "layout", "List");
        set("armor", "hand", true);
        assertEquals(List.of("x5"), game.hud());
    }

    @Test
    void armorStatusAsAListWithNothingWornKeepsItsPlaceholderRowsInTheHudEditor() {
        QolGame game = QolGame.inWorld();
        module("armor", true);
        set("armor", "layout", "List");
        onGameThread(() -> Minecraft.getInstance().setScreenAndShow(new HudEditorScreen(null)));
        List<String> screen = game.screen();
        onGameThread(() -> Minecraft.getInstance().setScreenAndShow(null));
        set("armor", "layout", "Slots row");
        assertEquals(4, screen.stream().filter(line -> line.endsWith(" 100%")).count(), screen.toString());
    }

    @Test
    void pearlCooldownShowsItsTrackersReadyUnlessHidden() {
        QolGame game = QolGame.inWorld();
        module("pearl_cooldown", true);
        game.run("tick");
        assertEquals(List.of("READY"), game.hud());
        set("pearl_cooldown", "wind_charge", true);
        assertEquals(List.of("READY", "READY"), game.run("tick").hud());
        set("pearl_cooldown", "hide_ready", true);
        assertEquals(List.of(), game.hud());
    }

    @Test
    void potionEffectsListTheActiveEffectsWithTheirTimeLeft() {
        QolGame game = QolGame.inWorld();
        module("effects", true);
        assertEquals(List.of(), game.run("tick").hud());
        // The server gives the player Speed II for 90 s and an effect without end (named as the game's
        // translation names them).
        Holder<MobEffect> speed = Holder.direct(new MobEffect("Speed", 0x33EBFF));
        Holder<MobEffect> glowing = Holder.direct(new MobEffect("Glowing", 0x94A061));
        onGameThread(() -> Collections.addAll(Minecraft.getInstance().player.getActiveEffects(),
                new MobEffectInstance(speed, 1800, 1), new MobEffectInstance(glowing, -1, 0)));
        List<String> hud = game.run("tick").hud();
        assertEquals(List.of("Glowing", "**:**", "Speed II", "1:30"), hud);
    }

    @Test
    void noHurtCamKeepsTheTiltAtZeroAndGivesItBack() {
        QolGame game = QolGame.inWorld();
        module("no_hurt_cam", true);
        game.run("tick");
        assertEquals(0.0, Minecraft.getInstance().options.damageTiltStrength().get());
        module("no_hurt_cam", false);
        assertEquals(1.0, Minecraft.getInstance().options.damageTiltStrength().get());
    }

    @Test
    void combatHitboxesShowTheHitboxesOnlyWhileOnAndOnlyTheirOwn() {
        QolGame game = QolGame.inWorld();
        var entries = Minecraft.getInstance().debugEntries;
        module("combat_hitboxes", true);
        game.run("tick");
        assertTrue(entries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES));
        module("combat_hitboxes", false);
        assertFalse(entries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES));

        // Hitboxes the player showed himself stay when the module goes off; with auto show off it shows none.
        onGameThread(() -> entries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES));
        module("combat_hitboxes", true);
        game.run("tick");
        module("combat_hitboxes", false);
        assertTrue(entries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES));
        onGameThread(() -> entries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES));
        set("combat_hitboxes", "auto_show", false);
        module("combat_hitboxes", true);
        game.run("tick");
        assertFalse(entries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES));
    }
}
