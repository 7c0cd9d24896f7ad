// Stand-in for Minecraft's EnchantmentHelper: the stand-in has no enchantments, so no item carries
// the curse that makes it vanish on death.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    public static boolean m_44924_(ItemStack stack) {
        return false;
    }
}
