/*
 * Client-side state and audio for the music player. It scans a local folder for tracks, sends
 * control requests to the server for the block, carried radio or phone position the screen is
 * attached to, and turns each server state into a playing, crossfading or stopped sound. Server
 * states arrive in receive, which keys sounds by position and revision in active, mirrors the
 * attached position into current, sound and status, and finds audio in the scanned folder or the
 * cache, or else waits on a transfer. The end-of-tick handler sweeps finished fades, handles the
 * open key, times out unanswered requests and reports decode failures. Each MusicSound decodes on
 * a background thread, skips to the server's elapsed position and sets its own volume from
 * distance, amplifiers and fades.
 */
package ru.ralrotia.musicplayer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public class PlayerClient {

    /**
     * Server revision of a position's playback, with the track and sound built for it; receive
     * compares revisions so that a repeated state with the same revision keeps the running sound
     * instead of restarting it.
     */
    record Playback(
            long revision,
            Track track,
            MusicSound sound) {}

    /**
     * A playable item: either a local or cached file, with file set and resource null, or a radio
     * stream, with resource holding the URL, file null and durationMs 0. metadata is the TrackInfo
     * exchanged with the server.
     */
    public record Track(
            String title,
            String resource,
            Path file,
            long durationMs,
            TrackInfo metadata) {

        InputStream open() throws IOException {
            return Files.newInputStream(file);
        }

        TrackInfo info() {
            return metadata;
        }
    }

    /**
     * Tracks found by the last scan, in sorted file-name order and capped at 128; play sends them
     * all with the chosen index, and receive looks here first for a file matching a state's hash.
     */
    static final List<Track> tracks = new ArrayList<>();
    /**
     * Sounds owned per position, changed only in receive and clear and read in tick; an entry
     * leaves it when a state stops, replaces or silences that position.
     */
    static final Map<BlockPos, Playback> active = new HashMap<>();
    /**
     * Latest stream title per position. The map is concurrent because the radio title callback in
     * getStream writes it from a pool thread while the client thread reads it in nowPlaying.
     */
    static final Map<BlockPos, String> streamTitles = new ConcurrentHashMap<>();
    /**
     * Sounds fading out after being replaced or stopped; tick stops and removes each one once its
     * fade reaches zero.
     */
    static final List<MusicSound> fading = new ArrayList<>();
    static final long CROSSFADE_MS = 2000;
    /**
     * current, sound and source describe the position the open screen is attached to; while source
     * is null every control request is dropped.
     */
    static Track current;
    static MusicSound sound;
    static BlockPos source;
    /**
     * Sent with each control request and overwritten from the server's state for the attached
     * position.
     */
    static boolean repeat = true;
    /**
     * Master factor in every sound's volume; a new sound starts at it before its first volume
     * update.
     */
    static float volume = 0.7F;
    static Component status = Component.m_237115_("status.maksplayer.shared");
    private static ClientLevel lastLevel;
    /**
     * Key that opens the worn radio or the phone; tick drains its presses.
     */
    static final KeyMapping OPEN_RADIO = new KeyMapping(
            "key.maksplayer.open", 82,
            "key.categories.maksplayer");
    /**
     * Rotation in degrees, advanced by 10 per tick and kept in [0, 360) by the modulo in tick.
     */
    static float discAngle;
    /**
     * Wall-clock time of the last request still waiting for a server answer, or 0 when none is
     * pending; after 8 seconds with no state for the attached position, tick shows the no-answer
     * status.
     */
    static long awaitingSince;

    static boolean playing(BlockPos pos) {
        return active.containsKey(pos);
    }

    /**
     * Local track folder, music_player resolved under the path held in f_91069_; scan creates it
     * if it is missing.
     */
    static Path folder() {
        return Minecraft.m_91087_().f_91069_.toPath()
                .resolve("music_player");
    }

    /**
     * Rebuilds tracks from the folder. It lists regular files in sorted order, skips unsupported
     * names, names over 155 characters and every file after the 128th accepted track, then reads
     * each file's duration and hash. A bad file only sets status and is skipped, so a later
     * failure overwrites an earlier message; a failure to create or list the folder leaves tracks
     * empty.
     */
    static void scan() {
        tracks.clear();
        try {
            Files.createDirectories(folder());

            try (var stream = Files.list(folder())) {
                for (Path path : stream
                        .filter(Files::isRegularFile)
                        .sorted()
                        .toList()) {
                    String name = path.getFileName().toString();
                    if (!AudioStreams.supportedName(name)
                            || name.length() > 155
                            || tracks.size() >= 128) {
                        continue;
                    }
                    try {
                        // Files over MusicFiles.MAX_FILE are rejected through the same catch as
                        // unreadable ones.
                        if (Files.size(path) > MusicFiles.MAX_FILE) {
                            throw new IOException("32 MB limit");
                        }
                        // MP3 names use the MP3 duration reader; any other supported name is
                        // parsed as Ogg Vorbis.
                        long duration = AudioStreams.isMp3Name(name)
                                ? AudioStreams.mp3Duration(path)
                                : oggDuration(path);
                        // Drops the last four characters as the extension; for example song.ogg
                        // gives the title song.
                        String title = name.substring(0, name.length() - 4);
                        // The id is file: plus the file name; the hash is what receive later
                        // matches a server state against.
                        TrackInfo info = new TrackInfo(
                                "file:" + name,
                                title,
                                duration,
                                MusicFiles.hash(path),
                                (int) Files.size(path));
                        tracks.add(new Track(
                                title,
                                null,
                                path,
                                duration,
                                info));
                    } catch (IOException ignore) {
                        status = Component.m_237110_(
                                "status.maksplayer.invalid_ogg", name);
                    }
                }
            }
        } catch (IOException ignore) {
            status = Component.m_237115_("status.maksplayer.folder_error");
        }
    }

    /**
     * Reads an Ogg Vorbis file page by page. Each 27-byte header must start with OggS and every
     * page must share the first page's serial number. The largest non-negative granule position is
     * kept as the sample count, and the sample rate comes from the Vorbis identification packet on
     * the first page. For example, a final granule of 2,646,000 at 44,100 Hz gives 2,646,000 ×
     * 1000 / 44,100 = 60,000 ms. Results under one second or over an hour are rejected.
     */
    static long oggDuration(Path path) throws IOException {
        if (Files.size(path) > 268_435_456L) {
            throw new IOException("File too large");
        }

        long samples = 0;
        int rate = 0;
        int serial = 0;
        boolean first = true;
        try (var input = new BufferedInputStream(Files.newInputStream(path))) {
            byte[] header;
            // readNBytes returns an empty array only at end of file, which ends the loop; a short
            // non-empty read means a truncated header.
            while ((header = input.readNBytes(27)).length != 0) {
                if (header.length != 27
                        || header[0] != 'O' || header[1] != 'g'
                        || header[2] != 'g' || header[3] != 'S') {
                    throw new IOException("Not Ogg");
                }
                ByteBuffer bb = ByteBuffer.wrap(header)
                        .order(ByteOrder.LITTLE_ENDIAN);
                // Bytes 14 to 17 hold the stream serial number; a different serial on a later page
                // means the file holds more than one logical stream.
                int nextSerial = bb.getInt(14);
                if (first) {
                    serial = nextSerial;
                } else if (serial != nextSerial) {
                    throw new IOException("Chained Ogg not supported");
                }
                // Granule position at byte 6; in Ogg a value of -1 marks a page on which no packet
                // ends, so negative values are ignored.
                long granule = bb.getLong(6);
                if (granule >= 0) {
                    samples = Math.max(samples, granule);
                }

                // Byte 26 is the segment count; the lacing table after the header gives each
                // segment's length, and their sum is the size of the page body.
                int lacing = header[26] & 255;
                byte[] table = input.readNBytes(lacing);
                if (table.length != lacing) {
                    throw new EOFException();
                }
                int data = 0;
                for (byte value : table) {
                    data += value & 255;
                }
                byte[] packet = input.readNBytes(data);
                if (packet.length != data) {
                    throw new EOFException();
                }
                // Only the first page is inspected further; later bodies are read just to reach
                // the next header.
                if (!first) {
                    continue;
                }
                // The first packet must be a Vorbis identification header: type byte 1 followed by
                // vorbis, with the little-endian sample rate at byte 12, which the 16-byte minimum
                // guarantees is present.
                if (data < 16 || packet[0] != 1
                        || !new String(packet, 1, 6, StandardCharsets.US_ASCII)
                                .equals("vorbis")) {
                    throw new IOException("Not Vorbis");
                }
                rate = ByteBuffer.wrap(packet)
                        .order(ByteOrder.LITTLE_ENDIAN).getInt(12);
                first = false;
            }
        }

        // A missing rate gives 0 ms, which the range check then rejects.
        long ms = rate > 0 ? samples * 1000 / rate : 0;
        if (ms < 1_000 || ms > 3_600_000) {
            throw new IOException("Invalid duration");
        }
        return ms;
    }

    /**
     * attach runs before the screen is created, so the screen sees this position's current and
     * sound.
     */
    public static void open(BlockPos pos) {
        attach(pos);
        Minecraft.m_91087_().m_91152_(new PlayerScreen());
    }

    /**
     * alignLevel runs first so that state from a previous level is cleared rather than reused. The
     * folder is then rescanned, the attached current and sound are taken from active, and a SYNC
     * control is sent for the position.
     */
    static void attach(BlockPos pos) {
        alignLevel();
        source = pos.m_7949_();
        scan();
        var playback = active.get(source);
        current = playback == null ? null : playback.track();
        sound = playback == null ? null : playback.sound();
        request(PlayerNetwork.SYNC);
    }

    /**
     * Sends a bare control with no tracks and index 0; it is dropped when nothing is attached or
     * m_91403_ returns null.
     */
    static void request(int action) {
        var connection = Minecraft.m_91087_().m_91403_();
        if (source != null && connection != null) {
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(
                    source, action, List.of(), 0, repeat));
        }
    }

    /**
     * Cancels any running upload, adds every non-empty hash from the scan to the allowed uploads,
     * then sends the full track list with the chosen track's index; indexOf gives -1 for a track
     * not in the list. The send time starts the no-answer timer.
     */
    static void play(Track track) {
        if (source == null) {
            return;
        }
        ClientTransfers.cancelUpload();
        tracks.stream()
                .map(Track::info)
                .filter(info -> !info.hash().isEmpty())
                .forEach(info -> ClientTransfers.allowedUploads
                        .add(info.hash()));
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source,
                PlayerNetwork.PLAY,
                tracks.stream().map(Track::info).toList(),
                tracks.indexOf(track),
                repeat));
        status = Component.m_237115_("status.maksplayer.request");
        awaitingSince = System.currentTimeMillis();
    }

    /**
     * Sends a single stream entry at index 0 with repeat off; nothing is sent when no position is
     * attached or the URL fails TrackInfo.validUrl.
     */
    static void playRadio(String name, String url) {
        if (source != null && TrackInfo.validUrl(url)) {
            ClientTransfers.cancelUpload();
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(
                    source,
                    PlayerNetwork.PLAY,
                    List.of(TrackInfo.radio(name, url)),
                    0,
                    false));
            status = Component.m_237115_("status.maksplayer.request");
            awaitingSince = System.currentTimeMillis();
        }
    }

    /**
     * Stream title for the attached radio, or null when the attached track is not a stream; it
     * stays null until the stream has reported a title.
     */
    static String nowPlaying() {
        if (source == null || current == null
                || !current.info().stream()) {
            return null;
        }
        return streamTitles.get(source);
    }

    static void stop() {
        ClientTransfers.cancelUpload();
        request(PlayerNetwork.STOP);
    }

    /**
     * Any negative direction means previous; zero and positive values both mean next.
     */
    static void next(int direction) {
        request(direction < 0 ? PlayerNetwork.PREVIOUS : PlayerNetwork.NEXT);
    }

    /**
     * Estimates the position as the start offset plus the time since the sound was built, clamped
     * to [0, duration]. With duration 0, as for streams, only the lower bound applies. For
     * example, an offset of 30,000 ms and 5 s since construction give 35,000 ms.
     */
    static long position() {
        if (sound == null || current == null) {
            return 0;
        }
        long position = sound.offset + (System.nanoTime() - sound.received) / 1_000_000;
        return Math.max(0, current.durationMs() > 0 ? Math.min(position, current.durationMs()) : position);
    }

    static boolean canSeek() {
        return source != null && sound != null && current != null
                && !current.info().stream() && current.durationMs() > 0;
    }

    /**
     * Clamps the target to at least 250 ms before the end, so 200,000 ms on a 180,000 ms track
     * becomes 179,750, and restarts the no-answer timer. receive treats the resulting new revision
     * of the same track as a restart, not a crossfade.
     */
    static void seek(long millis) {
        if (!canSeek() || Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        long target = Math.max(0, Math.min(millis, current.durationMs() - 250));
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(
                source, PlayerNetwork.SEEK, List.of(), (int) target, repeat));
        awaitingSince = System.currentTimeMillis();
    }

    static boolean themeable() {
        return source != null;
    }

    /**
     * The theme comes from RadioSource.phoneStack for a phone, from slot 0 of the carrier's radio
     * inventory for a portable source, or from the block state otherwise. It is 0 when there is no
     * level, no source or no carrier.
     */
    static int theme() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || source == null) {
            return 0;
        }
        if (RadioSource.phone(source)) {
            return RadioTheme.of(RadioSource.phoneStack(Minecraft.m_91087_().f_91074_));
        }
        if (RadioSource.portable(source)) {
            Player wearer = RadioSource.carrier(level, source);
            return wearer == null ? 0 : RadioTheme.of(RadioInventory.get(wearer).getStackInSlot(0));
        }
        return MaksPlayer.PlayerBlock.theme(level.m_8055_(source));
    }

    /**
     * floorMod wraps the index into range, so -1 selects the last of the COUNT themes.
     */
    static void setTheme(int index) {
        if (!themeable() || Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(
                source, PlayerNetwork.THEME, List.of(), Math.floorMod(index, RadioTheme.COUNT), repeat));
    }

    /**
     * Phones have no form and always report 0; portable and block sources resolve like theme.
     */
    static int form() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || source == null || RadioSource.phone(source)) {
            return 0;
        }
        if (RadioSource.portable(source)) {
            Player wearer = RadioSource.carrier(level, source);
            return wearer == null ? 0 : RadioRendering.formOf(RadioInventory.get(wearer).getStackInSlot(0));
        }
        return RadioControls.form(level.m_8055_(source));
    }

    /**
     * Wraps the index like setTheme, but needs only an attached source rather than themeable.
     */
    static void setForm(int index) {
        if (source == null || Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(
                source, 10, List.of(), Math.floorMod(index, RadioForms.COUNT), repeat));
    }

    /**
     * Flips the flag locally at once; the next state for the attached position replaces it with
     * the server's value.
     */
    static void toggleRepeat() {
        repeat = !repeat;
        request(PlayerNetwork.REPEAT);
    }

    /**
     * Stops every active and fading sound, forgets transfers and detaches; alignLevel calls it
     * whenever the level changes.
     */
    private static void clear() {
        ClientTransfers.clear();
        SoundManager manager = Minecraft.m_91087_().m_91106_();
        active.values().forEach(playback ->
                manager.m_120399_(playback.sound()));
        fading.forEach(manager::m_120399_);
        fading.clear();
        active.clear();
        sound = null;
        current = null;
        source = null;
    }

    /**
     * Compares levels by identity, so joining another world or leaving one (level null) clears all
     * per-level sounds exactly once.
     */
    private static void alignLevel() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
    }

    /**
     * Applies one server state to its position, ignoring states for another dimension. Any state
     * for the attached position ends the no-answer wait. A stopped state fades the sound out over
     * 800 ms. A state with the running revision only refreshes the attached view. Any other
     * revision replaces the sound and finds audio in a stream URL, a scanned file with the same
     * hash or the cache, or else waits on a transfer.
     */
    static void receive(PlayerNetwork.State state) {
        Minecraft minecraft = Minecraft.m_91087_();
        alignLevel();
        if (minecraft.f_91073_ == null
                || !minecraft.f_91073_.m_46472_().m_135782_()
                        .equals(state.dimension())) {
            return;
        }
        if (state.pos().equals(source)) {
            awaitingSince = 0L;
        }

        var playback = active.get(state.pos());
        if (!state.playing()) {
            streamTitles.remove(state.pos());
            ClientTransfers.forget(state.pos());
            if (playback != null) {
                fadeOut(playback.sound(), 800);
            }
            active.remove(state.pos());
            if (state.pos().equals(source)) {
                sound = null;
                current = null;
                status = Component.m_237115_(
                        "status.maksplayer.stopped");
            }
            refreshScreen();
            return;
        }

        ClientTransfers.forget(state.pos());
        if (state.pos().equals(source)) {
            // Repeat follows the server only for the attached position.
            repeat = state.repeat();
        }

        if (playback != null
                && playback.revision() == state.revision()) {
            if (state.pos().equals(source)) {
                current = playback.track();
                sound = playback.sound();
                status = Component.m_237110_(
                        current.info().stream()
                                ? "status.maksplayer.radio_playing"
                                : "status.maksplayer.playing",
                        current.title());
            }
            refreshScreen();
            return;
        }

        // A new revision replaces the old sound. A different track id crossfades the old sound out
        // while the new one fades in; the same track under a new revision, such as after a seek, is
        // stopped at once. If the new track is invalid, the position is left silent.
        boolean fadeIn = false;
        if (playback != null) {
            if (state.track() != null
                    && !playback.track().info().id().equals(state.track().id())) {
                fadeOut(playback.sound(), CROSSFADE_MS);
                fadeIn = true;
            } else {
                minecraft.m_91106_().m_120399_(playback.sound());
            }
        }
        active.remove(state.pos());
        TrackInfo info = state.track();
        if (!info.valid()) {
            return;
        }
        streamTitles.remove(state.pos());
        Track track;
        if (info.stream()) {
            if (!RadioConfig.RADIO.get()) {
                if (state.pos().equals(source)) {
                    status = Component.m_237115_(
                            "status.maksplayer.radio_disabled");
                }
                refreshScreen();
                return;
            }
            track = new Track(
                    info.title(),
                    info.url(),
                    null,
                    0L,
                    info);
        } else {
            // Prefers a scanned file whose hash matches and which still exists on disk, then the
            // hash-named cache file.
            Path file = tracks.stream()
                    .filter(candidate ->
                            candidate.info().hash()
                                    .equals(info.hash())
                                    && candidate.file() != null
                                    && Files.isRegularFile(
                                            candidate.file()))
                    .map(Track::file)
                    .findFirst()
                    .orElse(null);
            if (file == null && MusicFiles.cached(info)) {
                file = MusicFiles.path(info.hash());
            }
            // With no local audio the state goes to ClientTransfers.waitFor and nothing plays yet;
            // the position was already removed from active, so a later state with the same
            // revision goes through this full path again.
            if (file == null) {
                ClientTransfers.waitFor(state);
                return;
            }
            track = new Track(
                    info.title(),
                    null,
                    file,
                    info.durationMs(),
                    info);
        }

        // The server's elapsed time becomes the start offset, so a listener who arrives mid-track
        // starts at the shared position.
        var instance = new MusicSound(track, state.pos(),
                state.elapsedMs());
        instance.fadeIn = fadeIn;
        // The constructor's first volume took no fade-in; a crossfaded sound starts quiet.
        instance.m_7788_();
        active.put(state.pos(), new Playback(
                state.revision(),
                track,
                instance));

        minecraft.m_91397_().m_120186_();
        minecraft.m_91106_().m_120367_(instance);
        if (state.pos().equals(source)) {
            current = track;
            sound = instance;
            status = Component.m_237110_(
                    info.stream()
                            ? "status.maksplayer.radio_playing"
                            : "status.maksplayer.playing",
                    track.title());
        }
        refreshScreen();
    }

    /**
     * A sound already fading keeps its first start time and length; tick stops it once its level
     * reaches zero.
     */
    static void fadeOut(MusicSound sound, long fadeMs) {
        if (sound == null || sound.fadeStart != 0) {
            return;
        }
        sound.fadeStart = System.nanoTime();
        sound.fadeMs = fadeMs;
        fading.add(sound);
    }

    /**
     * Only an open PlayerScreen, RadioScreen or PhoneScreen is refreshed; any other screen is left
     * alone.
     */
    private static void refreshScreen() {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen instanceof PlayerScreen player) {
            player.refresh();
        }
        if (screen instanceof RadioScreen radio) {
            radio.refresh();
        }
        if (screen instanceof PhoneScreen phone) {
            phone.refresh();
        }
    }

    /**
     * Runs once per client tick at END, after alignLevel, and only while f_91074_ is set.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        alignLevel();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        ClientTransfers.tick();
        // A fading sound is stopped and dropped once m_7801_ is true or its fadeLevel reaches
        // zero; the others stay.
        fading.removeIf(faded -> {
            if (!faded.m_7801_() && !(faded.fadeLevel() <= 0)) {
                return false;
            }
            minecraft.m_91106_().m_120399_(faded);
            return true;
        });
        // Drains every queued key press; the radio, else the phone, opens only when no screen is
        // showing.
        while (OPEN_RADIO.m_90859_()) {
            if (minecraft.f_91080_ == null
                    && RadioSource.wearing(minecraft.f_91074_)) {
                open(RadioSource.key(minecraft.f_91074_));
            } else if (minecraft.f_91080_ == null
                    && RadioSource.hasPhone(minecraft.f_91074_)) {
                PhoneScreen.open();
            }
        }
        // discAngle stands still while m_91104_ is true.
        if (!minecraft.m_91104_()) {
            discAngle = (discAngle + 10) % 360;
        }
        if (awaitingSince != 0L
                && System.currentTimeMillis()
                        - awaitingSince > 8_000) {
            awaitingSince = 0L;
            status = Component.m_237115_(
                    "status.maksplayer.no_answer");
            refreshScreen();
        }
        // Each failed sound produces one message, guarded by reported. Streams show the error text
        // and files show a decode message.
        for (var playback : active.values()) {
            if (!playback.sound().failed
                    || playback.sound().reported) {
                continue;
            }
            playback.sound().reported = true;
            minecraft.f_91065_.m_93076_().m_93785_(
                    playback.track().info().stream()
                            ? Component.m_237110_(
                                    "error.maksplayer.radio",
                                    playback.track().title(),
                                    String.valueOf(
                                            playback.sound().error))
                            : Component.m_237110_(
                                    "error.maksplayer.decode",
                                    playback.track().title()));
        }
    }

    /**
     * One sound per playing position, built by receive. Its clock starts at construction in
     * received, which both the position estimates and the fade-in use.
     */
    static class MusicSound extends AbstractTickableSoundInstance {
        final Track track;
        final BlockPos sourceKey;
        final long offset;
        final long received = System.nanoTime();
        /**
         * failed and error are written on the decoding thread and read by tick on the client
         * thread.
         */
        volatile boolean failed;
        volatile String error;
        boolean reported;
        /**
         * fadeMs starts at 1 so the fade-out divisor is never zero. Amplifiers are looked up again
         * every 40 ticks.
         */
        boolean fadeIn;
        long fadeStart;
        long fadeMs = 1;
        List<BlockPos> amps = List.of();
        int ampTick;
        /**
         * Set once at construction from whether the source is a gramophone; out uses it to choose
         * the filter chain.
         */
        boolean vintage;

        MusicSound(Track track, BlockPos pos) {
            this(track, pos, 0);
        }

        /**
         * offset is clamped to [0, durationMs]; streams have duration 0, so their offset is always
         * 0. The sound is centred in the block with attenuation off because m_7788_ applies its
         * own distance falloff. m_7788_ runs once here so that the first volume already reflects
         * distance.
         */
        MusicSound(Track track, BlockPos pos, long offset) {
            super(SoundEvent.m_262824_(
                    new ResourceLocation("maksplayer", "music")),
                    SoundSource.RECORDS,
                    RandomSource.m_216327_());
            this.track = track;
            this.sourceKey = pos.m_7949_();
            this.offset = Math.max(0,
                    Math.min(offset, track.durationMs()));
            f_119575_ = pos.m_123341_() + 0.5;
            f_119576_ = pos.m_123342_() + 0.5;
            f_119577_ = pos.m_123343_() + 0.5;
            f_119580_ = SoundInstance.Attenuation.NONE;
            f_119578_ = false;
            f_119573_ = PlayerClient.volume;
            vintage = RadioSource.gramophone(Minecraft.m_91087_().f_91073_, sourceKey);
            m_7788_();
        }

        /**
         * Gramophone sources pass through VintageSound first; the result is always wrapped by
         * AudioSpectrum keyed on the source position.
         */
        AudioStream out(AudioStream stream) {
            return AudioSpectrum.wrap(vintage ? VintageSound.wrap(stream) : stream, sourceKey);
        }

        /**
         * Product of a smoothstep fade-in over 1.5 s, applied only when fadeIn is set, and a
         * linear fade-out over fadeMs from fadeStart. For example, 0.75 s after construction in is
         * 0.5 and the curve gives 0.5 × 0.5 × (3 − 1) = 0.5; 500 ms into a 2,000 ms fade-out the
         * second factor is 0.75, so the level is 0.375.
         */
        float fadeLevel() {
            long now = System.nanoTime();
            float in = fadeIn ? Math.min(1, (now - received) / 1_500_000_000f) : 1;
            float fadeInCurve = in * in * (3 - 2 * in);
            return fadeInCurve * (fadeStart == 0 ? 1
                    : Math.max(0, 1 - (now - fadeStart) / (fadeMs * 1_000_000f)));
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        /**
         * Recomputes position and volume. A portable source follows its carrier, with 1.0 added to
         * the middle coordinate; with no carrier the volume is 0 and the position stays unchanged.
         * For example, master 0.7, block volume 50, 25 blocks from a radio and no fade give 0.7 ×
         * 0.5 × 0.75 = 0.2625.
         */
        @Override
        public void m_7788_() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (RadioSource.portable(sourceKey)) {
                Player carrier = level == null ? null
                        : RadioSource.carrier(level, sourceKey);
                if (carrier == null) {
                    f_119573_ = 0F;
                    return;
                }
                f_119575_ = carrier.m_20185_();
                f_119576_ = carrier.m_20186_() + 1.0;
                f_119577_ = carrier.m_20189_();
            }
            LocalPlayer listener = Minecraft.m_91087_().f_91074_;
            double distance = listener == null ? 0.0
                    : Math.sqrt(listener.m_20275_(f_119575_, f_119576_, f_119577_));
            // Volume falls linearly to zero at 100 blocks, or 24 for a phone: at 25 blocks from a
            // radio the factor is 0.75.
            double near = Math.max(0.0,
                    1.0 - distance / (RadioSource.phone(sourceKey) ? 24.0 : 100.0));
            // The loudest of the source and any amplifier wins, scaled by the block's volume.
            float boost = 1;
            if (!RadioSource.portable(sourceKey)) {
                // ampTick starts at 0, so the first update scans for amplifiers and every 40th
                // update after it rescans.
                if (ampTick++ % 40 == 0) {
                    amps = Extras.findAmps(level, sourceKey);
                }
                for (BlockPos amp : amps) {
                    if (listener != null) {
                        near = Math.max(near, 1 - Math.sqrt(listener.m_20275_(amp.m_123341_() + .5,
                                amp.m_123342_() + .5, amp.m_123343_() + .5)) / 100.0);
                    }
                }
                // boost stays 1 unless the block entity is a RadioEntity, whose volume is read as
                // a percentage.
                if (level != null && level.m_7702_(sourceKey) instanceof MaksPlayer.RadioEntity radio) {
                    boost = radio.volume / 100f;
                }
            }
            f_119573_ = PlayerClient.volume * boost * (float) near * fadeLevel();
        }

        /**
         * Keeps the parent's lookup result but replaces the chosen sound with a fixed
         * maksplayer:custom_stream entry, so the audio comes from getStream below.
         */
        @Override
        public WeighedSoundEvents m_6775_(SoundManager manager) {
            WeighedSoundEvents events = super.m_6775_(manager);
            f_119570_ = new Sound(
                    "maksplayer:custom_stream",
                    ConstantFloat.m_146458_(1.0F),
                    ConstantFloat.m_146458_(1.0F),
                    1,
                    Sound.Type.FILE,
                    true,
                    false,
                    100);
            return events;
        }

        /**
         * Builds the audio on a pool thread. Radio streams open the URL with a callback that
         * records titles in streamTitles. Files are opened and decoded; MP3 skips by time, while
         * other formats discard decoded bytes up to the current position. Any failure sets error
         * and failed for tick to report, closes what was opened and completes the future
         * exceptionally.
         */
        @Override
        public CompletableFuture<AudioStream> getStream(
                SoundBufferLibrary loader, Sound sound,
                boolean loop) {
            return CompletableFuture.supplyAsync(() -> {
                // Sets the pool thread's context class loader to the mod's loader so that lookups
                // made during decoding resolve through it.
                Thread.currentThread()
                        .setContextClassLoader(
                                PlayerClient.class.getClassLoader());
                if (track.file() == null && track.resource() != null) {
                    BlockPos key = sourceKey;
                    try {
                        return out(AudioStreams.openRadioStream(
                                track.resource(),
                                title -> streamTitles.put(key, title)));
                    } catch (IOException | RuntimeException exception) {
                        error = exception.getMessage();
                        failed = true;
                        throw new CompletionException(exception);
                    }
                }

                InputStream input = null;
                AudioStream stream = null;
                try {
                    input = track.open();
                    stream = AudioStreams.open(input, false);
                    AudioFormat format = stream.m_6206_();
                    if (stream instanceof AudioStreams.Mp3Stream mp3) {
                        // MP3 skips once, by time, to the server offset plus the time already
                        // spent since construction, capped at the duration.
                        mp3.skipMs(Math.min(track.durationMs(),
                                offset
                                        + (System.nanoTime()
                                                - received)
                                        / 1_000_000));
                        return out(stream);
                    }
                    // Discard decoded audio up to the current playback position,
                    // re-measuring the elapsed time since decoding takes a while.
                    long skipped = 0;
                    ByteBuffer pending = null;
                    // For example, 2,000 ms at 44,100 Hz with 4-byte frames gives 88,200 frames ×
                    // 4 = 352,800 bytes; each of the four passes only discards what a later target
                    // adds.
                    for (int i = 0; i < 4; i++) {
                        long elapsed = offset
                                + (System.nanoTime() - received)
                                / 1_000_000;
                        // The frame count is truncated to a whole number before it is multiplied
                        // by the frame size, so the target always falls on a frame boundary.
                        long target = (long) (Math.min(
                                track.durationMs(), elapsed)
                                * format.getSampleRate()
                                / 1000.0F)
                                * format.getFrameSize();
                        // Each read asks for at most 65,536 bytes and never more than remain; an
                        // empty buffer means the stream has ended and stops the pass.
                        while (skipped < target) {
                            ByteBuffer buffer = pending != null
                                    ? pending
                                    : stream.m_7118_((int) Math.min(
                                            65_536,
                                            target - skipped));
                            pending = null;
                            if (!buffer.hasRemaining()) {
                                break;
                            }
                            int discard = (int) Math.min(
                                    buffer.remaining(),
                                    target - skipped);
                            buffer.position(
                                    buffer.position() + discard);
                            skipped += discard;
                            // A buffer that overshoots the target keeps its unread tail in
                            // pending, which the next pass or the wrapper below uses before
                            // reading again.
                            if (buffer.hasRemaining()) {
                                pending = buffer;
                            }
                        }
                    }
                    ByteBuffer buffered = pending;
                    AudioStream inner = stream;
                    // The wrapper returns the leftover tail once, then passes every read and close
                    // to the decoded stream.
                    return out(new AudioStream() {
                        ByteBuffer pending = buffered;

                        @Override
                        public AudioFormat m_6206_() {
                            return inner.m_6206_();
                        }

                        @Override
                        public ByteBuffer m_7118_(int size)
                                throws IOException {
                            if (pending != null) {
                                ByteBuffer result = pending;
                                pending = null;
                                return result;
                            }
                            return inner.m_7118_(size);
                        }

                        @Override
                        public void close()
                                throws IOException {
                            inner.close();
                        }
                    });
                } catch (IOException | RuntimeException exception) {
                    failed = true;
                    error = exception.getMessage();
                    // Closes the decoded stream when it was created, else the raw input, before
                    // the failure is rethrown.
                    try {
                        if (stream != null) {
                            stream.close();
                        } else if (input != null) {
                            input.close();
                        }
                    } catch (IOException ignore) {
                    }
                    throw new CompletionException(exception);
                }
            });
        }
    }
}
