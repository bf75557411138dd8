// Stand-in for the game's LivingEntity: an entity with health; createInterpolationHandler is the combat fix mixin's target.
package net.minecraft.world.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LivingEntity extends Entity implements ItemOwner {
    public int hurtTime;
    private float health = 20.0F;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public LivingEntity(Level level) {
        super(level);
    }

    protected InterpolationHandler createInterpolationHandler() {
        return new InterpolationHandler();
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isAlive() {
        return !isRemoved() && !isDeadOrDying();
    }

    public float getHealth() {
        return health;
    }

    /**
     * Fixed at 20; the game reads the max health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    public float getAbsorptionAmount() {
        return 0.0F;
    }

    /**
     * Always 0; the game reads the armour attribute.
     */
    public int getArmorValue() {
        return 0;
    }

    /**
     * Nothing adds to this list here, so it is always empty.
     */
    public Collection<MobEffectInstance> getActiveEffects() {
        return effects;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    /**
     * Always false here, so shields never block.
     */
    public boolean isBlocking() {
        return false;
    }

    /** The stand-in's entities never use (eat, draw, block with) an item. */
    public boolean isUsingItem() {
        return false;
    }

    public ItemStack getUseItem() {
        return ItemStack.EMPTY;
    }

    public int getTicksUsingItem() {
        return 0;
    }
}
