// Stand-in for Minecraft's Blocks: the few plain blocks of the stand-in's flat world.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

public final class Blocks {
    public static final Block f_50016_ = register("air");
    public static final Block STONE = register("stone");
    public static final Block GRASS = register("grass_block");
    /** The light block. */
    public static final Block f_152480_ = register("light", new LightBlock(BlockBehaviour.Properties.m_284310_()));

    private Blocks() {
    }

    private static Block register(String name) {
        return register(name, new Block(BlockBehaviour.Properties.m_284310_()));
    }

    private static Block register(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
