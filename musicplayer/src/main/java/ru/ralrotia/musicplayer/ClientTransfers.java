/*
 * Runs client file transfers: one upload sent two chunks per tick, and one download taken from a
 * queue of blocks waiting for tracks. waitFor queues a block's state by position. startNext opens
 * a Receiver and asks the server for the first waiting track's hash. chunk feeds matching chunks
 * to the Receiver; when the file is complete, it replays each waiting block for that hash at its
 * current elapsed time. tick drops a download no block still wants, or one that has expired. All
 * state is static, and clear resets it.
 */
package ru.ralrotia.musicplayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Client file transfers: one upload and one download at a time, downloads queued per block. */
public final class ClientTransfers {
    // hashes the client may upload
    static final Set<String> allowedUploads = new HashSet<>();
    static MusicFiles.Sender outgoing;
    static MusicFiles.Receiver incoming;
    /**
     * Insertion-ordered, so the oldest waiting block downloads first. A new state for the same
     * position replaces the old one but keeps its place in the queue.
     */
    static final Map<BlockPos, Waiting> waiting = new LinkedHashMap<>();
    static long downloadStarted;

    /**
     * received is the nanoTime when the state was queued; it is used to advance elapsed.
     */
    record Waiting(PlayerNetwork.State state, long received) {
    }

    /**
     * Hands a component built from key to the Minecraft client and also stores it as
     * PlayerClient.status.
     */
    static void error(String key) {
        MutableComponent component = Component.m_237115_(key);
        Minecraft.m_91087_().f_91065_.m_93076_().m_93785_(component);
        PlayerClient.status = component;
    }

    public static void upload(TrackInfo info) {
        PlayerClient.awaitingSince = 0;
        // Only hashes already in allowedUploads are sent; anything else is silently dropped.
        if (!info.valid() || !allowedUploads.contains(info.hash())) {
            return;
        }
        if (outgoing != null) {
            outgoing.close();
            outgoing = null;
        }
        try {
            PlayerClient.Track track = PlayerClient.tracks.stream()
                    .filter(entry -> entry.info().hash().equals(info.hash())).findFirst().orElse(null);
            // The local track must match both hash and byte size. The file is hashed again below,
            // so an edit since listing is refused.
            if (track == null || track.info().bytes() != info.bytes()) {
                throw new IOException("No file selected for transfer");
            }
            Path path = track.file();
            if (path == null || !Files.isRegularFile(path) || !MusicFiles.hash(path).equals(info.hash())) {
                throw new IOException("File changed, refresh the list");
            }
            // Chunks are sent later, from tick.
            outgoing = new MusicFiles.Sender(info, path);
            PlayerClient.status = Component.m_237110_("status.maksplayer.uploading", info.title());
        } catch (IOException e) {
            error("error.maksplayer.send");
        }
    }

    public static void waitFor(PlayerNetwork.State state) {
        // received stamps the time of queuing so playback position can be advanced once the file
        // arrives.
        waiting.put(state.pos(), new Waiting(state, System.nanoTime()));
        startNext();
    }

    public static void forget(BlockPos pos) {
        waiting.remove(pos);
    }

    static void startNext() {
        if (incoming != null || waiting.isEmpty()) {
            return;
        }
        Waiting next = waiting.values().iterator().next();
        try {
            incoming = new MusicFiles.Receiver(next.state.track());
            downloadStarted = System.nanoTime();
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.DownloadRequest(next.state.track().hash()));
            PlayerClient.status = Component.m_237110_("status.maksplayer.downloading", next.state.track().title());
        } catch (IOException e) {
            // If the Receiver cannot be opened, every block waiting on that hash is dropped, so
            // the same track is not retried on every call.
            waiting.values().removeIf(value -> value.state.track().hash().equals(next.state.track().hash()));
            error("error.maksplayer.save");
        }
    }

    public static void chunk(PlayerNetwork.Chunk chunk) {
        // Chunks for another hash, or chunks arriving when no download is open, are ignored.
        if (incoming == null || !incoming.track.hash().equals(chunk.hash())) {
            return;
        }
        try {
            // accept returns false until the file is complete.
            if (!incoming.accept(chunk)) {
                return;
            }
            incoming.close();
            incoming = null;
            // All blocks waiting for this hash are collected before removal, since several blocks
            // can share one track.
            List<Waiting> ready = waiting.values().stream()
                    .filter(value -> value.state.track().hash().equals(chunk.hash())).toList();
            waiting.values().removeIf(value -> value.state.track().hash().equals(chunk.hash()));
            for (Waiting value : ready) {
                // For example, elapsed 5000 ms in a state received 3 s ago gives 8000 ms. A track
                // already over by then is not started.
                long elapsed = value.state.elapsedMs()
                        + (System.nanoTime() - value.received) / 1_000_000L;
                if (elapsed >= value.state.track().durationMs()) {
                    continue;
                }
                PlayerClient.receive(new PlayerNetwork.State(value.state.dimension(), value.state.pos(),
                        true, value.state.track(), elapsed, value.state.revision(), value.state.repeat()));
            }
            startNext();
        } catch (IOException e) {
            // On failure, every wait on this hash is dropped and the next download starts.
            incoming.close();
            incoming = null;
            waiting.values().removeIf(value -> value.state.track().hash().equals(chunk.hash()));
            error("error.maksplayer.corrupt");
            startNext();
        }
    }

    public static void tick() {
        if (outgoing != null) {
            try {
                // Sends at most two chunks per tick; for example, a 100-chunk file takes 50 ticks.
                for (int i = 0; i < 2 && !outgoing.done(); i++) {
                    PlayerNetwork.CHANNEL.sendToServer(outgoing.next());
                }
                if (outgoing.done()) {
                    outgoing.close();
                    outgoing = null;
                    PlayerClient.status = Component.m_237115_("status.maksplayer.sent");
                }
            } catch (IOException e) {
                outgoing.close();
                outgoing = null;
                error("error.maksplayer.upload");
            }
        }
        if (incoming != null) {
            boolean stillWaiting = waiting.values().stream()
                    .anyMatch(value -> value.state.track().hash().equals(incoming.track.hash()));
            // A download is dropped when no queued block wants its hash any more, or when the
            // receiver reports it has expired.
            if (!stillWaiting || incoming.expired()) {
                String hash = incoming.track.hash();
                incoming.close();
                incoming = null;
                waiting.values().removeIf(value -> value.state.track().hash().equals(hash));
                if (stillWaiting) {
                    // a block still wanted this file, so the dropped download is reported as a timeout
                    error("error.maksplayer.download_timeout");
                }
            }
        }
        // Runs every tick, so the queue moves on after a download is dropped.
        startNext();
    }

    public static void cancelUpload() {
        if (outgoing != null) {
            outgoing.close();
        }
        outgoing = null;
        // Clearing the allowed hashes also refuses any later upload request until they are allowed
        // again.
        allowedUploads.clear();
    }

    /**
     * Closes both transfers and empties the queue.
     */
    public static void clear() {
        cancelUpload();
        if (incoming != null) {
            incoming.close();
        }
        incoming = null;
        waiting.clear();
    }
}
