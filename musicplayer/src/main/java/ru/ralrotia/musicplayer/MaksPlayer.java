/*
 * Registers the mod's music blocks, their block entities, items, menu and creative-tab entries on
 * the mod event bus. It also defines the block entity that holds each music block's settings, and
 * the block classes that place, outline and handle use of the player and the gramophone. Each
 * entity-type and item supplier reads another RegistryObject with get(), so it depends on that
 * entry existing when the supplier runs. Using a block goes to stickers first, then to a control
 * on the model, then to opening the client screen.
 */
package ru.ralrotia.musicplayer;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.BlockItem;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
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

@Mod(MaksPlayer.ID)
public class MaksPlayer {
    /**
     * The ID names the mod and is the namespace of every registry entry below.
     */
    public static final String ID = "maksplayer";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, ID);

    /**
     * The block, its item and its entity type all use the name "player"; they sit in separate
     * registries, so the names do not clash.
     */
    public static final RegistryObject<Block> PLAYER = BLOCKS.register("player", PlayerBlock::new);

    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, ID);

    /**
     * RadioEntity::new resolves to the two-parameter constructor, which asks RADIO_ENTITY for its
     * own type; PLAYER is the only block listed for this type.
     */
    public static final RegistryObject<BlockEntityType<RadioEntity>> RADIO_ENTITY = ENTITIES.register(
            "player", () -> BlockEntityType.Builder.m_155273_(RadioEntity::new, PLAYER.get()).m_58966_(null)
    );

    public static final RegistryObject<Item> PLAYER_ITEM = ITEMS.register("player", RadioItem::new);

    /** The gramophone is a music block like the player, with a block entity type of its own. */
    public static final RegistryObject<Block> GRAMOPHONE = BLOCKS.register("gramophone", GramophoneBlock::new);
    /**
     * A lambda is used instead of RadioEntity::new because that constructor would give every
     * entity RADIO_ENTITY's type. The lambda passes GRAMOPHONE_ENTITY, which is read when an
     * entity is made, not when this line runs.
     */
    public static final RegistryObject<BlockEntityType<RadioEntity>> GRAMOPHONE_ENTITY = ENTITIES.register(
            "gramophone", () -> BlockEntityType.Builder.m_155273_((BlockPos pos, BlockState state) ->
                    new RadioEntity(MaksPlayer.GRAMOPHONE_ENTITY.get(), pos, state), GRAMOPHONE.get()).m_58966_(null));
    public static final RegistryObject<Item> GRAMOPHONE_ITEM = ITEMS.register("gramophone",
            () -> new BlockItem(GRAMOPHONE.get(), new Item.Properties()));

    public static final RegistryObject<Block> AMPLIFIER = BLOCKS.register("amplifier", Extras.AmpBlock::new);
    public static final RegistryObject<BlockEntityType<Extras.AmpEntity>> AMP_ENTITY = ENTITIES.register(
            "amplifier", () -> BlockEntityType.Builder.m_155273_(Extras.AmpEntity::new, AMPLIFIER.get()).m_58966_(null));
    public static final RegistryObject<Item> AMPLIFIER_ITEM = ITEMS.register("amplifier",
            () -> new BlockItem(AMPLIFIER.get(), new Item.Properties()));

    public static final RegistryObject<Block> DISCO_BALL = BLOCKS.register("disco_ball", Extras.DiscoBlock::new);
    public static final RegistryObject<BlockEntityType<Extras.DiscoEntity>> DISCO_ENTITY = ENTITIES.register(
            "disco_ball", () -> BlockEntityType.Builder.m_155273_(Extras.DiscoEntity::new, DISCO_BALL.get()).m_58966_(null));
    public static final RegistryObject<Item> DISCO_BALL_ITEM = ITEMS.register("disco_ball",
            () -> new BlockItem(DISCO_BALL.get(), new Item.Properties()));

    public static final RegistryObject<Item> PHONE = ITEMS.register("phone", Phone::new);

    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, ID);

    public static final RegistryObject<MenuType<RadioMenu>> RADIO_MENU = MENUS.register(
            "radio_inventory", () -> new MenuType<>(RadioMenu::new, FeatureFlags.f_244332_)
    );

    /**
     * The deferred registers are attached here in the mod constructor, so their entries are
     * created when the bus fires its registry events.
     */
    public MaksPlayer() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, RadioConfig.SPEC);
        PlayerNetwork.init();
        var bus = FMLJavaModLoadingContext.get().getModEventBus();
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        MENUS.register(bus);
        Items.ITEMS.register(bus);
        Inspiration.EFFECTS.register(bus);
        // RadioInventory is registered as a capability type so it can be attached and looked up.
        bus.addListener((RegisterCapabilitiesEvent event) -> event.register(RadioInventory.class));
        // Only the one creative tab matched by key receives items, in this order: the four block
        // items, the phone, the headphones, then every sticker in Items.STICKERS order.
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.f_256791_) {
                event.accept(PLAYER_ITEM);
                event.accept(GRAMOPHONE_ITEM);
                event.accept(AMPLIFIER_ITEM);
                event.accept(DISCO_BALL_ITEM);
                event.accept(PHONE);
                event.accept(Items.HEADPHONES);
                for (RegistryObject<Item> sticker : Items.STICKERS) {
                    event.accept(sticker);
                }
            }
        });
    }

    /**
     * A music block's settings: its owner (null until claimed), who may control it (access 0
     * everyone, 1 the owner's friends, 2 the owner alone), the friends (a comma list, "" for none),
     * its volume (0..100) and the stickers on it. All of it is saved and sent to clients.
     */
    public static class RadioEntity extends BlockEntity {
        public UUID owner;
        public String ownerName = "";
        /**
         * Kept in 0..2 by loading; canControl shows how each value is used.
         */
        public int access;
        public String friends = "";
        public int volume = 100;
        /**
         * Null when no stickers were saved; the tag is then left out on save.
         */
        public int[] stickers;

        public RadioEntity(BlockPos pos, BlockState state) {
            super(RADIO_ENTITY.get(), pos, state);
        }

        RadioEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        /** An unclaimed radio belongs to everyone; operators count as owners too. */
        boolean isOwner(ServerPlayer player) {
            return owner == null || owner.equals(player.m_20148_()) || player.m_20310_(2);
        }

        boolean isFriend(String name) {
            // Entries are compared as written, without trimming, so "a, b" lists " b" rather than
            // "b". An empty list splits into one empty entry, which matches only an empty name.
            for (String friend : friends.split(",")) {
                if (friend.equalsIgnoreCase(name)) return true;
            }
            return false;
        }

        boolean canControl(ServerPlayer player) {
            // && binds tighter than ||, so the friend list is consulted only when access is 1, and
            // with access 2 only isOwner can pass. Example: with access 1 and friends "a,b", a
            // player named "B" matches because the comparison ignores case.
            return isOwner(player) || access == 0 || access == 1 && isFriend(player.m_36316_().getName());
        }

        /** Saves the settings and sends them to the clients. */
        void sync() {
            m_6596_();
            // A block entity that is not yet in a level is only marked changed. Otherwise the
            // unchanged state is passed as both the old and the new state, to push the new data to
            // clients.
            if (m_58904_() != null) m_58904_().m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
        }

        @Override
        protected void m_183515_(CompoundTag tag) {
            if (owner != null) tag.m_128362_("Owner", owner);
            tag.m_128359_("OwnerName", ownerName);
            tag.m_128405_("Access", access);
            tag.m_128359_("Friends", friends);
            tag.m_128405_("Volume", volume);
            if (stickers != null) tag.m_128385_("Stickers", stickers);
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            // Every field is reset from the tag, so a missing key restores its default rather than
            // keeping an older value: no Owner gives null, and a missing string reads as empty.
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
            ownerName = tag.m_128461_("OwnerName");
            // floorMod folds any stored access into 0..2: -1 becomes 2 and 4 becomes 1.
            access = Math.floorMod(tag.m_128451_("Access"), 3);
            friends = tag.m_128461_("Friends");
            // A missing Volume means full volume, and other values are clamped, so 150 loads as
            // 100 and -5 as 0.
            volume = tag.m_128441_("Volume") ? Math.max(0, Math.min(100, tag.m_128451_("Volume"))) : 100;
            stickers = tag.m_128441_("Stickers") ? tag.m_128465_("Stickers") : null;
        }

        @Override
        public CompoundTag m_5995_() {
            return m_187482_();
        }

        @Override
        public ClientboundBlockEntityDataPacket m_58483_() {
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }
    }

    public static class PlayerBlock extends HorizontalDirectionalBlock implements EntityBlock {
        /** The theme and the form, also kept in a worn radio item's BlockStateTag under these names. */
        public static final IntegerProperty COLOR = IntegerProperty.m_61631_("color", 0, RadioTheme.COUNT - 1);
        /**
         * Like COLOR, its values run from 0 to the matching COUNT minus one.
         */
        public static final IntegerProperty FORM = IntegerProperty.m_61631_("form", 0, RadioForms.COUNT - 1);

        /** The theme of a state; 0 for a state without COLOR, such as the gramophone's. */
        static int theme(BlockState state) {
            return state.m_61138_(COLOR) ? state.m_61143_(COLOR) : 0;
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new RadioEntity(pos, state);
        }

        public PlayerBlock() {
            super(BlockBehaviour.Properties.m_284310_()
                    .m_60978_(2.0F)
                    .m_60918_(SoundType.f_56736_)
                    .m_60955_());
            // Only the facing is set here; the other properties keep the defaults their state
            // definition gives them.
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // Every property that the constructor and use() rely on must be declared here;
            // GramophoneBlock overrides this with the facing alone.
            builder.m_61104_(f_54117_, COLOR, FORM);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // The block faces opposite to the placer's horizontal facing, so its front turns
            // toward the player who placed it.
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The outline follows the form and the facing.
            return RadioControls.shape(state);
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // A sticker sticks on the phone in the other hand, else on this block.
            if (Items.sticker(player.m_21120_(hand)) >= 0) {
                // The world changes only on the server, and both sides then end the interaction
                // with the same side-dependent success.
                if (!level.f_46443_) Items.stick(player, hand, level.m_7702_(pos));
                return InteractionResult.m_19078_(level.f_46443_);
            }
            // A press on one of the form's controls works that control instead of opening the screen.
            int control = state.m_61138_(FORM)
                    ? RadioControls.hit(RadioControls.form(state), RadioControls.toModel(state, pos, hit.m_82450_())) : -1;
            // States without FORM, such as the gramophone's, give -1 and fall through to the
            // screen. Otherwise the client runs its own reaction to the press and the server
            // passes it to PlayerServer.button.
            if (control >= 0) {
                if (level.f_46443_) {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RadioClientControls.pressed(pos, control));
                } else if (player instanceof ServerPlayer serverPlayer) {
                    PlayerServer.button(serverPlayer, pos, control);
                }
                return InteractionResult.m_19078_(level.f_46443_);
            }
            // The screen opens only on the client; the server only returns.
            if (level.f_46443_) {
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerClient.open(pos));
            }
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    /** The gramophone: used like the player block, without themes, forms or controls. */
    public static class GramophoneBlock extends PlayerBlock {
        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Passes the gramophone's own type; the inherited factory would use RADIO_ENTITY.
            return new RadioEntity(GRAMOPHONE_ENTITY.get(), pos, state);
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // Without COLOR and FORM, theme() reads 0 and use() never finds a control. The facing
            // from the inherited constructor and placement still applies.
            builder.m_61104_(f_54117_);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The box is square around the centre, 12 by 12 pixels and full height, so it is the
            // same for every facing.
            return Block.m_49796_(2, 0, 2, 14, 16, 14);
        }
    }
}
