/*
 * Keeps a shared wall of posts and per-board high scores for the running server, cached in memory
 * and written in full to feed.json after each change. Photo uploads arrive as numbered chunks per
 * player, are joined once every chunk is present, checked by decode, and handed to create, which
 * rate-limits, writes the image file, trims the wall and sends the first page back. list, act and
 * photo answer phone requests from the same store, and photo streams a stored file back in the
 * same 24000-byte chunks. Every read goes through store(), which reloads when the server instance
 * changes; the stopped handler clears the cache, partial uploads and post timers.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The phone's photo feed and the high-scores — one shared server-side store, so everyone sees the same
 * wall and the same leaderboard. Posting, commenting and uploading photos all need a phone.
 *
 * Photos live as image files in the world save (feed.json holds the rest); they're streamed back to a
 * player in small chunks only when they ask. Uploads arrive the same chunked way and are validated as
 * real images before they become a post.
 */
@Mod.EventBusSubscriber(modid = "maksplayer")
public final class PhoneFeed {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Upper bound on the wall; create drops the oldest posts and their image files beyond this.
     */
    private static final int MAX_POSTS = 100;
    /**
     * Cached store and the server it was loaded for; store() compares the two to decide whether to
     * reload.
     */
    private static Store store;
    private static MinecraftServer storeServer;

    static final class Store {
        /**
         * Next post id; it only grows and is saved with the store, so deleted ids are not handed
         * out again and image file names do not collide.
         */
        int nextId = 1;
        /**
         * Newest post first: create inserts at index 0, and trimming removes from the end.
         */
        List<Post> posts = new ArrayList<>();
        Map<String, Map<String, Integer>> scores = new LinkedHashMap<>(); // board -> player -> best
    }

    static final class Post {
        int id;
        String author;
        String caption;
        long time;
        boolean photo;
        List<String> likes = new ArrayList<>();
        /**
         * Each entry is a two-element array, read back by list as who and text.
         */
        List<String[]> comments = new ArrayList<>(); // [name, text]
    }

    /**
     * Folder that holds feed.json and the post_<id>.img photo files.
     */
    private static Path dir(MinecraftServer s) {
        return s.m_129843_(LevelResource.f_78182_).resolve("maksplayer_phone");
    }

    private static Store store(MinecraftServer s) {
        // Reloads when nothing is cached or a different server instance asks, so state from one
        // world never leaks into the next.
        if (store == null || storeServer != s) {
            storeServer = s;
            store = null;
            try {
                Path file = dir(s).resolve("feed.json");
                if (Files.isRegularFile(file)) {
                    store = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), Store.class);
                }
            } catch (IOException | RuntimeException x) {
                LogUtils.getLogger().warn("Music Player: could not read the phone feed: {}", x.toString());
            }
            // A missing file, a read or parse failure, or a JSON null all fall back to an empty
            // store rather than failing the request.
            if (store == null) {
                store = new Store();
            }
            // A file that sets these fields to null would otherwise break every later add or
            // lookup.
            if (store.posts == null) {
                store.posts = new ArrayList<>();
            }
            if (store.scores == null) {
                store.scores = new LinkedHashMap<>();
            }
        }
        return store;
    }

    /**
     * Rewrites the whole store each time; on failure it only logs, and the in-memory state stays
     * as it was.
     */
    private static void save(MinecraftServer s) {
        try {
            Files.createDirectories(dir(s));
            Files.writeString(dir(s).resolve("feed.json"), GSON.toJson(store(s)), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException x) {
            LogUtils.getLogger().warn("Music Player: could not save the phone feed: {}", x.toString());
        }
    }

    private static void send(ServerPlayer p, Object msg) {
        PlayerNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), msg);
    }

    // ---- uploads --------------------------------------------------------------------------------

    static final class Upload {
        final int id;
        final String caption;
        /**
         * One slot per expected chunk, filled by index; a null slot means that chunk has not
         * arrived yet.
         */
        final byte[][] parts;

        Upload(int id, String caption, int total) {
            this.id = id;
            this.caption = caption;
            this.parts = new byte[total][];
        }
    }

    /**
     * In-progress upload per player; a player can have only one at a time.
     */
    private static final java.util.Map<UUID, Upload> uploads = new java.util.HashMap<>();
    /**
     * Time of each player's last accepted post, used by create for the 20-second wait.
     */
    private static final java.util.Map<UUID, Long> lastPost = new java.util.HashMap<>();

    static void upload(ServerPlayer p, PlayerNetwork.FeedUp m) {
        if (!RadioSource.hasPhone(p)) {
            return;
        }
        // Control characters become spaces so a caption cannot carry line breaks into the wall.
        String caption = m.caption().replaceAll("[\\p{Cntrl}]", " ").strip();
        if (caption.length() > 200) {
            caption = caption.substring(0, 200);
        }
        // A total of zero means no image; an empty caption then makes nothing.
        if (m.total() == 0) { // text-only post
            if (!caption.isEmpty()) {
                create(p, caption, null);
            }
            return;
        }
        // With at most 12 chunks of at most 24000 bytes, an image is at most 288000 bytes, the
        // same limit photo() checks when reading it back.
        if (m.total() < 0 || m.total() > 12 || m.index() < 0 || m.index() >= m.total()
                || m.data().length > 24000) {
            return;
        }
        Upload u = uploads.get(p.m_20148_());
        // A different upload id or chunk count starts over and discards earlier chunks; the
        // caption kept is the one sent with the chunk that started the upload.
        if (u == null || u.id != m.id() || u.parts.length != m.total()) {
            u = new Upload(m.id(), caption, m.total());
            uploads.put(p.m_20148_(), u);
        }
        // A repeated index simply overwrites the earlier chunk.
        u.parts[m.index()] = m.data();
        for (byte[] part : u.parts) {
            if (part == null) {
                return; // still waiting for chunks
            }
        }
        // Removed before decoding, so a rejected image does not leave a stale upload behind.
        uploads.remove(p.m_20148_());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : u.parts) {
            out.write(part, 0, part.length);
        }
        byte[] image = out.toByteArray();
        try { // only a real, decodable picture may become a post
            if (decode(image) == null) {
                return;
            }
        } catch (IOException | RuntimeException x) {
            return;
        }
        create(p, u.caption, image);
    }

    /**
     * Decodes a picture, or gives null when no reader knows it or its header declares a side over
     * 2048 px. The size is read before any pixel, so a small file cannot make a huge raster.
     */
    static java.awt.image.BufferedImage decode(byte[] data) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                // Forward-only reading with metadata ignored; only the first matching reader is
                // tried.
                reader.setInput(in, true, true);
                return reader.getWidth(0) > 2048 || reader.getHeight(0) > 2048 ? null : reader.read(0);
            } finally {
                reader.dispose();
            }
        }
    }

    private static void create(ServerPlayer p, String caption, byte[] image) {
        long now = System.currentTimeMillis();
        Long last = lastPost.get(p.m_20148_());
        // Posts closer than 20000 ms apart are refused with a status message; the time is stored
        // before the image write, so a failed write still starts the wait.
        if (last != null && now - last < 20_000) {
            p.m_5661_(Component.m_237115_("message.maksplayer.feed_wait"), true);
            return;
        }
        lastPost.put(p.m_20148_(), now);
        MinecraftServer s = p.f_8924_;
        Store st = store(s);

        Post post = new Post();
        post.id = st.nextId++;
        post.author = p.m_36316_().getName();
        post.caption = caption;
        post.time = now;
        post.photo = image != null;
        if (image != null) {
            try {
                Files.createDirectories(dir(s));
                Files.write(dir(s).resolve("post_" + post.id + ".img"), image);
            } catch (IOException x) {
                // A failed image write keeps the post as text only rather than dropping it.
                post.photo = false;
            }
        }
        st.posts.add(0, post);
        // Example: with 100 posts, a new one makes 101, so the post at index 100 (the oldest) is
        // removed and its file deleted.
        while (st.posts.size() > MAX_POSTS) { // keep the wall bounded
            Post old = st.posts.remove(st.posts.size() - 1);
            try {
                Files.deleteIfExists(dir(s).resolve("post_" + old.id + ".img"));
            } catch (IOException ignored) {
            }
        }
        save(s);
        // The poster gets the first page, now showing the new post at the top.
        list(p, 0);
        // Tell everyone else with a phone, quietly.
        for (ServerPlayer o : s.m_6846_().m_11314_()) {
            if (o != p && RadioSource.hasPhone(o)) {
                o.m_5661_(Component.m_237110_("message.maksplayer.feed_new",
                        post.author), true);
            }
        }
    }

    // ---- read / social --------------------------------------------------------------------------

    static void list(ServerPlayer p, int offset) {
        if (!RadioSource.hasPhone(p)) {
            return;
        }
        Store st = store(p.f_8924_);
        int page = 10;
        // Clamps the offset into the list: with 25 posts and offset 30 it becomes 24, showing one
        // post; with no posts it becomes 0 and an empty page with total 0 is sent.
        int off = Math.max(0, Math.min(offset, Math.max(0, st.posts.size() - 1)));
        List<String> out = new ArrayList<>();
        String me = p.m_36316_().getName();
        for (int i = off; i < Math.min(st.posts.size(), off + page); i++) {
            Post post = st.posts.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", post.id);
            o.addProperty("author", post.author);
            o.addProperty("caption", post.caption);
            o.addProperty("time", post.time);
            o.addProperty("photo", post.photo);
            o.addProperty("likes", post.likes.size());
            o.addProperty("liked", post.likes.contains(me));
            JsonArray cs = new JsonArray();
            // Only the last 8 comments are sent: with 12 comments the loop starts at index 4.
            for (int c = Math.max(0, post.comments.size() - 8); c < post.comments.size(); c++) {
                String[] cm = post.comments.get(c);
                JsonObject co = new JsonObject();
                co.addProperty("who", cm[0]);
                co.addProperty("text", cm[1]);
                cs.add(co);
            }
            o.add("comments", cs);
            out.add(o.toString());
        }
        send(p, new PlayerNetwork.FeedList(st.posts.size(), off, out));
    }

    static void act(ServerPlayer p, PlayerNetwork.FeedAct m) {
        if (!RadioSource.hasPhone(p)) {
            return;
        }
        MinecraftServer s = p.f_8924_;
        Store st = store(s);
        String me = p.m_36316_().getName();
        // Posts are matched by id; an unknown id does nothing and saves nothing.
        for (Post post : st.posts) {
            if (post.id != m.post()) {
                continue;
            }
            switch (m.op()) {
                case 0 -> { // like / unlike
                    // remove returns false when this player had not liked the post, so the same op
                    // toggles the like on and off.
                    if (!post.likes.remove(me)) {
                        post.likes.add(me);
                        // A like from someone else notifies the author.
                        ServerPlayer author = s.m_6846_().m_11255_(post.author);
                        if (author != null && author != p) {
                            author.m_5661_(Component.m_237110_(
                                    "message.maksplayer.feed_liked", me), true);
                        }
                    }
                }
                case 1 -> { // comment
                    String text = m.text().replaceAll("[\\p{Cntrl}]", " ").strip();
                    // Comments stop at 200 per post, and each text is cut to 150 characters.
                    if (!text.isEmpty() && post.comments.size() < 200) {
                        post.comments.add(new String[] {me, text.length() > 150
                                ? text.substring(0, 150) : text});
                    }
                }
                case 2 -> { // delete: author or operator only
                    if (post.author.equals(me) || p.m_20310_(2)) {
                        // Removing inside the loop is safe here only because the method returns
                        // right after, before the iterator is used again.
                        st.posts.remove(post);
                        try {
                            Files.deleteIfExists(dir(s).resolve("post_" + post.id + ".img"));
                        } catch (IOException ignored) {
                        }
                    }
                }
                default -> {
                }
            }
            // Saved for any matched post, even when the op changed nothing.
            save(s);
            return;
        }
    }

    static void photo(ServerPlayer p, int postId) {
        if (!RadioSource.hasPhone(p)) {
            return;
        }
        try {
            Path file = dir(p.f_8924_).resolve("post_" + postId + ".img");
            if (!Files.isRegularFile(file) || Files.size(file) > 24000L * 12) {
                return;
            }
            byte[] all = Files.readAllBytes(file);
            // Ceiling division: a 50000-byte file gives (50000 + 23999) / 24000 = 3 chunks,
            // covering bytes 0-24000, 24000-48000 and 48000-50000.
            int total = (all.length + 23999) / 24000;
            for (int i = 0; i < total; i++) {
                send(p, new PlayerNetwork.FeedPhoto(postId, i, total,
                        java.util.Arrays.copyOfRange(all, 24000 * i,
                                Math.min(all.length, 24000 * (i + 1)))));
            }
        } catch (IOException ignored) {
        }
    }

    // ---- high scores ----------------------------------------------------------------------------

    /** Records a player's best score on a board, then sends the leaderboard back. */
    static void score(ServerPlayer p, String board, int value) {
        // Values stay within 1 to 1000000, so the subtraction comparator in scores cannot
        // overflow.
        if (!board.matches("[a-z0-9]{1,16}") || value <= 0 || value > 1_000_000) {
            return;
        }
        MinecraftServer s = p.f_8924_;
        Map<String, Integer> scores = store(s).scores.computeIfAbsent(board, k -> new LinkedHashMap<>());
        String me = p.m_36316_().getName();
        // Only a higher score replaces the stored best; the leaderboard is sent back either way.
        if (scores.getOrDefault(me, 0) < value) {
            scores.put(me, value);
            // At 51 entries the lowest score is removed, which can be the entry just added if it
            // is the smallest.
            if (scores.size() > 50) { // keep the table bounded
                scores.remove(scores.entrySet().stream()
                        .min(Map.Entry.comparingByValue()).get().getKey());
            }
            save(s);
        }
        scores(p, board);
    }

    /**
     * Sends at most the 10 highest as name:value strings, highest first; an unknown board gives an
     * empty list.
     */
    static void scores(ServerPlayer p, String board) {
        Map<String, Integer> scores = store(p.f_8924_).scores.getOrDefault(board, Map.of());
        List<String> top = scores.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(10)
                .map(e -> e.getKey() + ":" + e.getValue())
                .toList();
        send(p, new PlayerNetwork.Scores(board, new ArrayList<>(top)));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clearing the cache forces the next server to reload from its own save, and clearing the
        // maps drops unfinished uploads and resets every posting wait.
        store = null;
        storeServer = null;
        uploads.clear();
        lastPost.clear();
    }

    private PhoneFeed() {
    }
}
