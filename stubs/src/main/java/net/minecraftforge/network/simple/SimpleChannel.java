// Stand-in for Forge's SimpleChannel: messages encoded to bytes with their registered encoder,
// carried over the stand-in connection and decoded and handled on the other side.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Entry<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                            Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                            Optional<NetworkDirection> direction) {
    }

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Entry<?>> byId = new HashMap<>();
    private final Map<Class<?>, Entry<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
                         Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        if (byId.containsKey(id)) throw new IllegalStateException("Message id " + id + " used twice on " + name);
        Entry<M> entry = new Entry<>(id, type, encoder, decoder, handler, direction);
        byId.put(id, entry);
        byType.put(type, entry);
    }

    /** Whether both sides accept each other's version, as the handshake checks. */
    public boolean compatible() {
        return clientAccepted.test(version.get()) && serverAccepted.test(version.get());
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Entry<M> entry = (Entry<M>) byType.get(message.getClass());
        if (entry == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(entry.id);
        entry.encoder.accept(message, buffer);
        return buffer.array();
    }

    public <M> void sendToServer(M message) {
        standin.Client.sendToServer(name, encode(message));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        byte[] bytes = encode(message);
        for (ServerPlayer player : target.players()) {
            if (player.f_8906_ != null) player.f_8906_.sendChannel(name, bytes);
        }
    }

    /** Decodes and handles bytes that came over the connection. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender, Executor executor) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(bytes);
        Entry entry = byId.get(buffer.readByte() & 0xFF);
        // An unknown id throws here; Forge's channel logs it and drops the message.
        if (entry == null) throw new IllegalArgumentException("Unknown message id on " + name);
        if (entry.direction.isPresent() && entry.direction.get() != direction) {
            throw new IllegalArgumentException("Message " + entry.type.getSimpleName() + " sent the wrong way");
        }
        Object message = entry.decoder.apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, executor);
        entry.handler.accept(message, (Supplier<NetworkEvent.Context>) () -> context);
    }
}
