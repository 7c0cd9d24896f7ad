package ru.ralrotia.musicplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server file transfers: the controlling player uploads the playlist's missing files into the
 * cache, one track at a time, and listeners download cached files back in chunks.
 */
@Mod.EventBusSubscriber(modid = "maksplayer")
public final class ServerTransfers {
    /** One upload per player: the file being received, for a source, and the tracks still to ask for. */
    record Upload(BlockPos source, MusicFiles.Receiver receiver, Deque<TrackInfo> next) {
    }

    static final Map<UUID, Upload> uploads = new HashMap<>();
    /** Players waiting for a file that is still being uploaded, by hash. */
    static final Map<String, Set<UUID>> waiting = new HashMap<>();
    /** Downloads being sent, per player. */
    static final Map<UUID, List<MusicFiles.Sender>> downloads = new HashMap<>();

    private ServerTransfers() {
    }

    /**
     * Asks the player to upload every file track of the playlist that is not cached, the playing
     * one first. False, with nothing changed, when the first upload cannot be received.
     */
    public static boolean prepare(ServerPlayer player, PlayerNetwork.Control control) {
        Deque<TrackInfo> missing = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        List<TrackInfo> ordered = new ArrayList<>(control.playlist());
        ordered.add(0, ordered.remove(control.index()));
        for (TrackInfo track : ordered) {
            if (!track.stream() && seen.add(track.hash()) && !uploading(track.hash()) && !MusicFiles.cached(track)) {
                missing.add(track);
            }
        }
        if (missing.isEmpty()) return true;
        try {
            start(player, control.pos(), missing);
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    private static boolean uploading(String hash) {
        return uploads.values().stream().anyMatch(upload -> upload.receiver.track.hash().equals(hash));
    }

    /** Opens a receiver for the first track and asks the player for it. */
    private static void start(ServerPlayer player, BlockPos source, Deque<TrackInfo> tracks) throws IOException {
        TrackInfo track = tracks.poll();
        Upload upload = new Upload(source, new MusicFiles.Receiver(track), tracks);
        uploads.put(player.m_20148_(), upload);
        PlayerNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new PlayerNetwork.UploadRequest(track));
    }

    /** Feeds a chunk of the player's upload; a chunk nobody asked for is ignored. */
    public static void chunk(ServerPlayer player, PlayerNetwork.Chunk chunk) throws IOException {
        Upload upload = uploads.get(player.m_20148_());
        if (upload == null || !upload.receiver.track.hash().equals(chunk.hash())) return;
        try {
            if (!upload.receiver.accept(chunk)) return;
        } catch (IOException invalid) {
            upload.receiver.close();
            uploads.remove(player.m_20148_());
            throw invalid;
        }
        upload.receiver.close();
        uploads.remove(player.m_20148_());
        String hash = chunk.hash();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (UUID id : waiting.getOrDefault(hash, Set.of())) {
            ServerPlayer listener = server == null ? null : server.m_6846_().m_11314_().stream()
                    .filter(candidate -> candidate.m_20148_().equals(id)).findFirst().orElse(null);
            if (listener != null) download(listener, hash);
        }
        waiting.remove(hash);
        while (!upload.next.isEmpty()) {
            try {
                start(player, upload.source, upload.next);
                return;
            } catch (IOException refused) {
                // This track cannot be received; the next one is asked for instead.
            }
        }
    }

    /** Sends a cached file back in chunks, or once its upload completes. */
    public static void download(ServerPlayer player, String hash) {
        Path path;
        try {
            path = MusicFiles.path(hash);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        if (uploading(hash)) {
            waiting.computeIfAbsent(hash, key -> new HashSet<>()).add(player.m_20148_());
            return;
        }
        try {
            if (!Files.isRegularFile(path) || Files.size(path) > MusicFiles.MAX_FILE) return;
            TrackInfo file = new TrackInfo("file:" + hash, hash, 0, hash, (int) Files.size(path));
            downloads.computeIfAbsent(player.m_20148_(), key -> new ArrayList<>()).add(new MusicFiles.Sender(file, path));
        } catch (IOException unreadable) {
            // An unreadable file is not sent; the client gives up after 60 s.
        }
    }

    /** Drops the player's upload for that source. */
    public static void cancelAt(ServerPlayer player, BlockPos pos) {
        Upload upload = uploads.get(player.m_20148_());
        if (upload != null && upload.source.equals(pos)) {
            upload.receiver.close();
            uploads.remove(player.m_20148_());
        }
    }

    /** Each tick every download sends up to two chunks, and uploads silent for 60 s are dropped. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (event.phase != TickEvent.Phase.END || server == null) return;
        uploads.values().removeIf(upload -> {
            if (!upload.receiver.expired()) return false;
            upload.receiver.close();
            return true;
        });
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            List<MusicFiles.Sender> senders = downloads.get(player.m_20148_());
            if (senders == null) continue;
            senders.removeIf(sender -> {
                try {
                    for (int i = 0; i < 2 && !sender.done(); i++) {
                        PlayerNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new PlayerNetwork.DownloadChunk(sender.next()));
                    }
                } catch (IOException failed) {
                    sender.close();
                    return true;
                }
                if (sender.done()) sender.close();
                return sender.done();
            });
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        uploads.values().forEach(upload -> upload.receiver.close());
        uploads.clear();
        waiting.clear();
        downloads.values().forEach(senders -> senders.forEach(MusicFiles.Sender::close));
        downloads.clear();
    }
}
