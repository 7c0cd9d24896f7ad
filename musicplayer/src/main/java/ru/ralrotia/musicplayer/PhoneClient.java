/*
 * Keeps all client-side phone state in static fields and turns network messages, timers and render
 * events into chats, media files, banners and sounds. Persisted settings live in one lazily loaded
 * Data object: data() reads it from phone.json, and save() writes it back after most changes;
 * everything else lasts only for the session. Outgoing photos, voice clips and feed posts are
 * split into 24000-byte chunks. Incoming chunks are reassembled in maps keyed by sender or post
 * id, then written to the gallery, voice or feed cache folders. Image decoding and encoding run on
 * background futures, while texture uploads, screen changes and chat updates are posted back to
 * the client thread with execute. Three event handlers drive the rest: renderTick runs the
 * metronome and camera captures each frame, tick plays tones and checks the alarm, timer, GPS
 * arrival and flashlight, and hud draws the flash, banners, floating phone and toasts.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side state backing the in-game phone: persisted data, ringtones, banners, friends. */
@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public final class PhoneClient {

    /**
     * Pretty printing keeps phone.json readable; the same instance both reads and writes it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Persisted phone state (phone.json in the player folder). */
    static final class Data {
        /**
         * Keyed by chat key; iteration order is the conversation list order, and addMsg moves the
         * most recently active chat to the front.
         */
        Map<String, List<Msg>> chats = new LinkedHashMap<>();
        /**
         * Unread counts per chat key, incremented by notifyChat and summed by unreadTotal.
         */
        Map<String, Integer> unread = new HashMap<>();
        /**
         * Group details keyed by the same "g:" chat key used in chats.
         */
        Map<String, Group> groups = new HashMap<>();
        boolean alarmOn;
        /**
         * Alarm time on a 24-hour clock; tick converts it to world time with the same formula as
         * alarmTicks.
         */
        int alarmHour = 7;
        int alarmMinute;
        /**
         * Id of the player track to ring with; an id that matches no track makes ring() fall back
         * to the first track.
         */
        String alarmTrack = "";
        String wallpaper = "";
        boolean dnd;
        /**
         * ringtone and msgTone are song indexes passed to tone(); buzz uses msgTone, while calls,
         * the timer and the track-less alarm use ringtone.
         */
        int ringtone;
        int msgTone = 2;
        List<Note> notes = new ArrayList<>();
        // GPS waypoints keyed by server; one active route per phone (server key + '|' + name)
        Map<String, List<Waypoint>> waypoints = new HashMap<>();
        String activeWaypoint = "";
        List<String> favorites = new ArrayList<>();
        /**
         * Size and side of the floating phone; data() resets a loaded scale outside 0.3 to 2.0
         * back to 0.8.
         */
        float dockScale = 0.8F;
        boolean dockRight;
    }

    static List<String> villages;

    /**
     * dim is a namespaced id string (dimName splits it at ':') compared with the current level's
     * id in tick and hud; x, y and z are block coordinates, and distances are measured to x + 0.5,
     * z + 0.5.
     */
    static final class Waypoint {
        String name;
        String dim;
        int x, y, z;
    }

    /**
     * members holds player names and includes the local player when createGroup made the group;
     * recipients filters that name out again before sending.
     */
    static final class Group {
        String name;
        List<String> members = new ArrayList<>();
    }

    /**
     * time defaults to the creation moment in epoch milliseconds.
     */
    static final class Note {
        String text = "";
        long time = System.currentTimeMillis();
    }

    /**
     * mine marks messages sent from this client, and from is filled only on received ones; photo
     * and voice are file names relative to the gallery and voice folders, and preview checks them
     * before text.
     */
    static final class Msg {
        boolean mine;
        String from;
        String text;
        String photo;   // photo file name in the gallery folder
        String voice;   // saved raw audio file name in the voice folder
        long time;

        /**
         * Stamps the current time; callers set voice and from after construction.
         */
        Msg(boolean mine, String text, String photo) {
            this.mine = mine;
            this.text = text;
            this.photo = photo;
            this.time = System.currentTimeMillis();
        }
    }

    /**
     * Loaded lazily by data(); reading through data() rather than this field guarantees a non-null
     * value.
     */
    static Data data;
    static PhoneScreen dock;                  // null = closed, otherwise the floating phone
    static int callState;          // 0 none, 1 outgoing, 2 incoming, 3 active
    static String callName = "";
    /**
     * Id received with the last call state, handed to the voice integration when a call becomes
     * active.
     */
    static java.util.UUID callId;
    /**
     * Epoch ms when the call entered state 3; duration() counts from it.
     */
    static long callSince;
    static List<PlayerNetwork.Friend> friendList = List.of();
    /**
     * Wall-clock ms when the last friends list arrived.
     */
    static long friendsAt;
    static PlayerNetwork.Weather weather;
    static final Map<String, List<String>> scores = new HashMap<>();
    static List<String> feed = List.of();
    /**
     * feedTotal and feedOffset are paging values copied from the last FeedList.
     */
    static int feedTotal;
    static int feedOffset;
    /**
     * Partial feed photo chunks keyed by post id, at most 12 slots per post.
     */
    private static final Map<Integer, byte[][]> feedParts = new HashMap<>();
    /**
     * Holds at most three entries, oldest first; toast() drops the oldest and hud removes expired
     * ones.
     */
    static final List<Toast> toasts = new ArrayList<>();
    /**
     * Epoch ms of the last shutter; hud fades a white overlay for 400 ms after it, so 0 means no
     * flash.
     */
    static long flashAt;
    /**
     * Render frames left before a pending photo is grabbed; -1 means no capture is pending.
     */
    private static int captureIn = -1;
    private static int captureMode;           // 0 photo, 1 selfie, 2 gif
    /**
     * Value of the f_92062_ option before a capture, which restoreView puts back.
     */
    private static boolean hidGui;
    /**
     * Camera type to restore after a selfie; null when there is nothing to restore.
     */
    private static CameraType oldCamera;
    /**
     * Frames collected at 8 fps while a GIF records; 24 frames finish a clip.
     */
    private static final List<BufferedImage> gifFrames = new ArrayList<>();
    /**
     * Epoch ms when the next GIF frame is due; 0 grabs on the next render tick.
     */
    private static long nextGifFrame;
    static boolean gifRecording;
    /**
     * Partial incoming media keyed by sender name plus "#" plus the transfer id, at most 20 slots
     * each.
     */
    private static final Map<String, byte[][]> incoming = new HashMap<>();
    /**
     * World time seen on the previous tick; -1 means no baseline yet, so the first tick after
     * joining never rings the alarm.
     */
    private static long lastDayTime = -1;
    /**
     * Count of client ticks with a world loaded, used to space the periodic checks.
     */
    private static int ticks;
    // timer / stopwatch
    static long timerEnd;
    static long timerTotal;
    /**
     * stopwatchStart is the epoch ms when the current run began, or 0 while paused; stopwatchAcc
     * holds the time of earlier runs, and stopwatch() adds the two.
     */
    static long stopwatchStart, stopwatchAcc;
    static final List<Long> laps = new ArrayList<>();
    // metronome: BPM with a sub-tick accumulator (no quantisation to whole game ticks)
    static boolean metronome;
    /**
     * Beats per minute; renderTick clamps it to 30..240 when scheduling.
     */
    static int bpm = 100;
    /**
     * System.nanoTime() deadline of the next click; 0 forces a fresh anchor.
     */
    private static long nextBeat;
    /**
     * Beat counter; every fourth beat, starting with beat 0, is accented.
     */
    static int beat;
    /**
     * Local flag mirrored to the server by setFlashlight; tick clears it when the phone is not
     * held or the world is gone.
     */
    static boolean flashlight;

    /**
     * at is the epoch ms the toast was added. call marks an incoming-call toast, which hud keeps
     * past five seconds while a call is still incoming and draws with the calls icon.
     */
    record Toast(String title, String text, long at, boolean call) {}

    private PhoneClient() {}

    /**
     * All phone files sit under PlayerClient.folder(); the gallery, voice and feed cache folders
     * below are subfolders of it.
     */
    static java.nio.file.Path dir() {
        return PlayerClient.folder();
    }

    static java.nio.file.Path gallery() {
        return dir().resolve("gallery");
    }

    static java.nio.file.Path voiceDir() {
        return dir().resolve("voice");
    }

    static java.nio.file.Path feedDir() {
        return dir().resolve("feed_cache");
    }

    /**
     * Loads phone.json on first use and keeps the result. Any read or parse failure falls back to
     * a fresh Data, so a broken file is overwritten on the next save.
     */
    static Data data() {
        if (data == null) {
            try {
                java.nio.file.Path file = dir().resolve("phone.json");
                if (java.nio.file.Files.isRegularFile(file)) {
                    data = GSON.fromJson(java.nio.file.Files.readString(file, java.nio.charset.StandardCharsets.UTF_8), Data.class);
                }
            } catch (java.io.IOException | RuntimeException ignored) {
                data = null;
            }
            if (data == null) {
                data = new Data();
            }
            // A field written as null in the JSON overrides the initializer in Data, so each
            // collection and string is refilled here and callers need no null checks.
            if (data.chats == null) {
                data.chats = new LinkedHashMap<>();
            }
            if (data.unread == null) {
                data.unread = new HashMap<>();
            }
            if (data.groups == null) {
                data.groups = new HashMap<>();
            }
            if (data.notes == null) {
                data.notes = new ArrayList<>();
            }
            if (data.waypoints == null) {
                data.waypoints = new HashMap<>();
            }
            if (data.favorites == null) {
                data.favorites = new ArrayList<>();
            }
            // A stored scale outside 0.3..2.0, such as 5.0, is replaced by the default 0.8.
            if (data.dockScale < 0.3F || data.dockScale > 2.0F) {
                data.dockScale = 0.8F;
            }
            if (data.activeWaypoint == null) {
                data.activeWaypoint = "";
            }
        }
        return data;
    }

    /**
     * Writes the whole Data, creating the folder first; I/O and runtime errors are swallowed and
     * the in-memory state stays as it is.
     */
    static void save() {
        try {
            java.nio.file.Files.createDirectories(dir());
            java.nio.file.Files.writeString(dir().resolve("phone.json"), GSON.toJson(data()),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException | RuntimeException ignored) {
        }
    }

    /**
     * True only when f_91074_ is set and RadioSource.hasPhone accepts it; the alarm and the
     * floating phone in hud depend on this.
     */
    static boolean hasPhone() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && RadioSource.hasPhone(mc.f_91074_);
    }

    /**
     * Sums the unread counts of all chats; 0 when there are none.
     */
    static int unreadTotal() {
        return data().unread.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * A fourth toast removes the first element, which is the oldest, so at most three remain.
     */
    static void toast(String title, String text, boolean call) {
        toasts.add(new Toast(title, text, System.currentTimeMillis(), call));
        if (toasts.size() > 3) {
            toasts.remove(0);
        }
    }

    static void play(SoundEvent sound, float volume, float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /**
     * toneId is the song now played by tick, or -1 for none; toneTick is the position in client
     * ticks, and toneRepeat counts the passes left.
     */
    private static int toneId = -1;
    private static int toneTick;
    private static int toneRepeat;

    /**
     * Restarts the song from tick 0; repeats counts whole passes, so tone(x, 1) plays once and
     * tone(x, 20) twenty times unless cut off.
     */
    static void tone(int song, int repeats) {
        toneId = song;
        toneTick = 0;
        toneRepeat = repeats;
    }

    static void stopTone() {
        // Only clears the song id; tick stops calling PhoneMedia.tick from the next tick on.
        toneId = -1;
    }

    static void buzz() {
        // Plays the chosen message tone once unless do-not-disturb is on.
        if (!data().dnd) {
            tone(data().msgTone, 1);
        }
    }

    static String tr(String key, Object... args) {
        return I18n.m_118938_(key, args);
    }

    // ---- chats: a chat key is a player name (1:1) or "g:<id>" (group) ----

    static boolean isGroup(String chat) {
        // Group chats are keyed "g:" plus a hex id; any other key is taken as the peer's player
        // name.
        return chat.startsWith("g:");
    }

    static String title(String chat) {
        // A group shows its stored name, or the generic group label if the group is unknown; a 1:1
        // chat shows its key.
        if (isGroup(chat)) {
            Group group = data().groups.get(chat);
            return group == null ? tr("phone.maksplayer.group") : group.name;
        }
        return chat;
    }

    /** Comma-separated recipients for sending: the group members or the single 1:1 peer. */
    static String recipients(String chat) {
        if (!isGroup(chat)) {
            return chat;
        }
        Group group = data().groups.get(chat);
        // self is empty when f_91074_ is null, so no member is filtered out in that case.
        String self = Minecraft.m_91087_().f_91074_ == null ? "" : Minecraft.m_91087_().f_91074_.m_36316_().getName();
        java.util.List<String> list = new ArrayList<>();
        if (group != null) {
            // Example: members p1, p2 and the local name give "p1,p2"; the comparison ignores
            // case. An unknown group yields "".
            for (String member : group.members) {
                if (!member.equalsIgnoreCase(self)) {
                    list.add(member);
                }
            }
        }
        return String.join(",", list);
    }

    static String createGroup(String name, java.util.List<String> members) {
        // Mixes nanoTime with the name's hash shifted left 20 bits; Long.toHexString gives
        // lowercase hex, e.g. "g:1a2b3c".
        String chat = "g:" + Long.toHexString(System.nanoTime() ^ ((long) name.hashCode() << 20));
        Group group = new Group();
        // A blank name falls back to the translated group label; otherwise surrounding whitespace
        // is stripped.
        group.name = name.isBlank() ? tr("phone.maksplayer.group") : name.strip();
        // Needs f_91074_ to be set; the local player becomes the first member, followed by the
        // chosen ones.
        String self = Minecraft.m_91087_().f_91074_.m_36316_().getName();
        group.members.add(self);
        group.members.addAll(members);
        data().groups.put(chat, group);
        // Creates the empty conversation before the announcement, which sendText then moves to the
        // front of the list.
        chat(chat);
        save();
        // The announcement goes out as a normal group message carrying the chat key, title and
        // recipients, so members learn the group from it.
        sendText(chat, tr("phone.maksplayer.group_created", group.name));
        return chat;
    }

    /**
     * Records or updates a group from the fields of an incoming message; 1:1 chats are ignored.
     */
    private static void learnGroup(String chat, String title, String members) {
        if (!isGroup(chat)) {
            return;
        }
        Group group = data().groups.computeIfAbsent(chat, key -> new Group());
        // A blank or missing title keeps the known name; a new group without one gets the generic
        // label below.
        if (title != null && !title.isBlank()) {
            group.name = title;
        }
        if (group.name == null) {
            group.name = tr("phone.maksplayer.group");
        }
        if (members != null && !members.isBlank()) {
            // A non-blank member list replaces the stored one wholesale, split at commas: "p1,p2"
            // becomes [p1, p2].
            group.members = new ArrayList<>(java.util.List.of(members.split(",")));
        }
    }

    static List<Msg> chat(String key) {
        // Returns the live list and stores an empty one on first access, so just looking up a chat
        // adds it to the conversation map.
        return data().chats.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static void addMsg(String key, Msg msg) {
        List<Msg> list = chat(key);
        list.add(msg);
        // Keeps only the newest 200 messages; with 200 stored, adding one removes index 0.
        while (list.size() > 200) {
            list.remove(0);
        }
        // keep the conversation list ordered by most-recent activity
        Map<String, List<Msg>> ordered = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so a new map is built with this chat first and
        // then swapped in for the old one.
        ordered.put(key, list);
        data().chats.forEach((k, v) -> {
            if (!k.equals(key)) {
                ordered.put(k, v);
            }
        });
        data().chats = ordered;
        // Saves on every message, so phone.json follows each chat change.
        save();
    }

    static void sendText(String key, String text) {
        String clean = text.strip();
        // Whitespace is stripped first; empty text, or no connection (m_91403_ null), sends and
        // records nothing.
        if (clean.isEmpty() || Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        // Text over 200 characters is cut to the first 200 before it is sent and stored.
        if (clean.length() > 200) {
            clean = clean.substring(0, 200);
        }
        // Group chats send their key and title; 1:1 chats send empty strings for both, with the
        // peer name as the recipient.
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.MsgSend(isGroup(key) ? key : "",
                recipients(key), isGroup(key) ? title(key) : "", clean));
        // The local copy is stored only after the send was issued.
        addMsg(key, new Msg(true, clean, null));
    }

    private static void notifyChat(String key, String from, String body) {
        // Unread counting and the toast are skipped only when the open screen is a PhoneScreen
        // showing this chat; the tone plays in every case, and buzz itself honours do-not-disturb.
        if (!(Minecraft.m_91087_().f_91080_ instanceof PhoneScreen screen) || !screen.showsChat(key)) {
            data().unread.merge(key, 1, Integer::sum);
            if (!data().dnd) {
                // Group toasts use the group title and "sender: text"; 1:1 toasts use the sender
                // as the title.
                toast(isGroup(key) ? title(key) : from, isGroup(key) ? from + ": " + body : body, false);
            }
            save();
        }
        buzz();
    }

    static void message(PlayerNetwork.MsgIn message) {
        // Incoming 1:1 messages are filed under the sender's name, group messages under the group
        // key.
        String key = isGroup(message.chat()) ? message.chat() : message.from();
        // Group data is learned before the message is stored, so the toast title uses the current
        // group name.
        learnGroup(message.chat(), message.title(), message.members());
        Msg msg = new Msg(false, message.text(), null);
        msg.from = message.from();
        addMsg(key, msg);
        notifyChat(key, message.from(), preview(msg));
    }

    static String preview(Msg msg) {
        // Photo wins over voice, then the "[loc:" and "[st:" text prefixes, then plain text; a
        // message with no content previews as "".
        if (msg.photo != null) {
            return "▣ " + tr("phone.maksplayer.photo");
        }
        if (msg.voice != null) {
            return "♪ " + tr("phone.maksplayer.voice");
        }
        if (msg.text != null && msg.text.startsWith("[loc:")) {
            return "⌖ " + tr("phone.maksplayer.location");
        }
        if (msg.text != null && msg.text.startsWith("[st:")) {
            return "☺ " + tr("phone.maksplayer.sticker");
        }
        return msg.text == null ? "" : msg.text;
    }

    // ---- gallery ----

    static List<java.nio.file.Path> photos() {
        try {
            // Creating the folder first lets listing work on first use; any I/O error yields an
            // empty list.
            java.nio.file.Files.createDirectories(gallery());
            try (var stream = java.nio.file.Files.list(gallery())) {
                // Only .jpg, .png and .gif names count, case-insensitively; sorting by file name
                // in descending order puts the later stamp() first among names with the same
                // prefix.
                return stream.filter(p -> {
                            String name = p.getFileName().toString().toLowerCase();
                            return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".gif");
                        })
                        .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                        .toList();
            }
        } catch (java.io.IOException e) {
            return List.of();
        }
    }

    static String stamp() {
        // The yyyyMMdd_HHmmss_SSS pattern sorts lexically in time order at millisecond resolution.
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new java.util.Date());
    }

    /** Sends a media message in chunks of 24000 bytes each. */
    private static void sendMedia(String key, int kind, byte[] data, Runnable onSent) {
        final int CHUNK = 24_000;
        // Rounds up: 50000 bytes give 3 parts of 24000, 24000 and 2000 bytes.
        int total = (data.length + CHUNK - 1) / CHUNK;
        // At most 20 parts, that is 480000 bytes; anything larger shows a toast, sends nothing and
        // skips onSent.
        if (total > 20) {
            toast(tr("phone.maksplayer.app.messages"), tr("phone.maksplayer.too_big"), false);
            return;
        }
        // Masking the sign bit keeps the transfer id non-negative; the receiver pairs it with the
        // sender name.
        int id = (int) (System.nanoTime() & 0x7fff_ffff);
        for (int i = 0; i < total; i++) {
            byte[] part = java.util.Arrays.copyOfRange(data, i * CHUNK, Math.min(data.length, (i + 1) * CHUNK));
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.MediaUp(isGroup(key) ? key : "",
                    recipients(key), isGroup(key) ? title(key) : "", kind, id, i, total, part));
        }
        // onSent runs after all parts are queued, on the caller's thread.
        onSent.run();
    }

    /** Downscales an image off-thread, sends it to the chat, and records it locally. */
    static void sendPhoto(String key, java.nio.file.Path image) {
        // Reading and re-encoding happen off the client thread; the send and the chat record are
        // posted back with execute.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                byte[] out = java.nio.file.Files.readAllBytes(image);
                // re-encode big images; GIFs go as-is (animation preserved)
                if (out.length > 480_000 && !PhoneMedia.isGif(image)) {
                    BufferedImage src = ImageIO.read(image.toFile());
                    out = jpeg(scale(src, 400), 0.7F);
                }
                byte[] data = out;
                // The chat record points at the original gallery file, not at the re-encoded
                // bytes.
                Minecraft.m_91087_().execute(() -> sendMedia(key, 0, data,
                        () -> addMsg(key, new Msg(true, "", image.getFileName().toString()))));
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        });
    }

    /** Saves a voice clip locally and sends it to the chat. */
    static void sendVoice(String key, byte[] clip) {
        try {
            // The clip is saved first as "me_" plus stamp() with a .ulaw extension so the sender
            // can replay it; a write failure stops before anything is sent.
            java.nio.file.Files.createDirectories(voiceDir());
            java.nio.file.Path file = voiceDir().resolve("me_" + stamp() + ".ulaw");
            java.nio.file.Files.write(file, clip);
            // kind 1 marks voice; the 20-chunk limit of sendMedia applies to clips too.
            sendMedia(key, 1, clip, () -> {
                Msg msg = new Msg(true, "", null);
                msg.voice = file.getFileName().toString();
                addMsg(key, msg);
            });
        } catch (java.io.IOException ignored) {
        }
    }

    static void media(PlayerNetwork.MediaIn in) {
        // Stores one chunk and processes the transfer only once every slot is filled.
        String slot = in.from() + "#" + in.id();
        // The first chunk seen fixes the slot count, clamped to 1..20; chunks with an index
        // outside it are dropped.
        byte[][] parts = incoming.computeIfAbsent(slot, k -> new byte[Math.max(1, Math.min(20, in.total()))][]);
        if (in.index() < 0 || in.index() >= parts.length) {
            return;
        }
        parts[in.index()] = in.data();
        for (byte[] part : parts) {
            if (part == null) {
                return;
            }
        }
        // The slot is freed before processing, so a later transfer reusing the same id from the
        // same sender starts fresh.
        incoming.remove(slot);
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        byte[] data = all.toByteArray();
        String key = isGroup(in.chat()) ? in.chat() : in.from();
        learnGroup(in.chat(), in.title(), in.members());
        // The sender name is reduced to letters, digits and underscores before it becomes part of
        // a file name.
        String safeFrom = in.from().replaceAll("[^A-Za-z0-9_]", "_");
        // kind 1 is voice: stored raw and announced at once on this thread; every other kind is
        // treated as an image.
        if (in.kind() == 1) {
            try {
                java.nio.file.Files.createDirectories(voiceDir());
                java.nio.file.Path file = voiceDir().resolve("from_" + safeFrom + "_" + stamp() + ".ulaw");
                java.nio.file.Files.write(file, data);
                Msg msg = new Msg(false, "", null);
                msg.voice = file.getFileName().toString();
                msg.from = in.from();
                addMsg(key, msg);
                notifyChat(key, in.from(), preview(msg));
            } catch (java.io.IOException ignored) {
            }
            return;
        }
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                // The payload is dropped if ImageIO cannot decode it or if either side exceeds
                // 2048 px, which decode reads from the header before any pixel.
                BufferedImage probe = PhoneFeed.decode(data);
                if (probe == null) {
                    return;
                }
                java.nio.file.Files.createDirectories(gallery());
                // GIFs are recognised by their "GIF" header bytes and stored untouched, keeping
                // the animation; anything else is re-encoded from the decoded image as JPEG
                // quality 0.85.
                boolean gif = data.length > 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
                java.nio.file.Path image = gallery().resolve(
                        "from_" + safeFrom + "_" + stamp() + (gif ? ".gif" : ".jpg"));
                java.nio.file.Files.write(image, gif ? data : jpeg(probe, 0.85F));
                // The chat update and toast are posted back to the client thread.
                Minecraft.m_91087_().execute(() -> {
                    Msg msg = new Msg(false, "", image.getFileName().toString());
                    msg.from = in.from();
                    addMsg(key, msg);
                    notifyChat(key, in.from(), preview(msg));
                });
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        });
    }

    static BufferedImage scale(BufferedImage src, int maxWidth) {
        // Never enlarges: width is the smaller of maxWidth and the source width, and height keeps
        // the aspect ratio with a minimum of 1. Example: 1280x720 with maxWidth 400 gives 400x225.
        int width = Math.min(maxWidth, src.getWidth());
        int height = Math.max(1, src.getHeight() * width / src.getWidth());
        // The RGB output type drops any alpha channel.
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    static byte[] jpeg(BufferedImage image, float quality) throws java.io.IOException {
        // The JPEG writer gets a TYPE_INT_RGB image; other types go through PhoneMedia.copy first.
        BufferedImage flat = image.getType() == BufferedImage.TYPE_INT_RGB ? image : PhoneMedia.copy(image);
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        // Uses the first registered JPEG writer and disposes of it in finally, even when writing
        // fails.
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        try (javax.imageio.stream.ImageOutputStream out = ImageIO.createImageOutputStream(buffer)) {
            writer.setOutput(out);
            writer.write(null, new javax.imageio.IIOImage(flat, null, null), param);
        } finally {
            writer.dispose();
        }
        return buffer.toByteArray();
    }

    /** Writes a new edited copy of a gallery photo (the original stays untouched). */
    static void applyFilter(String photo, String filter, java.util.function.Consumer<String> done) {
        // Reads, filters and encodes off the client thread; done runs on the client thread only
        // when a new file was written, and not at all on failure.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                java.nio.file.Path source = gallery().resolve(photo);
                BufferedImage image = ImageIO.read(source.toFile());
                if (image == null) {
                    return null;
                }
                // The output is named "photo_" plus stamp() and the filter name; the source file
                // is only read.
                java.nio.file.Path out = gallery().resolve("photo_" + stamp() + "_" + filter + ".jpg");
                java.nio.file.Files.write(out, jpeg(PhoneMedia.filter(image, filter), 0.88F));
                return out.getFileName().toString();
            } catch (java.io.IOException | RuntimeException ignored) {
                return null;
            }
        }).thenAccept(name -> Minecraft.m_91087_().execute(() -> {
            if (name != null) {
                done.accept(name);
            }
        }));
    }

    /**
     * A registered texture location with the pixel size of the uploaded image.
     */
    record Tex(ResourceLocation rl, int w, int h) {}

    /**
     * Frame textures in playback order with one fixed delay per frame in milliseconds.
     */
    record Anim(List<Tex> frames, int delayMs) {}

    /**
     * Still-image textures keyed by the file path string.
     */
    private static final Map<String, Tex> TEX = new HashMap<>();
    /**
     * GIF animations keyed by "anim:" plus the path, so their keys never clash with TEX keys in
     * the shared LOADING set.
     */
    private static final Map<String, Anim> ANIMS = new HashMap<>();
    /**
     * Keys whose decode has started, shared by texture and anim, so each file is decoded once
     * until forget clears its key.
     */
    private static final Set<String> LOADING = new HashSet<>();
    /**
     * Gives each upload a distinct location, photo_0, photo_1 and so on.
     */
    private static int texSerial;
    // capture modes
    static final int PHOTO = 0;
    static final int SELFIE = 1;
    static final int GIF = 2;

    private static Tex upload(BufferedImage image) {
        // Runs in execute callbacks on the client thread and copies the image pixel by pixel.
        NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Alpha is forced to 0xFF, and the source's bits 0-7 move to bits 16-23 and bits
                // 16-23 to bits 0-7, while bits 8-15 stay.
                pixels.m_84988_(x, y, 0xFF000000 | (argb & 0xFF) << 16 | (argb >> 8 & 0xFF) << 8 | (argb >> 16 & 0xFF));
            }
        }
        ResourceLocation rl = new ResourceLocation("maksplayer", "photo_" + (texSerial++));
        Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(pixels));
        return new Tex(rl, image.getWidth(), image.getHeight());
    }

    /** Returns the texture if already loaded, otherwise decodes it in the background. */
    static Tex texture(String photo) {
        // A null or empty name returns null without touching the cache.
        return photo == null || photo.isEmpty() ? null : texture(gallery().resolve(photo));
    }

    /**
     * Returns null until the background decode has been uploaded; later calls return the cached
     * Tex.
     */
    static Tex texture(java.nio.file.Path photo) {
        String key = photo.toString();
        Tex tex = TEX.get(key);
        // LOADING.add is false once a decode has started, so calls every frame start only one;
        // after a failed decode the key stays, and later calls keep returning null until forget
        // removes it.
        if (tex == null && LOADING.add(key)) {
            java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                try {
                    BufferedImage image = ImageIO.read(photo.toFile());
                    // Textures are capped at 512 px wide.
                    return image == null ? null : scale(image, 512);
                } catch (java.io.IOException | RuntimeException e) {
                    return null;
                }
            }).thenAccept(image -> Minecraft.m_91087_().execute(() -> {
                if (image != null) {
                    TEX.put(key, upload(image));
                }
            }));
        }
        return tex;
    }

    /** GIF frames of a gallery file, decoded off-thread; null until loaded. */
    static Anim anim(String photo) {
        // Same lazy pattern as texture, with its own key prefix.
        java.nio.file.Path file = gallery().resolve(photo);
        String key = "anim:" + file;
        Anim anim = ANIMS.get(key);
        if (anim == null && LOADING.add(key)) {
            java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                List<BufferedImage> frames = new ArrayList<>();
                try (javax.imageio.stream.ImageInputStream stream = ImageIO.createImageInputStream(file.toFile())) {
                    javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
                    reader.setInput(stream);
                    // At most 60 frames, each scaled to at most 320 px wide; getNumImages(true)
                    // scans the whole file to count them.
                    int total = Math.min(60, reader.getNumImages(true));
                    for (int i = 0; i < total; i++) {
                        frames.add(scale(reader.read(i), 320));
                    }
                    reader.dispose();
                } catch (java.io.IOException | RuntimeException ignored) {
                }
                return frames;
            }).thenAccept(frames -> Minecraft.m_91087_().execute(() -> {
                List<Tex> loaded = new ArrayList<>();
                for (BufferedImage frame : frames) {
                    loaded.add(upload(frame));
                }
                // Every animation plays at a fixed 125 ms per frame, whatever delays the file
                // holds.
                ANIMS.put(key, new Anim(loaded, 125));
            }));
        }
        return anim;
    }

    static void forget(String photo) {
        // Drops both the still and the animation entries of a gallery file and frees their
        // textures, so the next texture or anim call decodes the file again.
        String key = gallery().resolve(photo).toString();
        Tex tex = TEX.remove(key);
        LOADING.remove(key);
        if (tex != null) {
            // Released through the same manager that upload registered them with.
            Minecraft.m_91087_().m_91097_().m_118513_(tex.rl());
        }
        Anim anim = ANIMS.remove("anim:" + gallery().resolve(photo));
        LOADING.remove("anim:" + gallery().resolve(photo));
        if (anim != null) {
            anim.frames().forEach(frame -> Minecraft.m_91087_().m_91097_().m_118513_(frame.rl()));
        }
    }

    /** Takes a regular photo. */
    static void capture() {
        capture(PHOTO);
    }

    /**
     * Closes the screen and hides the HUD, then grabs the frame a few frames later.
     * mode 1 = selfie camera, mode 2 = animated GIF (records frames until the buffer is full).
     */
    static void capture(int mode) {
        Minecraft mc = Minecraft.m_91087_();
        // Closing the screen first, m_91152_ with null, keeps the phone UI out of the frame.
        mc.m_91152_(null);
        // hide the HUD for a moment so it is not baked into the photo, and drop the crosshair
        hidGui = mc.f_91066_.f_92062_;
        mc.f_91066_.f_92062_ = true;
        captureMode = mode;
        if (mode == SELFIE) {
            // flip to a front-facing view so the selfie shows the player
            oldCamera = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_FRONT);
            captureIn = 6; // a bit longer for the perspective swap to render
        } else if (mode == GIF) {
            // GIF: frames are recorded by the render tick until the buffer is full, then muxed
            gifFrames.clear();
            gifRecording = true;
            // nextGifFrame 0 takes the first frame on the next render tick; flashAt 0 cancels any
            // running flash.
            nextGifFrame = 0L;
            captureIn = -1;
            flashAt = 0L;
        } else {
            // A photo is grabbed on the third render tick after this call, once the closed screen
            // and hidden HUD have been drawn.
            captureIn = 3;
        }
    }

    /** Grabs the current framebuffer on the render thread, downsampled to ~targetW wide. */
    private static int[] grab(Minecraft mc, int targetW, int[] sizeOut) {
        // The framebuffer snapshot is closed by try-with-resources after sampling.
        try (com.mojang.blaze3d.platform.NativeImage shot = Screenshot.m_92279_(mc.m_91385_())) {
            int fullW = shot.m_84982_();
            int fullH = shot.m_85084_();
            // step is an integer divisor, so the width is fullW / step and can exceed targetW:
            // 1920 px with target 1280 gives step 1 and stays 1920, while 2560 gives step 2 and
            // 1280.
            int step = Math.max(1, fullW / targetW);
            int w = fullW / step;
            int h = fullH / step;
            int[] rgb = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Nearest-neighbour sampling takes one source pixel per step, with no
                    // averaging.
                    int argb = shot.m_84985_(x * step, y * step);
                    // Bits 0-7 and 16-23 are swapped and alpha is dropped, giving the packed form
                    // that BufferedImage.setRGB takes.
                    rgb[y * w + x] = (argb & 0xFF) << 16 | ((argb >> 8) & 0xFF) << 8 | ((argb >> 16) & 0xFF);
                }
            }
            // sizeOut carries the width and height back, since the method returns only the pixels.
            sizeOut[0] = w;
            sizeOut[1] = h;
            return rgb;
        }
    }

    /** Restores the HUD and camera after a capture. */
    private static void restoreView(Minecraft mc) {
        // The success and failure paths of both capture kinds call this, so the forced f_92062_
        // value is undone each time.
        mc.f_91066_.f_92062_ = hidGui;
        // Only a selfie sets oldCamera; clearing it stops a later photo from restoring a stale
        // camera.
        if (oldCamera != null) {
            mc.f_91066_.m_92157_(oldCamera);
            oldCamera = null;
        }
    }

    /**
     * Runs every frame: drives the metronome from {@link System#nanoTime()} so beats are not
     * quantised to whole game ticks, records GIF frames and takes pending photos.
     */
    @SubscribeEvent
    public static void renderTick(TickEvent.RenderTickEvent event) {
        // Only the END phase is handled, so each frame is processed once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The metronome runs only while f_91073_ is set and is checked every frame for sub-tick
        // timing.
        if (metronome && mc.f_91073_ != null) {
            long now = System.nanoTime();
            if (now >= nextBeat) {
                int bpm = Math.max(30, Math.min(240, PhoneClient.bpm));
                // Period in nanoseconds: 100 BPM gives 600000000 ns, or 0.6 s; the value is
                // clamped to 30..240 first.
                long period = 60_000_000_000L / bpm;
                // re-anchor instead of machine-gunning if the game stalled and skipped many beats
                nextBeat = (nextBeat == 0L || now - nextBeat > period) ? now + period : nextBeat + period;
                // Beats 0, 4, 8 and so on use a different sound, volume and pitch from the rest.
                boolean accent = beat % 4 == 0;
                play((accent ? SoundEvents.f_12215_ : SoundEvents.f_12218_).m_203334_(),
                        accent ? 1.4F : 1.9F, accent ? 0.9F : 0.6F);
                beat++;
            }
        }
        // While recording, the method returns below, so pending photo captures are not processed
        // in the same frames.
        if (gifRecording) {
            long now = System.currentTimeMillis();
            if (now >= nextGifFrame) {
                nextGifFrame = now + 125L; // 8 fps
                try {
                    int[] size = new int[2];
                    // Frames are grabbed about 320 px wide; a grab error discards the clip and
                    // restores the view.
                    int[] rgb = grab(mc, 320, size);
                    BufferedImage frame = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                    frame.setRGB(0, 0, size[0], size[1], rgb, 0, size[0]);
                    gifFrames.add(frame);
                } catch (RuntimeException e) {
                    gifFrames.clear();
                    gifRecording = false;
                    restoreView(mc);
                    return;
                }
                // 24 frames at 125 ms each make a three-second clip.
                if (gifFrames.size() >= 24) {
                    gifRecording = false;
                    restoreView(mc);
                    play(SoundEvents.f_12490_.m_203334_(), 2.0F, 0.9F);
                    // The frames are copied before the shared list is cleared, so the background
                    // task owns its list.
                    java.util.List<BufferedImage> rec = new java.util.ArrayList<>(gifFrames);
                    gifFrames.clear();
                    java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                        try {
                            // scale off the render thread so the game never hitches
                            java.util.List<BufferedImage> scaled = new java.util.ArrayList<>();
                            for (BufferedImage frame : rec) {
                                // Frames shrink again to at most 240 px wide before PhoneMedia.gif
                                // encodes them with a 125 ms delay.
                                scaled.add(scale(frame, 240));
                            }
                            java.nio.file.Files.createDirectories(gallery());
                            java.nio.file.Path out = gallery().resolve("gif_" + stamp() + ".gif");
                            java.nio.file.Files.write(out, PhoneMedia.gif(scaled, 125));
                            return out.getFileName().toString();
                        } catch (java.io.IOException | RuntimeException e) {
                            return null;
                        }
                    }).thenAccept(name -> mc.execute(() -> {
                        // The clip opens in the photo screen only if no other screen was opened
                        // meanwhile and f_91074_ is still set.
                        if (name != null && mc.f_91080_ == null && mc.f_91074_ != null) {
                            mc.m_91152_(PhoneScreen.photo(name));
                        }
                    }));
                }
            }
            return;
        }
        // -1 means no capture is pending.
        if (captureIn < 0) {
            return;
        }
        // Counts down once per frame: with captureIn 3 the first two frames return and the third
        // grabs.
        if (--captureIn > 0) {
            return;
        }
        // Reset before grabbing, so a failed grab is not retried.
        captureIn = -1;
        int[] size = new int[2];
        int[] rgb;
        try {
            // ~1280 wide
            rgb = grab(mc, 1280, size);
        } catch (RuntimeException e) {
            restoreView(mc);
            return;
        }
        // The view is restored right after the grab, before the slower encoding.
        restoreView(mc);
        // Setting flashAt starts the white flash drawn by hud.
        flashAt = System.currentTimeMillis();
        play(SoundEvents.f_12490_.m_203334_(), 2.0F, 0.9F);
        int w = size[0];
        int h = size[1];
        // The mode is copied into a local so the background task does not read the shared field
        // later.
        boolean selfie = captureMode == SELFIE;
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, rgb, 0, w);
                // The grab is scaled to at most 640 px wide and saved as JPEG quality 0.85, named
                // "selfie_" or "photo_" plus stamp().
                BufferedImage out = scale(image, 640);
                java.nio.file.Files.createDirectories(gallery());
                java.nio.file.Path file = gallery()
                        .resolve((selfie ? "selfie_" : "photo_") + stamp() + ".jpg");
                java.nio.file.Files.write(file, jpeg(out, 0.85F));
                return file.getFileName().toString();
            } catch (java.io.IOException | RuntimeException e) {
                return null;
            }
        }).thenAccept(photo -> mc.execute(() -> {
            if (photo != null && mc.f_91080_ == null && mc.f_91074_ != null) {
                mc.m_91152_(PhoneScreen.photo(photo));
            }
        }));
    }

    // ---- feed & friend locations ----

    static void requestFeed(int page) {
        // Skipped when m_91403_ is null, as in the other request helpers.
        if (Minecraft.m_91087_().m_91403_() != null) {
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.FeedReq(page));
        }
    }

    static void feed(PlayerNetwork.FeedList list) {
        // The page from the server replaces the current feed wholesale.
        feed = list.json();
        feedTotal = list.total();
        feedOffset = list.offset();
    }

    static java.nio.file.Path feedPhotoFile(int id) {
        // The server key is reduced to letters, digits, '_', '.' and '-', so cached feed photos of
        // different servers stay apart.
        return feedDir().resolve(
                serverKey().replaceAll("[^A-Za-z0-9_.-]", "_") + "_" + id + ".img");
    }

    /**
     * Ids are only added here, so each post photo is requested at most once per session.
     */
    private static final Set<Integer> feedAsked = new HashSet<>();

    /** A feed photo's texture, downloading it from the server once and caching on disk. */
    static Tex feedTexture(int id) {
        java.nio.file.Path file = feedPhotoFile(id);
        // A cached file goes straight to the texture loader, which returns null while it decodes.
        if (java.nio.file.Files.isRegularFile(file)) {
            return texture(file);
        }
        // Otherwise the server is asked once; the answer arrives through feedPhoto, and a later
        // call then finds the file.
        if (feedAsked.add(id) && Minecraft.m_91087_().m_91403_() != null) {
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.FeedPhotoReq(id));
        }
        return null;
    }

    static void feedPhoto(PlayerNetwork.FeedPhoto part) {
        // Same reassembly as media, but keyed by post id and limited to 12 parts; the first chunk
        // fixes the slot count.
        byte[][] parts = feedParts.computeIfAbsent(part.post(),
                k -> new byte[Math.max(1, Math.min(12, part.total()))][]);
        if (part.index() < 0 || part.index() >= parts.length) {
            return;
        }
        parts[part.index()] = part.data();
        for (byte[] p : parts) {
            if (p == null) {
                return;
            }
        }
        // The slot is freed and the joined bytes are written unchanged to the cache file; nothing
        // is decoded here.
        feedParts.remove(part.post());
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            all.write(p, 0, p.length);
        }
        try {
            java.nio.file.Files.createDirectories(feedDir());
            java.nio.file.Files.write(feedPhotoFile(part.post()), all.toByteArray());
        } catch (java.io.IOException ignored) {
        }
    }

    static void postFeed(String caption, String photo) {
        // Without a photo a single caption-only FeedUp goes out, with id, index and total all 0
        // and an empty payload.
        if (photo == null) {
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.FeedUp(caption, 0, 0, 0, new byte[0]));
            return;
        }
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                java.nio.file.Path image = gallery().resolve(photo);
                byte[] out = java.nio.file.Files.readAllBytes(image);
                // re-encode big images
                if (out.length > 288_000) {
                    BufferedImage src = ImageIO.read(image.toFile());
                    out = jpeg(scale(src, 480), 0.75F);
                }
                byte[] data = out;
                Minecraft.m_91087_().execute(() -> {
                    final int CHUNK = 24_000;
                    int total = (data.length + CHUNK - 1) / CHUNK;
                    if (total > 12) {
                        return; // too large to post even after re-encoding
                    }
                    // A new non-negative id groups the chunks of this post, and each chunk repeats
                    // the caption.
                    int id = (int) (System.nanoTime() & 0x7fff_ffff);
                    for (int i = 0; i < total; i++) {
                        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.FeedUp(caption, id, i, total,
                                java.util.Arrays.copyOfRange(data, i * CHUNK, Math.min(data.length, (i + 1) * CHUNK))));
                    }
                });
            } catch (java.io.IOException | RuntimeException ignored) {
            }
        });
    }

    static void call(PlayerNetwork.CallState call) {
        // old holds the previous state, so the hang-up sound below can tell a real ending from a
        // repeated 0.
        int old = callState;
        callState = call.state();
        callName = call.name();
        callId = call.id();
        // Becoming active starts the duration clock, connects voice to the partner id and silences
        // the ringtone.
        if (call.state() == 3) {
            callSince = System.currentTimeMillis();
            voicePartner(call.id());
            stopTone();
        } else if (call.state() == 0) {
            voicePartner(null);
            stopTone();
            if (old != 0) {
                play(SoundEvents.f_12088_, 0.6F, 0.6F);
            }
        } else if (call.state() == 2) {
            toast(call.name(), tr("phone.maksplayer.call_incoming"), true);
            if (!data().dnd) {
                tone(data().ringtone, 20);
            }
        }
    }

    private static void voicePartner(java.util.UUID partner) {
        // The voice integration is looked up by name on each call; if the class or method is
        // absent or the call throws, nothing happens and calls go on without voice.
        try {
            Class.forName("ru.ralrotia.raccoonvoice.api.VoiceCalls")
                    .getMethod("setClientPartner", java.util.UUID.class).invoke(null, partner);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }

    static void startCall(String friend) {
        // CallCmd code 0 starts a call to the named friend; accept uses 1 and end uses 2, both
        // with an empty name.
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.CallCmd(0, friend));
    }

    static void acceptCall() {
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.CallCmd(1, ""));
    }

    static void endCall() {
        PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.CallCmd(2, ""));
    }

    static void friends(PlayerNetwork.FriendsList list) {
        // Stores the list together with its arrival time.
        friendList = list.list();
        friendsAt = System.currentTimeMillis();
    }

    static void requestFriends() {
        if (Minecraft.m_91087_().m_91403_() != null) {
            PlayerNetwork.CHANNEL.sendToServer(new PlayerNetwork.FriendsReq());
        }
    }

    static void request(Object message) {
        // Generic send, skipped when m_91403_ is null.
        if (Minecraft.m_91087_().m_91403_() != null) {
            PlayerNetwork.CHANNEL.sendToServer(message);
        }
    }

    static void setFlashlight(boolean on) {
        // The local flag changes first, even when no connection exists and request sends nothing.
        flashlight = on;
        request(new PlayerNetwork.Flash(on));
    }

    // ---- GPS waypoints ----

    /** Current server id, so waypoints/routes don't leak between SP worlds and MP servers. */
    static String serverKey() {
        Minecraft mc = Minecraft.m_91087_();
        // "sp:" plus a value read from the integrated server when m_91092_ is set, else "mp:" plus
        // f_105363_ of m_91089_; with neither, all such data shares the "unknown" key.
        if (mc.m_91092_() != null) {
            return "sp:" + mc.m_91092_().m_129910_().m_5462_();
        }
        if (mc.m_91089_() != null) {
            return "mp:" + mc.m_91089_().f_105363_;
        }
        return "unknown";
    }

    static List<Waypoint> waypoints() {
        // Returns the live list of the current server, creating an empty one on first use.
        return data().waypoints.computeIfAbsent(serverKey(), k -> new ArrayList<>());
    }

    static Waypoint activeWaypoint() {
        String name = data().activeWaypoint;
        // The route is stored as "serverKey|name", so a route set on another server or world is
        // ignored. Example: key "sp:World" and stored "sp:World|Home" give the name "Home".
        if (name.isEmpty() || !name.startsWith(serverKey() + "|")) {
            return null;
        }
        String waypointName = name.substring(serverKey().length() + 1);
        // Matches the name exactly; returns null when no waypoint has that name.
        for (Waypoint waypoint : waypoints()) {
            if (waypoint.name.equals(waypointName)) {
                return waypoint;
            }
        }
        return null;
    }

    static void navigate(Waypoint waypoint) {
        // null clears the route; a name is stored with its server key prefix.
        data().activeWaypoint = waypoint == null ? "" : serverKey() + "|" + waypoint.name;
        save();
    }

    /** Adds a waypoint with a unique name ("Name", "Name 2", ...). */
    static Waypoint addWaypoint(String name, String dim, int x, int y, int z) {
        // Example: with "Home" and "Home 2" present, adding "Home" stores "Home 3". current exists
        // because the lambda can only capture an effectively final variable.
        java.util.List<Waypoint> list = waypoints();
        String base = name;
        int i = 2;
        while (true) {
            String current = name;
            if (list.stream().noneMatch(w -> w.name.equals(current))) {
                break;
            }
            name = base + ' ' + i++;
        }
        Waypoint point = new Waypoint();
        point.name = name;
        point.dim = dim;
        point.x = x;
        point.y = y;
        point.z = z;
        list.add(point);
        save();
        return point;
    }

    static String dimName(String dim) {
        // Looks for "phone.maksplayer.dim." plus the id with ':' turned into '.'; without a
        // translation, "minecraft:the_nether" shows as "the_nether", and an id with no colon is
        // shown whole.
        String key = "phone.maksplayer.dim." + dim.replace(':', '.');
        return I18n.m_118936_(key) ? tr(key) : dim.substring(dim.indexOf(':') + 1);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase of each client tick is handled.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // ringtone / message tone playback, runs even with the phone closed
        if (toneId >= 0) {
            // PhoneMedia.tick gets the song and its current position each tick; past length plus 6
            // the position wraps and one pass is counted.
            PhoneMedia.tick(toneId, toneTick, 0.8F);
            toneTick++;
            // Example: a song of length 20 plays positions 0 to 26 and then restarts, so the last
            // 6 ticks are a gap between passes.
            if (toneTick > PhoneMedia.length(toneId) + 6) {
                toneTick = 0;
                // The tone stops after its last pass, so tone(x, 1) plays a single pass.
                if (--toneRepeat <= 0) {
                    toneId = -1;
                }
            }
        }
        // Tones were already advanced above and keep playing; without a world or player, the alarm
        // baseline, the call state (locally only), the flashlight and the metronome are reset.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            lastDayTime = -1;
            if (callState != 0) {
                callState = 0;
                voicePartner(null);
            }
            flashlight = false;
            metronome = false;
            return;
        }
        ticks++;
        // While an outgoing call waits, a beep repeats every 40 ticks.
        if (callState == 1 && ticks % 40 == 0) {
            play(SoundEvents.f_12211_.m_203334_(), 0.9F, 0.35F);
        }
        // A tone with more than four repeats left is cut off unless a call is incoming. The
        // incoming-call ringtone uses 20 repeats; the alarm's 4 ring whole.
        if (callState != 2 && toneRepeat > 4) {
            stopTone();
        }
        // timerEnd is wall-clock ms; it is cleared before the toast, so expiry fires once, with
        // three ringtone passes.
        if (timerEnd > 0 && System.currentTimeMillis() >= timerEnd) {
            timerEnd = 0;
            toast("◷ " + tr("phone.maksplayer.app.timer"), tr("phone.maksplayer.timer_done"), false);
            tone(data().ringtone, 3);
        }

        // The alarm works on this world time value modulo 24000.
        long day = mc.f_91073_.m_46468_();
        Data data = data();
        // Needs a baseline from the previous tick, time moving forward and a phone; a backwards
        // time jump never rings.
        if (data.alarmOn && lastDayTime >= 0 && day > lastDayTime && hasPhone()) {
            // 6:00 maps to 0 at 1000 ticks per hour: 7:30 gives 1000 + 500 = 1500. Hours before 6
            // come out negative here and are wrapped by the floorMod below.
            long fire = ((data.alarmHour - 6L) * 1000 + (long) data.alarmMinute * 1000 / 60) % 24000;
            long prev = Math.floorMod(lastDayTime, 24000L);
            // elapsed is capped at one full day, so even a huge jump rings at most once.
            long elapsed = Math.min(24000, day - lastDayTime);
            // Rings when the fire point lies in (prev, prev + elapsed], wrapping at 24000.
            // Example: prev 1490 with 20 ticks passed rings for 1500; prev 1500 does not, since a
            // difference of 0 is excluded.
            if (Math.floorMod(fire - prev, 24000L) > 0
                    && Math.floorMod(fire - prev, 24000L) <= elapsed) {
                ring();
            }
        }
        lastDayTime = day;

        // GPS arrival
        Waypoint active = activeWaypoint();
        // Arrival is checked only in the waypoint's dimension, using horizontal distance to the
        // block centre; dx² + dz² < 9 means within 3 blocks, whatever the height.
        if (active != null && active.dim.equals(mc.f_91073_.m_46472_().m_135782_().toString())) {
            double dx = active.x + 0.5 - mc.f_91074_.m_20185_();
            double dz = active.z + 0.5 - mc.f_91074_.m_20189_();
            if (dx * dx + dz * dz < 9) {
                toast("⌖ " + active.name, tr("phone.maksplayer.arrived"), false);
                // Clearing the route saves it and stops further arrival toasts.
                navigate(null);
                play(SoundEvents.f_12216_.m_203334_(), 1.2F, 0.8F);
            }
        }
        // drop the global flashlight when the phone leaves the player's hand
        if (flashlight && ticks % 10 == 0) {
            Item phone = MaksPlayer.PHONE.get();
            // Every 10 ticks, if neither m_21205_ nor m_21206_ holds the phone item, the
            // flashlight is switched off locally and on the server.
            if (!mc.f_91074_.m_21205_().m_150930_(phone) && !mc.f_91074_.m_21206_().m_150930_(phone)) {
                setFlashlight(false);
            }
        }
    }

    /** The alarm's world time-of-day (ticks) for the configured clock time. */
    static long alarmTicks(int hour, int minute) {
        // Same formula as the alarm check in tick, wrapped into 0..23999: 0:00 gives -6000, which
        // becomes 18000.
        return Math.floorMod((hour - 6L) * 1000 + (long) minute * 1000 / 60, 24000L);
    }

    /** Fires the alarm: banner + plays the alarm track, or the built-in melody if none. */
    static void ring() {
        Minecraft mc = Minecraft.m_91087_();
        // The banner shows the alarm time zero-padded, e.g. 07:05.
        toast("◷ " + String.format("%02d:%02d", data().alarmHour, data().alarmMinute),
                tr("phone.maksplayer.alarm_ring"), false);
        // play through the phone's player: the chosen alarm track, else the first track
        PlayerClient.attach(RadioSource.phoneKey(mc.f_91074_));
        PlayerClient.Track picked = null;
        // The loop does not break, so when several tracks share the id the last one wins.
        for (PlayerClient.Track track : PlayerClient.tracks) {
            if (track.info().id().equals(data().alarmTrack)) {
                picked = track;
            }
        }
        // With no match the first track plays; with no tracks, the built-in tone plays four
        // passes, which tick does not cut since it stops only tones with more than four.
        if (picked == null && !PlayerClient.tracks.isEmpty()) {
            picked = PlayerClient.tracks.get(0);
        }
        if (picked != null) {
            PlayerClient.play(picked);
        } else {
            tone(data().ringtone, 4);
        }
    }

    static long stopwatch() {
        // Past runs plus the running segment in ms; stopwatchStart 0 means paused.
        return stopwatchAcc + (stopwatchStart > 0 ? System.currentTimeMillis() - stopwatchStart : 0);
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn while f_91074_ is null.
        if (mc.f_91074_ == null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // sw, the GUI width, centres banners and right-aligns toasts.
        int sw = graphics.m_280182_();
        long now = System.currentTimeMillis();

        // capture flash
        long flash = now - flashAt;
        // The flash fades linearly over 400 ms: alpha 255 at 0 ms, 127 at 200 ms and 0 at 400 ms.
        if (flash < 400) {
            int alpha = (int) (255 * (1 - flash / 400f));
            graphics.m_280509_(0, 0, sw, graphics.m_280206_(), (alpha << 24) | 0xFFFFFF);
        }

        // GIF recording indicator: elapsed time + a blinking red dot
        if (gifRecording) {
            // Seconds from the frame count at 125 ms per frame with one decimal: 8 frames give 8 *
            // 125 / 100 = 10, and 10 / 10f reads 1.0 s.
            String text = "● REC " + gifFrames.size() * 125 / 100 / 10f + "s";
            PhoneScreen.round(graphics, 6, 6, mc.f_91062_.m_92895_(text) + 12, 14, 0xC0000000, 6);
            // The text colour switches every 300 ms.
            graphics.m_280056_(mc.f_91062_, text, 12, 9, (now / 300) % 2 == 0 ? 0xFFFF4040 : 0xFFFFFFFF, false);
            // While recording, only this indicator is drawn.
            return;
        }

        // nothing over the F1 clean view or the open phone screen
        if (mc.f_91066_.f_92062_ || mc.f_91080_ instanceof PhoneScreen) {
            return;
        }
        // the floating phone is drawn over live gameplay
        if (dock != null) {
            if (!hasPhone()) {
                dock = null; // the phone was dropped/put away
            } else if (mc.f_91080_ == null) {
                try {
                    dock.renderHud(graphics, event.getPartialTick());
                } catch (RuntimeException e) {
                    dock = null;
                }
            }
        }
        // Banners stack downward from y 4; each drawn banner moves y by its height plus a small
        // gap.
        int y = 4;

        if (callState != 0) {
            String text = switch (callState) {
                case 1 -> tr("phone.maksplayer.banner_outgoing", callName);
                case 2 -> tr("phone.maksplayer.banner_incoming", callName);
                // The default branch covers state 3, the active call, with its running duration.
                default -> tr("phone.maksplayer.banner_active", callName, duration());
            };
            int width = mc.f_91062_.m_92895_(text);
            int left = sw / 2 - width / 2;
            int fill = callState == 3 ? 0xE01E8E4E : 0xE0204070;
            // An incoming call switches its fill every 400 ms.
            if (callState == 2 && now / 400 % 2 == 0) {
                fill = 0xE02A60A0;
            }
            PhoneScreen.round(graphics, left - 8, y, width + 16, 14, fill, 7);
            graphics.m_280056_(mc.f_91062_, text, left, y + 3, 0xFFFFFFFF, false);
            y += 18;
        }

        Waypoint active = activeWaypoint();
        if (active != null) {
            String dimId = mc.f_91073_.m_46472_().m_135782_().toString();
            String text;
            double angle = 0;
            // The needle appears only in the same dimension; elsewhere the banner names the target
            // dimension instead of a distance.
            boolean same = active.dim.equals(dimId);
            if (same) {
                double dx = active.x + 0.5 - mc.f_91074_.m_20185_();
                double dz = active.z + 0.5 - mc.f_91074_.m_20189_();
                // Bearing to the target minus the player's m_146908_, wrapped into -180..180
                // degrees and then turned into radians. Example: 190 gives (190 + 540) % 360 - 180
                // = -170, and -200 gives 160.
                angle = Math.toRadians(((Math.toDegrees(Math.atan2(-dx, dz)) - mc.f_91074_.m_146908_()) % 360 + 540) % 360 - 180);
                // The distance is horizontal and truncated to whole metres.
                text = active.name + " · " + (int) Math.sqrt(dx * dx + dz * dz) + "m";
            } else {
                text = active.name + " · " + dimName(active.dim);
            }
            int width = mc.f_91062_.m_92895_(text);
            int left = sw / 2 - (width + 22) / 2;
            PhoneScreen.round(graphics, left, y, width + 26, 16, 0xB0101418, 8);
            if (same) {
                arrow(graphics, left + 10, y + 8, angle, 0xFF4CE08A);
            }
            graphics.m_280056_(mc.f_91062_, text, left + 20, y + 4, 0xFFFFFFFF, false);
            y += 20;
        }

        if (timerEnd > 0) {
            // Whole seconds left, never negative, shown as m:ss: 125 s reads 2:05.
            long remaining = Math.max(0, timerEnd - now) / 1000;
            String text = "◷ " + String.format("%d:%02d", remaining / 60, remaining % 60);
            int width = mc.f_91062_.m_92895_(text);
            PhoneScreen.round(graphics, sw / 2 - width / 2 - 6, y, width + 12, 14, 0xB0101418, 7);
            graphics.m_280056_(mc.f_91062_, text, sw / 2 - width / 2, y + 3, 0xFFFFD27A, false);
        }

        // toasts
        int ty = 24;
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast toast = toasts.get(i);
            long age = now - toast.at();
            // A toast expires after 5 s unless it is a call toast and a call is still incoming;
            // removing by index works because the loop runs backwards.
            if (age > 5000 && (!toast.call() || callState != 2)) {
                toasts.remove(i);
                continue;
            }
            // eased slide-in from the right, long hold, fade-out (incoming call stays until answered)
            float in = Math.min(1f, age / 220f);
            float out = age > 4600 && !toast.call() ? Math.max(0, 1 - (age - 4600) / 400f) : 1;
            int w = 150;
            int x = sw - (int) ((w + 6) * in * out);
            if (age < 450) {
                x += (int) (Math.sin(age / 18.0) * 2); // settle wiggle
            }
            PhoneScreen.round(graphics, x, ty, w, 30, 0xE8141821, 6);
            PhoneScreen.icon(graphics, toast.call() ? "calls" : "messages", x + 5, ty + 6, 18);
            // Title and text are trimmed to w - 34 px so they fit beside the icon.
            graphics.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(toast.title(), w - 34), x + 28, ty + 5, 0xFFFFFFFF, false);
            graphics.m_280056_(mc.f_91062_, mc.f_91062_.m_92834_(toast.text(), w - 34), x + 28, ty + 17, 0xFFB8C0D0, false);
            ty += 34;
        }
    }

    /** A small filled arrow (GPS needle) centred at (cx, cy) pointing at `angle`. */
    static void arrow(GuiGraphics graphics, int cx, int cy, double angle, int color) {
        // Rows -5 to 5 are drawn pixel by pixel: rows up to 0 get half-width (y + 5) * 0.7
        // truncated, 0 at y -5 and 3 at y 0, and lower rows half-width 1, giving a point over a
        // short stem.
        double s = Math.sin(angle);
        double c = Math.cos(angle);
        for (int y = -5; y <= 5; y++) {
            // widen toward the top so it reads as an arrowhead
            int half = y <= 0 ? (int) ((y + 5) * 0.7) : 1;
            for (int x = -half; x <= half; x++) {
                // rotate by the heading angle
                int rx = cx + (int) Math.round(x * c - y * s);
                int ry = cy + (int) Math.round(x * s + y * c);
                graphics.m_280509_(rx, ry, rx + 1, ry + 1, color);
            }
        }
    }

    static String duration() {
        // Whole seconds since the call became active, never negative, shown as m:ss.
        long seconds = Math.max(0, (System.currentTimeMillis() - callSince) / 1000);
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
