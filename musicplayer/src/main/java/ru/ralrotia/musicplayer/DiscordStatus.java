/*
 * Publishes the loudest current playback as a rich-presence activity over the local Discord IPC
 * pipe. Every 20 client ticks, tick builds a Want snapshot and stores it in a volatile field; it
 * also starts one daemon thread when the feature is enabled. Every 1.5 s that thread connects,
 * handshakes, sends the activity only when it has changed, and records the connection state in
 * status. Once started, the thread keeps running and only reports OFF while disabled. Pipe handles
 * the framing, and WinPipe and UnixPipe supply the transports.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public final class DiscordStatus {

    static final String BUILTIN_APP_ID = "";

    /**
     * A blank configured id, or a config read that throws, falls back to BUILTIN_APP_ID.
     */
    static String appId() {
        try {
            String id = RadioConfig.DISCORD_APP.get().trim();
            return id.isEmpty() ? BUILTIN_APP_ID : id;
        } catch (RuntimeException e) {
            return BUILTIN_APP_ID;
        }
    }

    static boolean enabled() {
        try {
            return RadioConfig.DISCORD.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Flips the current setting and saves it. The running loop picks up the change on its next
     * pass.
     */
    static void toggle() {
        RadioConfig.DISCORD.set(!enabled());
        RadioConfig.DISCORD.save();
    }

    /**
     * Written by the loop thread and read from other threads, hence volatile; holds one of the
     * constants below.
     */
    static volatile int status;
    static final int OFF = 0;
    static final int NO_APP = 1;
    static final int NOT_FOUND = 2;
    static final int CONNECTED = 3;
    static final int BAD_APP = 4;

    /**
     * A snapshot of what to show. start and end are epoch milliseconds, and an end of 0 means no
     * end time.
     */
    record Want(String details, String state, String kind, long start, long end) {
    }

    private static volatile Want want;
    private static Thread thread;
    private static int ticks;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase of every 20th tick does any work. Any failure in compute clears the
        // activity instead of keeping a stale one.
        if (event.phase != TickEvent.Phase.END || ++ticks % 20 != 0) return;
        try {
            want = compute();
        } catch (RuntimeException e) {
            want = null;
        }
        // thread is never reset, so at most one loop thread is ever started.
        if (thread == null && enabled()) {
            thread = new Thread(DiscordStatus::loop, "Music Player Discord");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static Want compute() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;

        BlockPos phone = RadioSource.phoneKey(mc.f_91074_);
        BlockPos bag = RadioSource.key(mc.f_91074_);
        BlockPos best = null;
        // The bar starts at 0.01, so quieter sounds never win. The player's own phone or backpack
        // gets +10, so at 0.2 it scores 10.2 and beats a radio at 1.0.
        float v = 0.01f;
        for (Map.Entry<BlockPos, PlayerClient.Playback> e : PlayerClient.active.entrySet()) {
            PlayerClient.Playback p = e.getValue();
            if (p.sound().failed) continue;
            float g = p.sound().m_7769_();
            if (e.getKey().equals(phone) || e.getKey().equals(bag)) g += 10;
            if (g > v) {
                v = g;
                best = e.getKey();
            }
        }
        if (best == null) return null;
        PlayerClient.Playback p = PlayerClient.active.get(best);

        String by;
        String kind;
        if (best.equals(phone)) {
            by = "discord.maksplayer.phone";
            kind = "phone";
        } else if (best.equals(bag)) {
            by = "discord.maksplayer.backpack";
            kind = "radio";
        } else if (RadioSource.portable(best)) {
            by = "discord.maksplayer.friend";
            kind = "radio";
        } else if (RadioSource.gramophone(mc.f_91073_, best)) {
            by = "discord.maksplayer.gramophone";
            kind = "gramophone";
        } else {
            by = "discord.maksplayer.radio";
            kind = "radio";
        }

        TrackInfo meta = p.track().info();
        String track = p.track().title();
        String who = I18n.m_118938_(by);
        long now = System.currentTimeMillis();
        // Playback position in milliseconds: the offset known when the sound was received plus the
        // time elapsed since then.
        long played = p.sound().offset + (System.nanoTime() - p.sound().received) / 1_000_000L;

        if (meta.stream()) {
            String station = PlayerClient.streamTitles.get(best);
            String state;
            // With a station title, the station becomes the top line and the track moves into the
            // state line.
            if (station != null && !station.isBlank()) {
                state = track + " · " + who;
                track = station;
            } else {
                state = I18n.m_118938_("discord.maksplayer.live") + " · " + who;
            }
            // Streams report only a start time, so the time shown counts up.
            return new Want(track, state, kind, now - played, 0);
        }

        long total = p.track().durationMs();
        // The position is clamped to the track length. For example, with total 180000 and played
        // 200000, the start is now - 180000 and the end is now.
        played = Math.max(0, Math.min(played, total));
        return new Want(track, who, kind, now - played, now - played + total);
    }

    private static void loop() {
        Pipe pipe = null;
        String last = null;
        long lastStart = 0;
        long retry = 0;
        String live = null;

        while (true) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                return;
            }

            String id = appId();
            // Tears down the connection when disabled, when the id is blank, or when the id
            // differs from the one used in the handshake. The activity is cleared first, so
            // nothing stale stays on the profile.
            if ((!enabled() || id.isEmpty() || pipe != null && !id.equals(live))) {
                if (pipe != null) {
                    try {
                        pipe.send(1, activity(null));
                    } catch (IOException ignored) {
                    }
                    pipe.close();
                    pipe = null;
                    last = null;
                }
                status = !enabled() ? OFF : id.isEmpty() ? NO_APP : NOT_FOUND;
                // After an id change, the loop falls through and reconnects at once with the new
                // id.
                if (!enabled() || id.isEmpty()) continue;
            }

            try {
                if (pipe == null) {
                    // After a failed connect or an error, new attempts wait 15 s.
                    if (System.currentTimeMillis() < retry) continue;
                    pipe = Pipe.open();
                    if (pipe == null) {
                        status = NOT_FOUND;
                        retry = System.currentTimeMillis() + 15_000;
                        continue;
                    }
                    JsonObject handshake = new JsonObject();
                    handshake.addProperty("v", 1);
                    handshake.addProperty("client_id", id);
                    // The handshake is sent as op 0, and its reply must be read before any
                    // activity is sent.
                    pipe.send(0, handshake.toString());
                    pipe.receive();
                    live = id;
                    status = CONNECTED;
                    // Resetting last forces the current activity to be sent on the new connection.
                    last = null;
                }

                Want w = want;
                String key = w == null ? "" : w.details() + "|" + w.state() + "|" + w.end();
                long start = w == null ? 0 : w.start();
                // The activity is resent only when the text or end time changed, or when start
                // drifted by more than 4 s. A null Want yields the key "", so the clear is sent
                // once.
                if (key.equals(last) && Math.abs(start - lastStart) <= 4_000) continue;

                pipe.send(1, activity(w));
                pipe.receive();
                last = key;
                lastStart = start;
            } catch (IOException e) {
                if (pipe != null) pipe.close();
                pipe = null;
                // An error whose message contains 4000 is reported as BAD_APP; any other error is
                // reported as NOT_FOUND.
                status = e.getMessage() != null && e.getMessage().contains("4000") ? BAD_APP : NOT_FOUND;
                retry = System.currentTimeMillis() + 15_000;
            }
        }
    }

    /**
     * Null becomes empty, and text under 2 characters is padded with two spaces, so "A" becomes "A
     * ". Text over 120 characters is cut to 119 plus an ellipsis, which makes 120.
     */
    private static String clip(String s) {
        String t = s == null ? "" : s.strip();
        if (t.length() < 2) t = t + "  ";
        return t.length() > 120 ? t.substring(0, 119) + "…" : t;
    }

    private static String activity(Want w) {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        // Without a Want, args carries only the pid, and the request clears the activity.
        if (w != null) {
            JsonObject act = new JsonObject();
            act.addProperty("type", 2);
            act.addProperty("details", clip(w.details()));
            act.addProperty("state", clip(w.state()));

            JsonObject times = new JsonObject();
            times.addProperty("start", w.start());
            // Streams have end 0, so they get no end timestamp.
            if (w.end() > w.start()) times.addProperty("end", w.end());
            act.add("timestamps", times);

            JsonObject assets = new JsonObject();
            assets.addProperty("large_image", "logo");
            assets.addProperty("large_text", "Music Player · Minecraft");
            assets.addProperty("small_image", w.kind());
            assets.addProperty("small_text", clip(w.state()));
            act.add("assets", assets);

            act.addProperty("instance", false);
            args.add("activity", act);
        }
        JsonObject req = new JsonObject();
        req.addProperty("cmd", "SET_ACTIVITY");
        req.add("args", args);
        req.addProperty("nonce", UUID.randomUUID().toString());
        return req.toString();
    }

    abstract static class Pipe {

        abstract void write(ByteBuffer b) throws IOException;

        abstract void readFully(ByteBuffer b) throws IOException;

        abstract void close();

        /**
         * A frame is a little-endian int opcode, then a little-endian int body length, then the
         * UTF-8 JSON body.
         */
        void send(int op, String json) throws IOException {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ByteBuffer b = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(op).putInt(body.length).put(body).flip();
            write(b);
        }

        String receive() throws IOException {
            ByteBuffer h = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            // Implementations must leave the position at the limit after reading, so flip exposes
            // the 8 header bytes.
            readFully(h);
            h.flip();
            int op = h.getInt();
            int len = h.getInt();
            // Bodies over 1 MiB or with a negative length are rejected before allocating.
            if (len < 0 || len > 1 << 20) throw new IOException("bad frame");
            ByteBuffer body = ByteBuffer.allocate(len);
            readFully(body);
            String json = new String(body.array(), StandardCharsets.UTF_8);
            // Opcode 2 closes the connection. An "evt":"ERROR" reply also becomes an IOException,
            // which passes through the RuntimeException catch; a body that does not parse is
            // returned as is.
            if (op == 2) throw new IOException("closed: " + json);
            try {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                if (o.has("evt") && "ERROR".equals(o.get("evt").getAsString()))
                    throw new IOException("error: " + json);
            } catch (RuntimeException ignored) {
            }
            return json;
        }

        /**
         * Tries pipe indices 0 to 9 and returns the first connection that opens, or null. Off
         * Windows, every candidate directory is tried for each index, and only socket files that
         * exist are used.
         */
        static Pipe open() {
            boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
            for (int i = 0; i < 10; i++) {
                if (windows) {
                    try {
                        return new WinPipe(new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw"));
                    } catch (IOException ignored) {
                    }
                } else {
                    for (String dir : unixDirs()) {
                        File s = new File(dir, "discord-ipc-" + i);
                        if (!s.exists()) continue;
                        try {
                            SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
                            ch.connect(UnixDomainSocketAddress.of(s.toPath()));
                            return new UnixPipe(ch);
                        } catch (IOException | RuntimeException ignored) {
                        }
                    }
                }
            }
            return null;
        }

        /**
         * The base directories are the set environment variables in the order listed, then /tmp.
         * Each base is used as is and with three fixed subdirectories.
         */
        private static List<String> unixDirs() {
            List<String> base = new ArrayList<>();
            for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
                String v = System.getenv(env);
                if (v != null && !v.isBlank()) base.add(v);
            }
            base.add("/tmp");
            List<String> dirs = new ArrayList<>();
            for (String b : base) {
                dirs.add(b);
                dirs.add(b + "/app/com.discordapp.Discord");
                dirs.add(b + "/snap.discord");
                dirs.add(b + "/.flatpak/dev.vencord.Vesktop/xdg-run");
            }
            return dirs;
        }
    }

    static final class WinPipe extends Pipe {
        final RandomAccessFile file;

        WinPipe(RandomAccessFile file) {
            this.file = file;
        }

        @Override
        void write(ByteBuffer b) throws IOException {
            // Writes from the backing array without moving the buffer position.
            file.write(b.array(), b.position(), b.remaining());
        }

        @Override
        void readFully(ByteBuffer b) throws IOException {
            file.readFully(b.array(), b.position(), b.remaining());
            // Moves the position to the limit, as a channel read would, so receive's flip works.
            b.position(b.limit());
        }

        @Override
        void close() {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    static final class UnixPipe extends Pipe {
        final SocketChannel ch;

        UnixPipe(SocketChannel ch) {
            this.ch = ch;
        }

        @Override
        void write(ByteBuffer b) throws IOException {
            while (b.hasRemaining()) ch.write(b);
        }

        @Override
        void readFully(ByteBuffer b) throws IOException {
            while (b.hasRemaining()) if (ch.read(b) < 0) throw new IOException("eof");
        }

        @Override
        void close() {
            try {
                ch.close();
            } catch (IOException ignored) {
            }
        }
    }
}
