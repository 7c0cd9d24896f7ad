package ru.ralrotia.musicplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Constructor registers the client config, the network channel, the four deferred registers and
 * two listeners on the mod event bus.
 */
@Mod(MaksPlayer.ID)
public class MaksPlayer {
    public static final String ID = "maksplayer";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);

    /**
     * The block, its block entity type and its item share the id "player"; each lives in a
     * different registry.
     */
    public static final RegistryObject<Block> PLAYER = BLOCKS.register("player", PlayerBlock::new);

    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, ID);

    /**
     * PLAYER.get() is called inside the supplier, so it runs during registration rather than when
     * this class loads.
     */
    public static final RegistryObject<BlockEntityType<RadioEntity>> RADIO_ENTITY = ENTITIES.register(
            "player", () -> BlockEntityType.Builder.m_155273_(RadioEntity::new, PLAYER.get()).m_58966_(null)
    );

    public static final RegistryObject<Item> PLAYER_ITEM = ITEMS.register("player", RadioItem::new);

    public static final RegistryObject<Block> GRAMOPHONE = BLOCKS.register("gramophone",
            () -> new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<Item> PHONE = ITEMS.register("phone", () -> new Item(new Item.Properties()));

    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, ID);

    public static final RegistryObject<MenuType<RadioMenu>> RADIO_MENU = MENUS.register(
            "radio_inventory", () -> new MenuType<>(RadioMenu::new, FeatureFlags.f_244332_)
    );

    public MaksPlayer() {
        // The config is registered as CLIENT type only.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, RadioConfig.SPEC);
        PlayerNetwork.init();
        var bus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        // RadioInventory is registered as a capability type on the same mod bus.
        bus.addListener((RegisterCapabilitiesEvent event) -> event.register(RadioInventory.class));
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The item is added only to the tab that matches this key; every other tab's event is
            // ignored.
            if (event.getTabKey() == CreativeModeTabs.f_256791_) {
                event.accept(PLAYER_ITEM);
            }
        });
    }

    public static class RadioEntity extends BlockEntity {
        public RadioEntity(BlockPos pos, BlockState state) {
            // RADIO_ENTITY.get() is read in the constructor, so a RadioEntity can only be built
            // after registration has run.
            super(RADIO_ENTITY.get(), pos, state);
        }
    }

    public static class PlayerBlock extends HorizontalDirectionalBlock implements EntityBlock {
        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new RadioEntity(pos, state);
        }

        public PlayerBlock() {
            super(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(2.0F)
                    .m_60918_(SoundType.f_56736_)
                    .m_60955_());
            // The default state faces NORTH; the state returned at placement replaces this facing.
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // f_54117_ must be declared here because both the constructor and placement set it on
            // states.
            builder.m_61104_(f_54117_);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The shape ignores state, so every facing gets the same outline.
            return Block.m_49796_(1, 0, 1, 15, 9, 15);
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            if (level.f_46443_) {
                // PlayerClient is reached only through DistExecutor with Dist.CLIENT, so a
                // dedicated server never runs the inner supplier and never loads that class.
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerClient.open(pos));
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }
}
