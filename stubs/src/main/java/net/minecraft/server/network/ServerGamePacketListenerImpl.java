// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of one player's
// connection, which sends that client what it needs to know.
package net.minecraft.server.network;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.registries.ForgeRegistries;
import standin.Connection;

public class ServerGamePacketListenerImpl {
    public final Connection connection;
    public final ServerPlayer player;
    public final Set<Long> sentChunks = new HashSet<>();
    public final Map<Integer, String> seenEntities = new HashMap<>();
    private String sentInventory = "";
    private String sentMenu = "";
    private String sentPlayers = "";

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    private void send(FriendlyByteBuf message) {
        connection.sendToClient(message);
    }

    private static String text(Component component) {
        return (component instanceof MutableComponent m ? m : Component.m_237113_(component.getString())).toJson().toString();
    }

    public void message(Component message, boolean actionBar) {
        FriendlyByteBuf out = Connection.message("chat");
        out.writeUtf(text(message));
        out.writeBoolean(actionBar);
        send(out);
    }

    public void sendChannel(ResourceLocation channel, byte[] bytes) {
        FriendlyByteBuf out = Connection.message("channel");
        out.m_130085_(channel);
        out.m_130087_(bytes);
        send(out);
    }

    public void login() {
        FriendlyByteBuf out = Connection.message("login");
        out.m_130130_(player.m_19879_());
        out.m_130077_(player.m_20148_());
        out.writeUtf(player.name());
        out.m_130085_(player.m_9236_().m_46472_().m_135782_());
        out.writeFloat(player.getHealth());
        out.writeDouble(player.m_20185_());
        out.writeDouble(player.m_20186_());
        out.writeDouble(player.m_20189_());
        out.writeFloat(player.m_146908_());
        out.writeFloat(player.getXRot());
        send(out);
        sentChunks.clear();
        seenEntities.clear();
        sentInventory = "";
    }

    /**
     * Unlike the vanilla chunk packet with its state ids, heightmaps and light, this writes, for
     * each non-empty section, its index, a palette of state texts and 4096 VarInt palette indices
     * in y, z, x order. It then ends the section list with VarInt 255 (-1 & 0xFF), followed by
     * flagged block entity entries.
     */
    public void sendChunk(LevelChunk chunk) {
        FriendlyByteBuf out = Connection.message("chunk");
        out.writeInt(chunk.m_7697_().x());
        out.writeInt(chunk.m_7697_().z());
        var sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].m_188008_()) continue;
            out.m_130130_(i);
            Map<BlockState, Integer> palette = new java.util.LinkedHashMap<>();
            int[] indices = new int[4096];
            for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                BlockState state = sections[i].m_62982_(x, y, z);
                indices[(y << 8) | (z << 4) | x] = palette.computeIfAbsent(state, key -> palette.size());
            }
            out.m_130130_(palette.size());
            palette.keySet().forEach(state -> out.writeUtf(state.toString()));
            for (int index : indices) out.m_130130_(index);
        }
        out.m_130130_(-1 & 0xFF);
        for (BlockEntity blockEntity : chunk.m_62954_().values()) {
            out.writeBoolean(true);
            out.m_130064_(blockEntity.m_58899_());
            out.writeNbt(blockEntity.m_5995_());
        }
        out.writeBoolean(false);
        send(out);
        sentChunks.add(chunk.m_7697_().key());
    }

    public void unloadChunk(ChunkPos pos) {
        FriendlyByteBuf out = Connection.message("unload");
        out.writeInt(pos.x());
        out.writeInt(pos.z());
        send(out);
        sentChunks.remove(pos.key());
    }

    public void sendBlock(ServerLevel level, BlockPos pos) {
        if (level != player.m_9236_() || !sentChunks.contains(ChunkPos.of(pos).key())) return;
        FriendlyByteBuf out = Connection.message("block");
        out.m_130064_(pos);
        out.writeUtf(level.m_8055_(pos).toString());
        // A block entity goes with its update message's data, or none when it sends no update.
        BlockEntity blockEntity = level.m_7702_(pos);
        var update = blockEntity == null ? null : blockEntity.m_58483_();
        out.writeNbt(blockEntity == null ? null : update == null ? new CompoundTag() : update.tag());
        send(out);
    }

    /** New, moved and gone entities since the last call. */
    public void syncEntities(ServerLevel level) {
        Set<Integer> present = new HashSet<>();
        for (Entity entity : level.entities()) {
            if (entity == player || entity.m_20280_(player) > standin.Server.TRACKING_RANGE * standin.Server.TRACKING_RANGE) continue;
            present.add(entity.m_19879_());
            CompoundTag extra = new CompoundTag();
            if (entity instanceof Player p) {
                for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) extra.put(slot.name(), p.m_6844_(slot).save());
            }
            if (entity instanceof ItemEntity item) extra.m_128379_("Glowing", item.glowing);
            String state = entity.m_20185_() + " " + entity.m_20186_() + " " + entity.m_20189_() + " " + entity.m_146908_()
                    + " " + entity.getXRot() + " " + (entity instanceof Player p && p.m_6084_()) + extra;
            String before = seenEntities.put(entity.m_19879_(), state);
            if (state.equals(before)) continue;
            FriendlyByteBuf out = Connection.message(before == null ? "add_entity" : "move_entity");
            out.m_130130_(entity.m_19879_());
            if (before == null) {
                out.m_130077_(entity.m_20148_());
                out.writeUtf(entity instanceof Player p ? "player:" + p.name() : "item");
                out.writeNbt(entity instanceof ItemEntity item ? item.m_32055_().save() : null);
            }
            out.writeDouble(entity.m_20185_());
            out.writeDouble(entity.m_20186_());
            out.writeDouble(entity.m_20189_());
            out.writeFloat(entity.m_146908_());
            out.writeFloat(entity.getXRot());
            out.writeFloat(entity instanceof Player p ? p.getHealth() : 1);
            out.writeNbt(extra);
            send(out);
            // StartTracking is posted here only when another player first comes into range,
            // whereas Forge posts it for every entity the player starts tracking.
            if (before == null && entity instanceof Player target) {
                standin.ModLoader.FORGE_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.StartTracking(player, target));
            }
        }
        for (Integer id : Set.copyOf(seenEntities.keySet())) {
            if (present.contains(id)) continue;
            seenEntities.remove(id);
            FriendlyByteBuf out = Connection.message("remove_entity");
            out.m_130130_(id);
            send(out);
        }
    }

    /** The online players (the tab list: UUID and name of each), when it changed. */
    public void sendPlayers(java.util.List<ServerPlayer> players) {
        FriendlyByteBuf out = Connection.message("players");
        out.m_130130_(players.size());
        for (ServerPlayer online : players) {
            out.m_130077_(online.m_20148_());
            out.writeUtf(online.name());
        }
        String list = players.toString();
        if (!list.equals(sentPlayers)) send(out);
        sentPlayers = list;
    }

    /** The player's inventory, position and open menu, when they changed. */
    public void syncPlayer() {
        CompoundTag inventory = player.m_150109_().save();
        inventory.m_128405_("Health", (int) player.getHealth());
        if (!inventory.toString().equals(sentInventory)) {
            sentInventory = inventory.toString();
            FriendlyByteBuf out = Connection.message("inventory");
            out.writeNbt(inventory);
            send(out);
        }
        AbstractContainerMenu menu = player.containerMenu;
        String contents = menu == null ? "" : menu.containerId + menu.contents().toString();
        if (menu != null && !contents.equals(sentMenu)) {
            FriendlyByteBuf out = Connection.message("menu");
            out.m_130130_(menu.containerId);
            out.writeNbt(menu.contents());
            send(out);
        }
        sentMenu = contents;
    }

    public void openMenu(AbstractContainerMenu menu, Component title) {
        FriendlyByteBuf out = Connection.message("open_menu");
        out.m_130085_(ForgeRegistries.MENU_TYPES.getKey(menu.getType()));
        out.m_130130_(menu.containerId);
        out.writeUtf(text(title));
        send(out);
        sentMenu = "";
    }

    public void sound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        FriendlyByteBuf out = Connection.message("sound");
        out.m_130085_(sound.getLocation());
        out.writeFloat(volume);
        out.writeFloat(pitch);
        send(out);
    }

    public void closeScreen() {
        send(Connection.message("close_menu"));
    }

    public void sendTime(ServerLevel level) {
        FriendlyByteBuf out = Connection.message("time");
        out.writeLong(level.m_46467_());
        out.writeLong(level.m_46468_());
        out.writeBoolean(level.m_46471_());
        out.writeBoolean(level.m_46470_());
        CompoundTag rules = new CompoundTag();
        level.m_46469_().values().forEach(rules::m_128379_);
        out.writeNbt(rules);
        send(out);
    }
}
