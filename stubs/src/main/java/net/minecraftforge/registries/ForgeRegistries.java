// Stand-in for Forge's ForgeRegistries: the registries the mod registers into, in registration order.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new standin.Registry<>("block");
    public static final IForgeRegistry<Item> ITEMS = new standin.Registry<>("item");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = new standin.Registry<>("block_entity_type");
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = new standin.Registry<>("menu");
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new standin.Registry<>("mob_effect");
    /**
     * Forge's ForgeRegistries has no ORDER list; only this stub adds one.
     */
    public static final List<IForgeRegistry<?>> ORDER = List.of(BLOCKS, ITEMS, BLOCK_ENTITY_TYPES, MENU_TYPES, MOB_EFFECTS);

    private ForgeRegistries() {
    }
}
