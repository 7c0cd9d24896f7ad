// Stand-in for Minecraft's ItemEntity: an item stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level, UUID.randomUUID());
        this.stack = stack;
        moveTo(x, y, z, 0, 0);
    }

    public boolean glowing;
    /** The game time before which no player picks it up (a thrown item's delay). */
    public long pickupAt;

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public ItemStack m_32055_() {
        return stack;
    }

    @Override
    public String toString() {
        return "item " + stack + " at " + m_20183_();
    }
}
