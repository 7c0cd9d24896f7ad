package ru.ralrotia.musicplayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public class PlayerClient {
  static final java.util.List<Track> tracks = new ArrayList<>();
  static final java.util.Map<BlockPos, Playback> active = new HashMap<>();
  static final java.util.Map<BlockPos, String> streamTitles = new ConcurrentHashMap<>();
  static final java.util.List<MusicSound> fading = new ArrayList<>();
  static final long CROSSFADE_MS = 2000;
  static Track current;
  static MusicSound sound;
  static BlockPos source;
  static boolean repeat = true;
  static float volume = .7f;
  static Component status = Component.m_237115_("status.maksplayer.shared");

  static boolean playing(BlockPos pos) { return active.containsKey(pos); }
  static java.nio.file.Path folder() { return Minecraft.m_91087_().f_91069_.toPath().resolve("music_player"); }

  static void scan() {
    tracks.clear();
    try {
      java.nio.file.Files.createDirectories(folder());
      try (var paths = java.nio.file.Files.list(folder())) {
        for (var path : paths.filter(java.nio.file.Files::isRegularFile).sorted().toList()) {
          var name = path.getFileName().toString();
          // Unsupported names, names over 155 characters, and anything past 128 tracks are
          // skipped, not treated as errors.
          if (!AudioStreams.supportedName(name) || name.length() > 155 || tracks.size() >= 128) continue;
          try {
            // 32L << 20 is 33554432 bytes, so the int size cast below cannot overflow.
            if (java.nio.file.Files.size(path) > 32L << 20) throw new java.io.IOException("32 MB limit");
            long duration = AudioStreams.isMp3Name(name) ? AudioStreams.mp3Duration(path) : oggDuration(path);
            // Four characters are dropped for the extension, so "song.ogg" becomes "song".
            var title = name.substring(0, name.length() - 4);
            var metadata = new TrackInfo("file:" + name, title, duration, MusicFiles.hash(path), (int) java.nio.file.Files.size(path));
            // A bad file sets the status but scanning goes on, so the last failure wins.
            tracks.add(new Track(title, null, path, duration, metadata));
          } catch (java.io.IOException error) { status = Component.m_237110_("status.maksplayer.invalid_ogg", name); }
        }
      }
    } catch (java.io.IOException error) { status = Component.m_237115_("status.maksplayer.folder_error"); }
  }

  // Duration from the highest granule position and the sample rate of the Vorbis identification header
  static long oggDuration(java.nio.file.Path path) throws java.io.IOException {
    if (java.nio.file.Files.size(path) > 256L << 20) throw new java.io.IOException("File too large");
    long granule = 0;
    int sampleRate = 0;
    int serial = 0;
    boolean first = true;
    try (var input = new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(path))) {
      byte[] header;
      while ((header = input.readNBytes(27)).length != 0) { if (header.length != 27 || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') throw new java.io.IOException("Not Ogg");
        var buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The serial is at byte 14. Only one logical stream is accepted.
        int pageSerial = buffer.getInt(14);
        if (first) serial = pageSerial;
        else if (serial != pageSerial) throw new java.io.IOException("Chained Ogg not supported");
        // The granule is at byte 6. Negative values mean no packet ends on that page and are
        // ignored.
        long pageGranule = buffer.getLong(6); if (pageGranule >= 0) granule = Math.max(granule, pageGranule);
        int segmentCount = header[26] & 255;
        var table = input.readNBytes(segmentCount); if (table.length != segmentCount) throw new java.io.EOFException();
        int packetSize = 0;
        // The packet size is the sum of the lacing values, at most 255 × 255 bytes.
        for (var segment : table) packetSize += segment & 255;
        var packet = input.readNBytes(packetSize); if (packet.length != packetSize) throw new java.io.EOFException();
        if (first) {
          if (packetSize < 16 || packet[0] != 1 || !new String(packet, 1, 6, java.nio.charset.StandardCharsets.US_ASCII).equals("vorbis")) throw new java.io.IOException("Not Vorbis");
          // The sample rate sits after the type byte, "vorbis", the 4-byte version and the channel
          // byte.
          sampleRate = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
          first = false; } }
    }
    // For example, granule 2646000 at 44100 Hz gives 60000 ms.
    long duration = sampleRate > 0 ? granule * 1000L / sampleRate : 0;
    // Only durations from 1 second to 1 hour are accepted.
    if (duration < 1000 || duration > 3_600_000) throw new java.io.IOException("Invalid duration");
    return duration;
  }

  public static void open(BlockPos pos) { attach(pos); Minecraft.m_91087_().m_91152_(new PlayerScreen()); }
  static void attach(BlockPos pos) {
    alignLevel();
    source = pos.m_7949_();
    scan();
    var playback = active.get(source);
    current = playback == null ? null : playback.track();
    sound = playback == null ? null : playback.sound();
    request(5);
  }

  static void request(int action) {
    if (source == null || Minecraft.m_91087_().m_91403_() == null) return;
    PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source, action, java.util.List.of(), 0, repeat));
  }

  static void play(Track track) {
    if (source == null) return;
    ClientTransfers.cancelUpload();
    // Every scanned hash is allowed for upload before the request goes out.
    tracks.stream().map(Track::info).filter(metadata -> !metadata.hash().isEmpty()).forEach(metadata -> ClientTransfers.allowedUploads.add(metadata.hash()));
    PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source, 0, tracks.stream().map(Track::info).toList(), tracks.indexOf(track), repeat));
    status = Component.m_237115_("status.maksplayer.request");
    awaitingSince = System.currentTimeMillis();
  }

  static void playRadio(String name, String url) {
    if (source == null || !TrackInfo.validUrl(url)) return;
    ClientTransfers.cancelUpload();
    PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source, 0, java.util.List.of(TrackInfo.radio(name, url)), 0, false));
    status = Component.m_237115_("status.maksplayer.request");
    awaitingSince = System.currentTimeMillis();
  }

  /**
   * A title is only reported for stream tracks.
   */
  static String nowPlaying() { return source != null && current != null && current.info().stream() ? streamTitles.get(source) : null; }
  static void stop() { ClientTransfers.cancelUpload(); request(1); }
  static void next(int direction) { request(direction < 0 ? 3 : 2); }
  /**
   * Position is the start offset plus the time since the sound was created. It is capped at the
   * duration when one is known, and streams have no cap.
   */
  static long position() { return sound == null || current == null ? 0 : Math.max(0, current.durationMs() > 0 ? Math.min(sound.offset + (System.nanoTime() - sound.received) / 1_000_000, current.durationMs()) : sound.offset + (System.nanoTime() - sound.received) / 1_000_000); }
  static boolean canSeek() { return source != null && sound != null && current != null && !current.info().stream() && current.durationMs() > 0; }
  /**
   * The target stays at least 250 ms before the end. With a 180000 ms track, the largest target is
   * 179750.
   */
  static void seek(long millis) { if (!canSeek() || Minecraft.m_91087_().m_91403_() == null) return; long target = Math.max(0, Math.min(millis, current.durationMs() - 250)); PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source, 6, java.util.List.of(), (int) target, repeat)); awaitingSince = System.currentTimeMillis(); }
  static boolean themeable() { return source != null; }
  static int theme() { var level = Minecraft.m_91087_().f_91073_; if (level == null || source == null) return 0;
    if (RadioSource.phone(source)) return RadioTheme.of(RadioSource.phoneStack(Minecraft.m_91087_().f_91074_));
    if (RadioSource.portable(source)) { var wearer = RadioSource.carrier(level, source); return wearer == null ? 0 : RadioTheme.of(RadioInventory.get(wearer).getStackInSlot(0)); }
    return MaksPlayer.PlayerBlock.theme(level.m_8055_(source)); }
  /**
   * floorMod wraps negative indices, so -1 selects the last theme.
   */
  static void setTheme(int index) { if (!themeable() || Minecraft.m_91087_().m_91403_() == null) return; PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source, 7, java.util.List.of(), Math.floorMod(index, RadioTheme.COUNT), repeat)); }
  static int form() { var level = Minecraft.m_91087_().f_91073_; if (level == null || source == null || RadioSource.phone(source)) return 0;
    if (RadioSource.portable(source)) { var wearer = RadioSource.carrier(level, source); return wearer == null ? 0 : RadioRendering.formOf(RadioInventory.get(wearer).getStackInSlot(0)); }
    return RadioControls.form(level.m_8055_(source)); }
  /**
   * Negative indices wrap the same way, so -1 gives 3.
   */
  static void setForm(int index) { if (source == null || Minecraft.m_91087_().m_91403_() == null) return; PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.Control(source, 10, java.util.List.of(), Math.floorMod(index, 4), repeat)); }
  static void toggleRepeat() { repeat = !repeat; request(4); }

  private static ClientLevel lastLevel;
  private static void clear() { ClientTransfers.clear(); var manager = Minecraft.m_91087_().m_91106_(); active.values().forEach(v -> manager.m_120399_(v.sound())); fading.forEach(manager::m_120399_); fading.clear(); active.clear(); sound = null; current = null; source = null; }
  /**
   * A level change clears all playback, so sounds do not carry between worlds.
   */
  private static void alignLevel() { var level = Minecraft.m_91087_().f_91073_; if (level != lastLevel) { clear(); lastLevel = level; } }

  static void receive(PlayerNetwork.State state) {
    // alignLevel must run first so that a changed level wipes old playback before this state is
    // applied. States for another dimension are ignored.
    var minecraft = Minecraft.m_91087_(); alignLevel(); if (minecraft.f_91073_ == null || !minecraft.f_91073_.m_46472_().m_135782_().equals(state.dimension())) return;
    // Any reply for the open source ends the 8 s no-answer wait checked in tick.
    if (state.pos().equals(source)) awaitingSince = 0; var playback = active.get(state.pos());
    if (!state.playing()) {
      streamTitles.remove(state.pos()); ClientTransfers.forget(state.pos()); if (playback != null) fadeOut(playback.sound(), 800); active.remove(state.pos());
      if (state.pos().equals(source)) { sound = null; current = null; status = Component.m_237115_("status.maksplayer.stopped"); }
      refreshScreen(); return; }
    ClientTransfers.forget(state.pos()); if (state.pos().equals(source)) repeat = state.repeat();
    // An unchanged revision only re-syncs the screen fields and leaves the running sound alone.
    if (playback != null && playback.revision() == state.revision()) { if (state.pos().equals(source)) { current = playback.track(); sound = playback.sound(); status = Component.m_237110_(current.info().stream() ? "status.maksplayer.radio_playing" : "status.maksplayer.playing", current.title()); } refreshScreen(); return; }
    // A different track id crossfades the old sound out while the new one fades in. The same track
    // under a new revision, such as after a seek, is stopped at once.
    boolean fadeIn = false; if (playback != null) { if (state.track() != null && !playback.track().info().id().equals(state.track().id())) { fadeOut(playback.sound(), CROSSFADE_MS); fadeIn = true; } else minecraft.m_91106_().m_120399_(playback.sound()); }
    active.remove(state.pos()); var metadata = state.track(); if (!metadata.valid()) return; streamTitles.remove(state.pos());
    Track track; if (metadata.stream()) { if (!RadioConfig.RADIO.get()) { if (state.pos().equals(source)) status = Component.m_237115_("status.maksplayer.radio_disabled"); refreshScreen(); return; } track = new Track(metadata.title(), metadata.url(), null, 0, metadata);
    } else { var file = tracks.stream().filter(existing -> existing.info().hash().equals(metadata.hash()) && existing.file() != null && java.nio.file.Files.isRegularFile(existing.file())).map(Track::file).findFirst().orElse(null); if (file == null && MusicFiles.cached(metadata)) file = MusicFiles.path(metadata.hash()); if (file == null) { ClientTransfers.waitFor(state); return; } track = new Track(metadata.title(), null, file, metadata.durationMs(), metadata); }
    var created = new MusicSound(track, state.pos(), state.elapsedMs()); created.fadeIn = fadeIn; active.put(state.pos(), new Playback(state.revision(), track, created));
    minecraft.m_91397_().m_120186_(); minecraft.m_91106_().m_120367_(created);
    if (state.pos().equals(source)) { current = track; sound = created; status = Component.m_237110_(metadata.stream() ? "status.maksplayer.radio_playing" : "status.maksplayer.playing", track.title()); }
    refreshScreen();
  }

  static void fadeOut(MusicSound sound, long fadeMs) {
    // A sound fades only once. A second call does not restart the fade, change its length, or add
    // the sound to fading twice.
    if (sound == null || sound.fadeStart != 0) return;
    sound.fadeStart = System.nanoTime();
    sound.fadeMs = fadeMs;
    fading.add(sound);
  }

  record Playback(long revision, Track track, MusicSound sound) {}
  private static void refreshScreen() {
    var screen = Minecraft.m_91087_().f_91080_;
    if (screen instanceof PlayerScreen player) player.refresh();
    if (screen instanceof RadioScreen radio) radio.refresh();
    if (screen instanceof PhoneScreen phone) phone.refresh();
  }

  public record Track(String title, String resource, java.nio.file.Path file, long durationMs, TrackInfo metadata) {
    java.io.InputStream open() throws java.io.IOException { return java.nio.file.Files.newInputStream(file); }
    TrackInfo info() { return metadata; }
  }

  static final KeyMapping OPEN_RADIO = new KeyMapping("key.maksplayer.open", 82, "key.categories.maksplayer");
  static float discAngle;
  static long awaitingSince;
  @SubscribeEvent public static void tick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
    if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
    alignLevel();
    var minecraft = Minecraft.m_91087_();
    if (minecraft.f_91074_ == null) return;
    ClientTransfers.tick();
    // Fading sounds are stopped and dropped once they finish or reach zero level.
    fading.removeIf(faded -> { if (!faded.m_7801_() && !(faded.fadeLevel() <= 0)) return false; minecraft.m_91106_().m_120399_(faded); return true; });
    while (OPEN_RADIO.m_90859_()) {
      // The loop drains every queued key press, but a screen opens only when none is showing.
      if (minecraft.f_91080_ == null && RadioSource.wearing(minecraft.f_91074_)) open(RadioSource.key(minecraft.f_91074_));
      else if (minecraft.f_91080_ == null && RadioSource.hasPhone(minecraft.f_91074_)) PhoneScreen.open();
    }
    if (awaitingSince != 0 && System.currentTimeMillis() - awaitingSince > 8000) { awaitingSince = 0; status = Component.m_237115_("status.maksplayer.no_answer"); refreshScreen(); }
    // Each failure is reported to chat only once per sound.
    for (var playback : active.values()) if (playback.sound().failed && !playback.sound().reported) { playback.sound().reported = true;
      minecraft.f_91065_.m_93076_().m_93785_(playback.track().info().stream() ? Component.m_237110_("error.maksplayer.radio", playback.track().title(), String.valueOf(playback.sound().error)) : Component.m_237110_("error.maksplayer.decode", playback.track().title())); }
  }

  static class MusicSound extends AbstractTickableSoundInstance {
    final Track track;
    /**
     * failed and error are volatile because the async stream task writes them and the client tick
     * reads them. fadeMs starts at 1 so the fade-out divisor is never zero.
     */
    final BlockPos sourceKey; final long offset; final long received = System.nanoTime(); volatile boolean failed; boolean fadeIn; long fadeStart; long fadeMs = 1; java.util.List<BlockPos> amps = java.util.List.of(); int ampTick;
    volatile String error; boolean reported; boolean vintage;
    MusicSound(Track track, BlockPos source) { this(track, source, 0); }
    /**
     * Attenuation is NONE because distance falloff is applied by hand in m_7788_. It runs once
     * here so position and volume are set before the first tick. The offset is clamped to the
     * track duration, and a stream's duration is 0, so a stream always starts at offset 0.
     */
    MusicSound(Track track, BlockPos source, long startMs) { super(SoundEvent.m_262824_(new ResourceLocation("maksplayer", "music")), SoundSource.RECORDS, RandomSource.m_216327_()); this.track = track; this.sourceKey = source.m_7949_(); this.offset = Math.max(0, Math.min(startMs, track.durationMs())); f_119575_ = source.m_123341_() + .5; f_119576_ = source.m_123342_() + .5; f_119577_ = source.m_123343_() + .5; f_119580_ = SoundInstance.Attenuation.NONE; f_119578_ = false; f_119573_ = PlayerClient.volume;
      vintage = RadioSource.gramophone(Minecraft.m_91087_().f_91073_, sourceKey); m_7788_(); }
    AudioStream out(AudioStream stream) { return AudioSpectrum.wrap(vintage ? VintageSound.wrap(stream) : stream, sourceKey); }
    /**
     * Fade-in lasts 1.5 s on a smoothstep curve, and fade-out is linear over fadeMs. For example,
     * 750 ms after creation, in is 0.5, which gives 0.5 × 0.5 × 2 = 0.5.
     */
    float fadeLevel() { long now = System.nanoTime(); float in = fadeIn ? Math.min(1, (now - received) / 1_500_000_000f) : 1; float fadeInCurve = in * in * (3 - 2 * in); return fadeInCurve * (fadeStart == 0 ? 1 : Math.max(0, 1 - (now - fadeStart) / (fadeMs * 1_000_000f))); }
    @Override public boolean m_7784_() { return true; }
    @Override public void m_7788_() {
      var level = Minecraft.m_91087_().f_91073_;
      // A portable source with no carrier in the level is silenced and not moved.
      if (RadioSource.portable(sourceKey)) { var owner = level == null ? null : RadioSource.carrier(level, sourceKey); if (owner == null) { f_119573_ = 0; return; } f_119575_ = owner.m_20185_(); f_119576_ = owner.m_20186_() + 1; f_119577_ = owner.m_20189_(); }
      // Volume falls linearly to zero at 100 blocks, or 24 for a phone. At 50 blocks from a radio
      // the factor is 0.5.
      var player = Minecraft.m_91087_().f_91074_; double distance = Math.max(0, 1 - (player == null ? 0 : Math.sqrt(player.m_20275_(f_119575_, f_119576_, f_119577_))) / (RadioSource.phone(sourceKey) ? 24.0 : 100.0));
      // Amplifiers are searched again only every 40 ticks. The loudest of the source and any
      // amplifier wins.
      if (!RadioSource.portable(sourceKey)) { if (ampTick++ % 40 == 0) amps = Extras.findAmps(level, sourceKey);
        for (var amp : amps) if (player != null) distance = Math.max(distance, 1 - Math.sqrt(player.m_20275_(amp.m_123341_() + .5, amp.m_123342_() + .5, amp.m_123343_() + .5)) / 100.0); }
      float boost = 1; if (!RadioSource.portable(sourceKey) && level != null && level.m_7702_(sourceKey) instanceof MaksPlayer.RadioEntity radio) boost = radio.volume / 100f;
      f_119573_ = PlayerClient.volume * boost * (float) distance * fadeLevel(); }
    @Override public WeighedSoundEvents m_6775_(net.minecraft.client.sounds.SoundManager manager) {
      var events = super.m_6775_(manager);
      f_119570_ = new net.minecraft.client.resources.sounds.Sound("maksplayer:custom_stream", net.minecraft.util.valueproviders.ConstantFloat.m_146458_(1), net.minecraft.util.valueproviders.ConstantFloat.m_146458_(1), 1, net.minecraft.client.resources.sounds.Sound.Type.FILE, true, false, 100);
      return events;
    }
    @Override public CompletableFuture<AudioStream> getStream(net.minecraft.client.sounds.SoundBufferLibrary loader, net.minecraft.client.resources.sounds.Sound configuredSound, boolean looping) {
      return CompletableFuture.supplyAsync(() -> {
        // This runs on a pool thread, so its context class loader is pointed at the mod's loader
        // before any stream code runs.
        Thread.currentThread().setContextClassLoader(PlayerClient.class.getClassLoader());
        // The title callback runs while the stream is open on this worker thread, which is why
        // streamTitles is a ConcurrentHashMap.
        if (track.file() == null && track.resource() != null) { var key = sourceKey; try { return out(AudioStreams.openRadioStream(track.resource(), title -> streamTitles.put(key, title))); } catch (RuntimeException | java.io.IOException e) { error = e.getMessage(); failed = true; throw new java.util.concurrent.CompletionException(e); } }
        java.io.InputStream source = null; AudioStream stream = null;
        // MP3 streams skip by time themselves, so the byte-counting loop below only runs for the
        // other decoder.
        try { source = track.open(); stream = AudioStreams.open(source, false); var format = stream.m_6206_(); if (stream instanceof AudioStreams.Mp3Stream mp3) { mp3.skipMs(Math.min(track.durationMs(), offset + (System.nanoTime() - received) / 1_000_000)); return out(stream); }
          // Skip the audio that has already played since the start offset, re-measuring elapsed time a few times
          long have = 0; java.nio.ByteBuffer carry = null; for (int i = 0; i < 4; i++) { long needMs = Math.min(track.durationMs(), offset + (System.nanoTime() - received) / 1_000_000); long want = (long) (needMs * format.getSampleRate() / 1000f) * format.getFrameSize();
            // A buffer that is only partly skipped is kept in carry so its remainder is not lost.
            // An empty buffer ends the skip early at the end of the stream.
            while (have < want) { var buffer = carry != null ? carry : stream.m_7118_((int) Math.min(1 << 16, want - have)); carry = null; if (!buffer.hasRemaining()) break; int take = (int) Math.min(buffer.remaining(), want - have); buffer.position(buffer.position() + take); have += take; if (buffer.hasRemaining()) carry = buffer; } }
          // The partly consumed buffer is handed out first, then reading continues from the decoder
          var pending = carry; var delegate = stream; return out(new AudioStream() { java.nio.ByteBuffer head = pending; public AudioFormat m_6206_() { return delegate.m_6206_(); } public java.nio.ByteBuffer m_7118_(int frames) throws java.io.IOException { if (head != null) { var payload = head; head = null; return payload; } return delegate.m_7118_(frames); } public void close() throws java.io.IOException { delegate.close(); } }); }
        catch (RuntimeException | java.io.IOException e) { failed = true; error = e.getMessage(); try { if (stream != null) stream.close(); else if (source != null) source.close(); } catch (java.io.IOException ignored) {} throw new java.util.concurrent.CompletionException(e); }
      });
    }
  }
}
