/*
 * Calls the look modules' mixin handlers directly through QolGame.handler and checks what they
 * change. Depending on the test, that is whether a vanilla draw is cancelled, how many operations
 * Draw counts, the texts a GuiGraphicsExtractor records, or the tooltip component the Fabric
 * callback returns. Other tests check the glint and light values handed back to the renderer, or
 * the particles a level has spawned. Each test first enters a world with QolGame.inWorld, then
 * sets modules and settings with QolGame.module and QolGame.set.
 */
package net.landavan.welmebex.qol;

import net.fabricmc.fabric.api.client.rendering.v1.tooltip.TooltipComponentCallback;
import net.landavan.welmebex.qol.mixin.BlockModelWrapperMixin;
import net.landavan.welmebex.qol.mixin.EquipmentLayerRendererMixin;
import net.landavan.welmebex.qol.mixin.GuiMixin;
import net.landavan.welmebex.qol.mixin.HumanoidArmorLayerMixin;
import net.landavan.welmebex.qol.mixin.ItemContainerContentsMixin;
import net.landavan.welmebex.qol.modules.ShulkerTooltip;
import net.landavan.welmebex.qol.ui.Draw;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Visual modules that draw on the HUD, on items and around orbs, through the hooks below their mixins. */
class ItemAndHudLookModulesTest {
    private static final Minecraft MC = Minecraft.getInstance();
    /**
     * One GuiMixin instance serves as the receiver for every GUI hook; its handlers are called
     * through QolGame.handler rather than by the game.
     */
    private static final GuiMixin GUI = new GuiMixin() {};

    /**
     * Runs the crosshair hook once on a 640 by 360 extractor and returns how many Draw operations
     * it added, 0 when nothing was drawn. It also asserts whether the vanilla crosshair was
     * cancelled, so each call checks both.
     */
    private static int crosshairOps(boolean replaced) {
        int before = Draw.ops;
        CallbackInfo vanilla = new CallbackInfo("extractCrosshair", true);
        QolGame.handler(GUI, "welmebexQol$crosshair", new GuiGraphicsExtractor(640, 360), vanilla);
        assertEquals(replaced, vanilla.isCancelled());
        return Draw.ops - before;
    }

    @Test
    void customCrosshairDrawsInPlaceOfTheVanillaOne() {
        QolGame.inWorld();
        // Module off: nothing is drawn and vanilla's crosshair is kept.
        assertEquals(0, crosshairOps(false));
        QolGame.module("crosshair", true);
        int cross = crosshairOps(true);
        QolGame.set("crosshair", "style", "Dot");
        // The Dot style takes fewer draw operations than the default style's count, cross.
        assertTrue(crosshairOps(true) < cross);
        // In third person the vanilla crosshair stays hidden and none is drawn.
        QolGame.onGameThread(() -> MC.options.setCameraType(CameraType.THIRD_PERSON_BACK));
        assertEquals(0, crosshairOps(true));
        // The camera goes back to first person for the later tests in the same game.
        QolGame.onGameThread(() -> MC.options.setCameraType(CameraType.FIRST_PERSON));
    }

    @Test
    void saturationShowsOverTheHungerBarAndAsGoldenHearts() {
        QolGame.inWorld();
        QolGame.module("saturation_bar", true);
        QolGame.module("saturation_hearts", true);
        QolGame.set("saturation_bar", "numbers", true);
        QolGame.set("saturation_hearts", "numbers", true);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(640, 360);
        // Both hooks draw into one extractor, so texts() holds both readouts in call order: the
        // bar's first, then the hearts'.
        QolGame.handler(GUI, "welmebexQol$saturationBar", graphics, MC.player, 321, 411, new CallbackInfo("extractFood", false));
        QolGame.handler(GUI, "welmebexQol$saturationHearts", graphics, new CallbackInfo("extractPlayerHealth", false));
        // 5 saturation, right of the bar; worth 5 * 4 / 6 health, right of two hearts above the health rows.
        assertEquals(List.of("415,322 5.0", "249,312 3.3 HP"), graphics.texts());
    }

    @Test
    void shulkerTooltipDrawsTheBoxAsAGridAndDropsItsTextList() {
        QolGame.inWorld();
        // A Preview of 27 empty slots and a colour is turned into the grid component by the mod's
        // tooltip callback, 162 by 58 pixels.
        ClientTooltipComponent grid = TooltipComponentCallback.EVENT.invoker().getComponent(
                new ShulkerTooltip.Preview(NonNullList.withSize(27, ItemStack.EMPTY), 0xFF956495));
        assertEquals(162, grid.getWidth(MC.font));
        assertEquals(58, grid.getHeight(MC.font));
        // Any other tooltip data gets no component from the callback.
        assertNull(TooltipComponentCallback.EVENT.invoker().getComponent(new net.minecraft.world.inventory.tooltip.TooltipComponent() {
        }));

        QolGame.module("shulker_tooltip", true);
        QolGame.set("shulker_tooltip", "empty", true);
        ItemStack box = new ItemStack(new BlockItem(new ShulkerBoxBlock(DyeColor.RED)));
        ItemContainerContentsMixin contents = new ItemContainerContentsMixin() {};
        // linesStart marks the shulker box whose tooltip lines are being built, and linesEnd ends
        // that span; the list hook is called between the two.
        ShulkerTooltip.linesStart(box);
        CallbackInfo list = new CallbackInfo("addToTooltip", true);
        QolGame.handler(contents, "welmebexQol$hideList", list);
        // With the empty setting on, even this box with no contents has its text list cancelled in
        // favour of the grid.
        assertTrue(list.isCancelled());
        QolGame.set("shulker_tooltip", "show", "Hold Shift");
        CallbackInfo unshifted = new CallbackInfo("addToTooltip", true);
        QolGame.handler(contents, "welmebexQol$hideList", unshifted);
        // Under Hold Shift, with Shift not held, vanilla's list stays.
        assertFalse(unshifted.isCancelled());
        ShulkerTooltip.linesEnd();
    }

    @Test
    void shineGlintsAndBrightensOnlyTheLocalPlayersGear() {
        QolGame.inWorld();
        HumanoidArmorLayerMixin armor = new HumanoidArmorLayerMixin() {};
        EquipmentLayerRendererMixin equipment = new EquipmentLayerRendererMixin() {};
        BlockModelWrapperMixin item = new BlockModelWrapperMixin() {};
        AvatarRenderState own = new AvatarRenderState();
        // own carries the local player's id; a fresh AvatarRenderState keeps its default id and so
        // stands for another player.
        own.id = MC.player.getId();
        QolGame.module("shine", true);
        QolGame.set("shine", "gloss", true);

        // beginArmor records whose armour is being submitted; the glint and light hooks that
        // follow answer for that avatar, so it must run first.
        QolGame.handler(armor, "welmebexQol$beginArmor", new CallbackInfo("submit", false), own);
        assertTrue((boolean) QolGame.<Boolean>handler(equipment, "welmebexQol$armorGlint", false));
        // Block light 4 (64) plus 0.4 * 128; the sky light half stays.
        assertEquals(0x00F00073, (int) QolGame.<Integer>handler(equipment, "welmebexQol$armorLight", 0x00F00040));
        QolGame.handler(armor, "welmebexQol$beginArmor", new CallbackInfo("submit", false), new AvatarRenderState());
        assertFalse((boolean) QolGame.<Boolean>handler(equipment, "welmebexQol$armorGlint", false));
        // For another player's armour, the hooks return their inputs unchanged.
        assertEquals(0x00F00040, (int) QolGame.<Integer>handler(equipment, "welmebexQol$armorLight", 0x00F00040));

        assertTrue((boolean) QolGame.<Boolean>handler(item, "welmebexQol$heldGlint", false, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, MC.player));
        // The glint is added to an item in a first person hand but not to one in the GUI.
        assertFalse((boolean) QolGame.<Boolean>handler(item, "welmebexQol$heldGlint", false, ItemDisplayContext.GUI, MC.player));
    }

    @Test
    void glowingOrbsSparkAndBurnAroundTheOrbsInRange() {
        QolGame game = QolGame.inWorld();
        ClientLevel level = MC.level;
        ExperienceOrb orb = new ExperienceOrb(level);
        QolGame.onGameThread(() -> {
            // The orb is placed 4 blocks from the origin and added on the game thread, where the
            // level is changed.
            orb.setPos(0, 0, 4);
            level.addEntity(orb);
        });
        QolGame.module("glowing_orbs", true);
        // Only particles spawned by the tick are checked; the list's size beforehand marks where
        // they start.
        int before = level.particles().size();
        game.run("tick");
        assertTrue(level.particles().size() > before);
        assertTrue(level.particles().subList(before, level.particles().size()).stream()
                .allMatch(particle -> particle == ParticleTypes.WAX_ON || particle == ParticleTypes.FLAME));
        // Out of range: nothing more.
        QolGame.onGameThread(() -> orb.setPos(0, 0, 40));
        before = level.particles().size();
        game.run("tick");
        assertEquals(before, level.particles().size());
    }
}
