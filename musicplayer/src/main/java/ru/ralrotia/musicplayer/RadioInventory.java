/*
 * Gives every player one extra item slot that takes only the radio item, one at a time, stored as
 * a Forge capability through Provider and saved with the entity's NBT. On the server, each slot
 * change calls PlayerServer.removeWearable and then sends a RadioEquipment packet to the owner and
 * its trackers. Login, respawn, dimension change and start-of-tracking events send the same packet
 * so clients catch up. Clones copy the slot to the new player, death may drop it depending on a
 * game rule, and a per-tick check moves a radio from the chest slot into an empty radio slot.
 */
package ru.ralrotia.musicplayer;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.PacketDistributor;

/** Single radio slot attached to every player as a capability and synced to nearby clients. */
@Mod.EventBusSubscriber(modid = "maksplayer")
public final class RadioInventory extends ItemStackHandler {
    /**
     * Provider.getCapability compares against this token by identity.
     */
    public static final Capability<RadioInventory> CAP = CapabilityManager.get(new CapabilityToken<RadioInventory>() {
    });
    /**
     * Only used to tell whether changes happen on the server, where a sync follows; client-side
     * instances skip it.
     */
    private final Player owner;

    public RadioInventory(Player owner) {
        super(1);
        this.owner = owner;
    }

    /**
     * Falls back to a new detached inventory when the capability is absent, for example after
     * invalidateCaps, so callers never get null, but nothing written to that fallback is kept on
     * the player.
     */
    public static RadioInventory get(Player player) {
        RadioInventory inventory = player.getCapability(CAP).orElse(null);
        return inventory == null ? new RadioInventory(player) : inventory;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 1;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        // Accepts only stacks for which m_150930_ holds against MaksPlayer.PLAYER_ITEM.
        return stack.m_150930_(MaksPlayer.PLAYER_ITEM.get());
    }

    /**
     * Runs after every slot change; only when owner is a ServerPlayer does it call
     * PlayerServer.removeWearable and then broadcast the new contents, in that order.
     */
    @Override
    protected void onContentsChanged(int slot) {
        if (owner instanceof ServerPlayer serverPlayer) {
            PlayerServer.removeWearable(serverPlayer);
            sync(serverPlayer);
        }
    }

    /**
     * Sends the holder's slot to the holder and to every client tracking them, and is skipped
     * while f_8906_ is null; the packet carries m_41777_ of the slot stack, not the stack object
     * held in the slot.
     */
    static void sync(ServerPlayer holder) {
        if (holder.f_8906_ != null) {
            PlayerNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> holder),
                    new PlayerNetwork.RadioEquipment(holder.m_19879_(), holder.m_20148_(),
                            get(holder).getStackInSlot(0).m_41777_()));
        }
    }

    /**
     * Adds one Provider to each Player entity; the id maksplayer:radio_inventory keys its saved
     * NBT, so changing it leaves earlier saved radios unread.
     */
    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (event.getObject() instanceof Player player) {
            Provider provider = new Provider(player);
            event.addCapability(new ResourceLocation("maksplayer", "radio_inventory"), provider);
        }
    }

    /**
     * The original's capabilities are revived only for the copy and invalidated again in finally,
     * even when the copy throws. Because drops already empties the slot on a death with drops,
     * only a radio kept by the game rule, or one held on a non-death clone, carries over.
     */
    @SubscribeEvent
    public static void clonePlayer(PlayerEvent.Clone event) {
        event.getOriginal().reviveCaps();
        try {
            get(event.getEntity()).deserializeNBT(get(event.getOriginal()).serializeNBT());
        } finally {
            event.getOriginal().invalidateCaps();
        }
    }

    /**
     * Login, respawn and dimension change each resend the slot, so the owner and trackers get its
     * current contents at those points.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }

    /**
     * Sends only to the viewer who just began tracking, with the target's slot, covering players
     * who come into range after the last broadcast.
     */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof Player target) {
            PlayerNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
                    new PlayerNetwork.RadioEquipment(target.m_19879_(), target.m_20148_(),
                            get(target).getStackInSlot(0).m_41777_()));
        }
    }

    /**
     * Acts only when rule f_46133_ is false. A non-empty slot is always cleared, but a drop entity
     * is added only when EnchantmentHelper.m_44924_ is false for the stack, so other stacks are
     * removed without dropping. Clearing the slot fires onContentsChanged and so a sync.
     */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !player.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            RadioInventory inventory = get(player);
            ItemStack stack = inventory.getStackInSlot(0);
            if (!stack.m_41619_()) {
                if (!EnchantmentHelper.m_44924_(stack)) {
                    event.getDrops().add(new ItemEntity(player.m_9236_(), player.m_20185_(), player.m_20186_(),
                            player.m_20189_(), stack.m_41777_()));
                }
                inventory.setStackInSlot(0, ItemStack.f_41583_);
            }
        }
    }

    /** Moves a radio worn in the chest slot into the radio slot when that slot is empty. */
    @SubscribeEvent
    public static void migrate(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        ItemStack old = player.m_6844_(EquipmentSlot.CHEST);
        // Without this check get would return a detached inventory, and the radio taken from the
        // chest would not be stored.
        if (!player.getCapability(CAP).isPresent()) {
            return;
        }
        RadioInventory inventory = get(player);
        // Runs only while the radio slot is empty, so at most one radio moves per tick; the chest
        // slot is reset only when m_41619_ holds for what remains of the chest stack.
        if (old.m_150930_(MaksPlayer.PLAYER_ITEM.get()) && inventory.getStackInSlot(0).m_41619_()) {
            inventory.setStackInSlot(0, old.m_41620_(1));
            if (old.m_41619_()) {
                player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Owns the player's single RadioInventory and hands it out through one LazyOptional only for
     * CAP, on any side; any other capability gets an empty optional. Saving and loading delegate
     * to the inventory's own NBT methods.
     */
    private static final class Provider implements ICapabilitySerializable<CompoundTag> {
        final RadioInventory inventory;
        final LazyOptional<RadioInventory> cap;

        Provider(Player player) {
            inventory = new RadioInventory(player);
            cap = LazyOptional.of(() -> inventory);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            return capability == CAP ? cap.cast() : LazyOptional.empty();
        }

        @Override
        public CompoundTag serializeNBT() {
            return inventory.serializeNBT();
        }

        @Override
        public void deserializeNBT(CompoundTag tag) {
            inventory.deserializeNBT(tag);
        }
    }
}
