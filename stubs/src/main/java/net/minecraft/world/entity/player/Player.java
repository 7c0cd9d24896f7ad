// Stand-in for Minecraft's Player: a profile, an inventory, an open menu and messages to the player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    protected final Inventory inventory = new Inventory(this);
    private final GameProfile profile;
    /** The menu open now, or null. */
    public AbstractContainerMenu containerMenu;
    public boolean spectator;
    public boolean sneaking;

    protected Player(Level level, GameProfile profile) {
        super(level, profile.getId());
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public String name() {
        return profile.getName();
    }

    private net.minecraft.world.inventory.InventoryMenu inventoryMenu;

    /** The player's own inventory as a menu. */
    public net.minecraft.world.inventory.InventoryMenu inventoryMenu() {
        if (inventoryMenu == null) inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory);
        return inventoryMenu;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public boolean m_5833_() {
        return spectator;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return inventory.m_8020_(index(slot));
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(index(slot), stack);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.selected;
            case OFFHAND -> Inventory.OFFHAND;
            case FEET -> Inventory.ARMOR;
            case LEGS -> Inventory.ARMOR + 1;
            case CHEST -> Inventory.ARMOR + 2;
            case HEAD -> Inventory.ARMOR + 3;
        };
    }

    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** Permission levels: the stand-in's players are not operators. */
    public boolean m_20310_(int level) {
        return level <= 0;
    }

    /** A message in chat, or above the hotbar when actionBar is set. */
    public abstract void m_5661_(Component message, boolean actionBar);

    public abstract void m_6915_();

    @Override
    public String toString() {
        return name();
    }
}
