// Stand-in for Minecraft's LivingEntity: health, body turn and equipment slots.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    protected float health = 20;

    protected LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public boolean m_6084_() {
        return !isRemoved() && health > 0;
    }

    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> effects =
            new java.util.LinkedHashMap<>();

    public boolean m_7292_(net.minecraft.world.effect.MobEffectInstance effect) {
        // Replaces any instance of the same effect and never refuses, unlike Minecraft, which
        // merges with the existing instance and may return false.
        if (effects.put(effect.getEffect(), effect) == null && !level.f_46443_) {
            standin.Log.line("effect", this + " gains " + effect.getEffect());
        }
        return true;
    }

    public boolean m_21195_(net.minecraft.world.effect.MobEffect effect) {
        boolean had = effects.remove(effect) != null;
        if (had && !level.f_46443_) standin.Log.line("effect", this + " loses " + effect);
        return had;
    }

    public boolean m_21023_(net.minecraft.world.effect.MobEffect effect) {
        return effects.containsKey(effect);
    }

    /** Counts the effects down; those that run out end. */
    public void tickEffects() {
        for (var effect : java.util.List.copyOf(effects.values())) {
            if (!effect.tick()) m_21195_(effect.getEffect());
        }
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    @Override
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        super.moveTo(x, y, z, yRot, xRot);
        f_20883_ = yRot;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public abstract ItemStack m_6844_(EquipmentSlot slot);

    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);
}
