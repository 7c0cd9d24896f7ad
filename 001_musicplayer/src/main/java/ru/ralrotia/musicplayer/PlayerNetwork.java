package ru.ralrotia.musicplayer;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Channel for the music player's control, state and file-transfer messages.
 */
public final class PlayerNetwork {
    /**
     * Client and server accept each other only when both report exactly this string. Any change to
     * a message id or field layout needs a new value here.
     */
    private static final String VERSION = "6";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("maksplayer", "control"),
            () -> VERSION, VERSION::equals, VERSION::equals);

    /**
     * Action codes carried in Control.action and compared on the server, so both sides must use
     * the same numbers. SYNC only asks for the current state and leaves playback unchanged.
     */
    public static final int PLAY = 0;
    public static final int STOP = 1;
    public static final int NEXT = 2;
    public static final int PREVIOUS = 3;
    public static final int REPEAT = 4;
    public static final int SYNC = 5;

    /**
     * Ids 0 to 7 must each be used once and registered the same way on both sides. Every handler
     * defers its work with enqueueWork and marks the packet handled straight away.
     */
    public static void init() {
        // This message has no fields: the encoder writes nothing and the decoder builds a fresh
        // instance.
        CHANNEL.registerMessage(6, OpenRadioInventory.class,
                (message, buffer) -> {}, buffer -> new OpenRadioInventory(),
                (message, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> {
                        ServerPlayer player = context.getSender();
                        // With no sending player, the packet is dropped without opening anything.
                        if (player != null) RadioMenu.open(player);
                    });
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(7, RadioEquipment.class,
                (message, buffer) -> {
                    // The decoder reads these three fields back in this same order.
                    buffer.m_130130_(message.entityId());
                    buffer.m_130077_(message.playerId());
                    buffer.m_130055_(message.stack());
                },
                buffer -> new RadioEquipment(
                        buffer.m_130242_(), buffer.m_130259_(), buffer.m_130267_()),
                (message, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    // DistExecutor limits the client-only call to the client, so the server never
                    // runs RadioInventoryScreen code.
                    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> RadioInventoryScreen.receive(message)));
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(0, Control.class, Control::write, Control::read,
                (message, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> {
                        ServerPlayer player = context.getSender();
                        if (player == null) return;
                        // A failure while handling is logged and shown to the sender in chat, so
                        // it does not escape the queued task.
                        try {
                            PlayerServer.control(player, message);
                        } catch (Throwable throwable) {
                            LogUtils.getLogger().error("Music Player: failed to handle a control packet from " +
                                    "{}", player.m_36316_().getName(), throwable);
                            player.m_5661_(Component.m_237110_("error.maksplayer.server_error",
                                    String.valueOf(throwable)), false);
                        }
                    });
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(1, State.class, State::write, State::read,
                (message, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> PlayerClient.receive(message)));
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(2, UploadRequest.class,
                (request, buffer) -> request.track.write(buffer),
                buffer -> new UploadRequest(TrackInfo.read(buffer)),
                (request, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> ClientTransfers.upload(request.track)));
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(3, Chunk.class, Chunk::write, Chunk::read,
                (message, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> {
                        // getSender() is read again inside the task, and nothing runs for a packet
                        // without a sending player.
                        if (context.getSender() == null) return;
                        try {
                            ServerTransfers.chunk(context.getSender(), message);
                        } catch (Throwable throwable) {
                            LogUtils.getLogger().error("Music Player: failed to receive an upload chunk", throwable);
                            context.getSender().m_5661_(Component.m_237110_(
                                    "error.maksplayer.server_error", String.valueOf(throwable)), false);
                        }
                    });
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(4, DownloadRequest.class,
                (request, buffer) -> buffer.m_130072_(request.hash, 64),
                buffer -> new DownloadRequest(buffer.m_130136_(64)),
                (request, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> {
                        if (context.getSender() != null) ServerTransfers.download(
                                context.getSender(), request.hash);
                    });
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(5, DownloadChunk.class,
                (chunk, buffer) -> chunk.chunk.write(buffer),
                buffer -> new DownloadChunk(Chunk.read(buffer)),
                (chunk, supplier) -> {
                    NetworkEvent.Context context = supplier.get();
                    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> ClientTransfers.chunk(chunk.chunk)));
                    context.setPacketHandled(true);
                }, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Sends the state to this one player only.
     */
    public static void send(ServerPlayer player, State state) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    /**
     * The whole playlist travels with every control message. The decoder does not check index
     * against the playlist; the server checks it before using it.
     */
    public record Control(BlockPos pos, int action, List<TrackInfo> playlist,
                          int index, boolean repeat) {
        void write(FriendlyByteBuf buffer) {
            buffer.m_130064_(pos);
            buffer.m_130130_(action);
            buffer.m_130130_(playlist.size());
            playlist.forEach(track -> track.write(buffer));
            buffer.m_130130_(index);
            buffer.writeBoolean(repeat);
        }

        /**
         * Fields are read in the order write() puts them. A count outside 0..128 throws before any
         * track is read, so a bad count cannot drive the loop. Any track list of up to 128 entries
         * passes here.
         */
        static Control read(FriendlyByteBuf buffer) {
            BlockPos pos = buffer.m_130135_();
            int action = buffer.m_130242_();
            int size = buffer.m_130242_();
            if (size < 0 || size > 128)
                throw new IllegalArgumentException("Playlist too large");
            ArrayList<TrackInfo> tracks = new ArrayList<>();
            for (int index = 0; index < size; index++)
                tracks.add(TrackInfo.read(buffer));
            // Java evaluates arguments left to right, so index is read before repeat, matching the
            // write order.
            return new Control(pos, action, tracks,
                    buffer.m_130242_(), buffer.readBoolean());
        }
    }

    public record State(ResourceLocation dimension, BlockPos pos, boolean playing,
                        TrackInfo track, long elapsedMs, long revision, boolean repeat) {
        void write(FriendlyByteBuf buffer) {
            buffer.m_130085_(dimension);
            buffer.m_130064_(pos);
            buffer.writeBoolean(playing);
            // A track is written only while playing, and read() mirrors this. A stopped State
            // therefore carries a null track, which the server's stopped states rely on.
            if (playing) track.write(buffer);
            buffer.writeLong(elapsedMs);
            buffer.writeLong(revision);
            buffer.writeBoolean(repeat);
        }

        static State read(FriendlyByteBuf buffer) {
            ResourceLocation dimension = buffer.m_130281_();
            BlockPos pos = buffer.m_130135_();
            boolean playing = buffer.readBoolean();
            // Left-to-right evaluation reads the optional track before elapsedMs, revision and
            // repeat, matching write().
            return new State(dimension, pos, playing, playing ? TrackInfo.read(buffer) : null,
                    buffer.readLong(), buffer.readLong(), buffer.readBoolean());
        }
    }

    public record UploadRequest(TrackInfo track) {}

    /**
     * One slice of a file named by its hash, at the given offset out of total. It is sent to the
     * server for uploads (id 3) and back, wrapped in DownloadChunk, for downloads (id 5).
     */
    public record Chunk(String hash, int offset, int total, byte[] data) {
        void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(hash, 64);
            buffer.m_130130_(offset);
            buffer.m_130130_(total);
            buffer.m_130087_(data);
        }

        /**
         * Reads hash, offset, total and data in the order write() puts them.
         */
        static Chunk read(FriendlyByteBuf buffer) {
            return new Chunk(buffer.m_130136_(64), buffer.m_130242_(),
                    buffer.m_130242_(), buffer.m_130101_(24_000));
        }
    }

    public record DownloadRequest(String hash) {}
    public record DownloadChunk(Chunk chunk) {}
    public record OpenRadioInventory() {}
    public record RadioEquipment(int entityId, UUID playerId, ItemStack stack) {}
}
