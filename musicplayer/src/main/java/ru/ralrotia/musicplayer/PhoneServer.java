/*
 * Runs the server side of the phone apps. It relays chat messages and chunked media to online
 * recipients, and answers requests for weather, nearby villages and a friends list. It also drives
 * a flashlight that places light blocks, pings for lost phones and manages voice calls. Each
 * request handler first checks that the sender has a phone and is under a per-player rate limit,
 * then replies over PlayerNetwork.CHANNEL. State lives in static maps keyed by player UUID (rate,
 * lights, flashOn, calls). The server tick advances the flashlight, the lost-phone scan and call
 * timeouts, while logout and server stop clear that state.
 */
package ru.ralrotia.musicplayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** Server half of the Music Player phone apps; each service is rate-limited
 * per player. */
@Mod.EventBusSubscriber(modid = "maksplayer")
public final class PhoneServer {

    private PhoneServer() {}

    /* ---- rate limits: slot → {window start, count in window} ---- */

    private static final Map<UUID, long[]> rate = new HashMap<>();

    /**
     * Fixed-window limiter: each player gets 16 longs, read as 8 slots of {window start, count},
     * so slot must be 0..7 (0..5 are used here). A fresh array has start 0, so the first call
     * always opens a new window. A request adds cost to the count and is refused, uncounted, if
     * the total would exceed maxPerWindow. Example: slot 0 allows 6 messages per 3000 ms, so a 7th
     * message within 3 s returns false.
     */
    private static boolean allow(ServerPlayer p, int slot, long cost, long maxPerWindow, long windowMs) {
        long now = System.currentTimeMillis();
        long[] counters = rate.computeIfAbsent(p.m_20148_(), id -> new long[16]);
        // Once more than windowMs has passed since the window opened, start a new window at now
        // with a zero count.
        if (now - counters[slot * 2] > windowMs) { counters[slot * 2] = now; counters[slot * 2 + 1] = 0; }
        // Checked before adding, so a refused request does not eat into the allowance.
        if (counters[slot * 2 + 1] + cost > maxPerWindow) return false;
        counters[slot * 2 + 1] += cost;
        return true;
    }

    /* ---- messages ---- */

    private static void send(ServerPlayer to, Object packet) {
        PlayerNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> to), packet);
    }

    /**
     * Null for a null or blank name, otherwise the lookup result, which callers null-check before
     * use.
     */
    private static ServerPlayer player(MinecraftServer server, String name) {
        return name == null || name.isBlank() ? null : server.m_6846_().m_11255_(name);
    }

    private static void tell(ServerPlayer to, String key, Object... args) {
        to.m_5661_(Component.m_237110_(key, args), true);
    }

    /** Online recipients from a comma-joined name list, case-insensitively
     * de-duplicated, sender excluded; offline names simply don't appear. */
    private static List<ServerPlayer> recipients(ServerPlayer from, String to) {
        List<ServerPlayer> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String raw : to.split(",")) {
            String name = raw.trim();
            // Skips empty entries and names already seen ignoring case, so "Alex, alex ,Bob"
            // yields at most Alex and Bob. The name is added to seen before the size test, so from
            // the 17th distinct name onward every new name is dropped.
            if (name.isEmpty() || !seen.add(name.toLowerCase()) || seen.size() > 16) continue;
            ServerPlayer target = player(from.f_8924_, name);
            // Identity check excludes the sender even if they list their own name.
            if (target != null && target != from) out.add(target);
        }
        return out;
    }

    /** Member roster for group chats: the sender plus the named recipients;
     * empty for direct chats. */
    private static String members(ServerPlayer from, String chat, String to) {
        // Group chat ids start with "g:"; the roster is the sender's name plus the raw, untrimmed
        // to string, e.g. Alex and "Bob,Cy" give "Alex,Bob,Cy".
        return chat.startsWith("g:") ? from.m_36316_().getName() + "," + to : "";
    }

    static void message(ServerPlayer from, PlayerNetwork.MsgSend pkt) {
        // Slot 0: at most 6 messages per 3 s per sender.
        if (!RadioSource.hasPhone(from) || !allow(from, 0, 1, 6, 3000)) return;
        // Control characters become spaces before stripping, so text made only of control
        // characters ends up empty and is dropped.
        String text = pkt.text().replaceAll("[\\p{Cntrl}]", " ").strip();
        if (text.isEmpty()) return;
        // Cap at 200 UTF-16 chars.
        if (text.length() > 200) text = text.substring(0, 200);

        // Chat ids that are not group ids become "", which also blanks the title and roster sent
        // below, so direct messages carry neither.
        String chat = pkt.chat().startsWith("g:") ? pkt.chat() : "";
        List<ServerPlayer> to = recipients(from, pkt.to());
        // No online recipient: the sender gets a notice naming the raw to string and nothing is
        // sent.
        if (to.isEmpty()) { tell(from, "message.maksplayer.share_offline", pkt.to()); return; }
        String members = members(from, chat, pkt.to());
        for (ServerPlayer target : to) send(target,
                new PlayerNetwork.MsgIn(chat, from.m_36316_().getName(), chat.isEmpty() ? "" : pkt.title(), members, text));
    }

    /**
     * One chunk of a media upload. A media item may have 1..20 chunks with index below total, kind
     * must be 0 or 1, and each chunk holds at most 24000 bytes, so one item tops out at 480,000
     * bytes. Slot 2 charges the byte count, allowing 3,000,000 bytes per 60 s.
     */
    static void media(ServerPlayer from, PlayerNetwork.MediaUp pkt) {
        if (!RadioSource.hasPhone(from)
                || pkt.total() < 1 || pkt.total() > 20
                || pkt.index() < 0 || pkt.index() >= pkt.total()
                || pkt.kind() < 0 || pkt.kind() > 1
                || pkt.data().length > 24000
                || !allow(from, 2, pkt.data().length, 3_000_000L, 60_000L)) return;
        String chat = pkt.chat().startsWith("g:") ? pkt.chat() : "";
        List<ServerPlayer> to = recipients(from, pkt.to());
        if (to.isEmpty()) {
            // Only chunk 0 reports offline recipients, so a 20-chunk upload yields one notice, not
            // 20.
            if (pkt.index() == 0) tell(from, "message.maksplayer.share_offline", pkt.to());
            return;
        }
        String members = members(from, chat, pkt.to());
        // Chunks are forwarded unchanged with their id, index and total.
        for (ServerPlayer target : to) send(target, new PlayerNetwork.MediaIn(
                chat, from.m_36316_().getName(), chat.isEmpty() ? "" : pkt.title(), members, pkt.kind(), pkt.id(),
                pkt.index(), pkt.total(), pkt.data()));
    }

    static void weather(ServerPlayer from) {
        // Slot 4: 4 requests per 2 s.
        if (!RadioSource.hasPhone(from) || !allow(from, 4, 1, 4, 2000)) return;
        ServerLevel level = from.m_284548_();
        int clear = 0, rain = 0, thunder = 0;
        // The three durations stay 0 when the level data is not a ServerLevelData.
        if (level.m_6106_() instanceof ServerLevelData levelData) {
            clear = levelData.m_6531_();
            rain = levelData.m_6558_();
            thunder = levelData.m_6537_();
        }
        boolean cycle = level.m_46469_().m_46207_(GameRules.f_46150_);
        send(from, new PlayerNetwork.Weather(
                level.m_46471_(), level.m_46470_(), rain, thunder, clear, cycle));
    }

    /* ---- Living Village reflection bridge ---- */

    /** Up to eight nearest villages as JSON, each with its last six events;
     * a single {"missing":true} entry when Living Village is not installed. */
    static void villages(ServerPlayer from) {
        // Slot 5: 3 requests per 3 s. The other mod's classes are reached only through reflection,
        // so this compiles and runs without it.
        if (!RadioSource.hasPhone(from) || !allow(from, 5, 1, 3, 3000)) return;
        List<String> out = new ArrayList<>();
        try {
            // Probe for the mod; a ClassNotFoundException here leads to the missing marker.
            Class.forName("ru.ralrotia.village.Villages");
            Class<?> dataClass = Class.forName("ru.ralrotia.village.Villages$Data");
            Method get = dataClass.getDeclaredMethod("get", ServerLevel.class);
            // The get method may be non-public, so access is forced before invoking it statically.
            get.setAccessible(true);
            Object data = get.invoke(null, from.m_284548_());
            Map<?, ?> byId = (Map<?, ?>) dataClass.getField("villages").get(data);
            List<Object> nearest = new ArrayList<>(byId.values());
            // Sorting by squared distance gives the same order as by true distance.
            nearest.sort((x, y) -> Double.compare(dist(from, x), dist(from, y)));
            for (Object village : nearest.subList(0, Math.min(8, nearest.size()))) {
                JsonObject json = new JsonObject();
                json.add("title",
                        Component.Serializer.m_130716_((Component) village.getClass().getMethod("title").invoke(village)));
                BlockPos center = (BlockPos) village.getClass().getField("center").get(village);
                json.addProperty("x", center.m_123341_());
                json.addProperty("z", center.m_123343_());
                // Square root of the squared distance, truncated to whole blocks.
                json.addProperty("dist", (int) Math.sqrt(dist(from, village)));
                json.addProperty("level", village.getClass().getField("level").getInt(village));
                json.addProperty("built", (Integer) village.getClass().getMethod("builtCount").invoke(village));
                JsonArray events = new JsonArray();
                List<?> log = (List<?>) village.getClass().getField("events").get(village);
                // Walks the log from its end, newest first, taking at most six; a log of 10
                // entries yields indices 9 down to 4.
                for (int i = log.size() - 1; i >= Math.max(0, log.size() - 6); i--) {
                    Object event = log.get(i);
                    String key = (String) event.getClass().getMethod("key").invoke(event);
                    String[] args = (String[]) event.getClass().getMethod("args").invoke(event);
                    long day = (Long) event.getClass().getMethod("day").invoke(event);
                    JsonObject entry = new JsonObject();
                    entry.addProperty("day", day);
                    entry.add("text", Component.Serializer.m_130716_(Component.m_237110_(key, (Object[]) args)));
                    events.add(entry);
                }
                json.add("events", events);
                out.add(json.toString());
            }
        } catch (ClassNotFoundException e) {
            // The reply becomes exactly one {"missing":true} entry.
            out.clear();
            out.add("{\"missing\":true}");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LogUtils.getLogger().warn("Music Player: could not read Living Village data: {}", e.toString());
        }
        // A reply is always sent, possibly an empty list.
        send(from, new PlayerNetwork.VillageInfo(out));
    }

    /** Squared horizontal-ish distance from the player to a village centre. */
    private static double dist(ServerPlayer p, Object village) {
        try {
            BlockPos center = (BlockPos) village.getClass().getField("center").get(village);
            // Uses the player's own Y for the target, so height difference does not count.
            return p.m_20275_(center.m_123341_() + 0.5, p.m_20186_(), center.m_123343_() + 0.5);
        } catch (ReflectiveOperationException e) {
            // Unreadable villages get a huge distance and sort last.
            return 1E12;
        }
    }

    /* ---- flashlight ---- */

    /** A placed light block and the level it is in. */
    private record Light(ServerLevel level, BlockPos pos) {}
    /**
     * Current light per player; record equality on level and pos lets tickFlash skip unchanged
     * positions.
     */
    private static final Map<UUID, Light> lights = new HashMap<>();
    /**
     * Players with the flashlight switched on; the block itself is placed by tickFlash, not here.
     */
    private static final Set<UUID> flashOn = new HashSet<>();

    /**
     * Turning on only marks the player, and the light appears on a later even tick. Turning off
     * also removes the placed block at once.
     */
    static void flash(ServerPlayer from, boolean on) {
        if (on) flashOn.add(from.m_20148_());
        else {
            flashOn.remove(from.m_20148_());
            clearLight(from.m_20148_());
        }
    }

    /**
     * The block is reset only if the position passes the level check and still holds a light
     * block, so anything placed there since is left alone.
     */
    private static void clearLight(UUID holder) {
        Light at = lights.remove(holder);
        if (at != null && at.level().m_46805_(at.pos())
                && at.level().m_8055_(at.pos()).m_60713_(Blocks.f_152480_)) at.level().m_7731_(at.pos(), Blocks.f_50016_.m_49966_(), 3);
    }

    /**
     * True when the phone is in either hand.
     */
    private static boolean holdingPhone(ServerPlayer p) {
        Item phone = MaksPlayer.PHONE.get();
        return p.m_21205_().m_150930_(phone) || p.m_21206_().m_150930_(phone);
    }

    private static void tickFlash(MinecraftServer server) {
        // Iterates a copy because offline players are removed from flashOn inside the loop.
        for (UUID id : new ArrayList<>(flashOn)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) {
                flashOn.remove(id);
                clearLight(id);
                continue;
            }
            ServerLevel level = p.m_284548_();
            BlockPos want = null;
            // Spectators and players not holding a phone get no light, leaving want null so any
            // old light is cleared.
            if (holdingPhone(p) && !p.m_5833_()) {
                // Traces 14 blocks. A block hit targets the neighbour on the struck face,
                // otherwise the point 14 blocks along the look vector from the eyes.
                HitResult hit = p.m_19907_(14.0, 0.0f, false);
                BlockPos at = hit instanceof BlockHitResult bhr && hit.m_6662_() == HitResult.Type.BLOCK
                        ? bhr.m_82425_().m_121945_(bhr.m_82434_())
                        : BlockPos.m_274446_(p.m_146892_().m_82549_(p.m_20154_().m_82490_(14.0)));
                BlockState there = level.m_8055_(at);
                // Placed only where the state passes m_60795_ or a light block already stands;
                // otherwise want stays null.
                if (there.m_60795_() || there.m_60713_(Blocks.f_152480_)) want = at;
            }
            // Same level and position as the stored light: nothing to do, which avoids re-placing
            // the block every other tick.
            if (new Light(level, want).equals(lights.get(id))) continue;
            // The old block is removed before the new one is placed, so a player never owns two
            // lights.
            clearLight(id);
            if (want != null) {
                // Light level 14; the stored Light records where to clean up later.
                level.m_7731_(want, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 14), 3);
                lights.put(id, new Light(level, want));
            }
        }
    }

    /** Tags carried phones with their owner; a phone lying near an owner who
     * carries none is made to glow and pings with its distance. */
    private static void tickLostPhones(MinecraftServer server) {
        // Runs every 40 ticks, so a lost phone keeps glowing and pinging at that pace. The search
        // box is the player's bounding box grown by 96 blocks. Only item entities whose Owner tag
        // matches this player's UUID count, and only the first match is pinged.
        Item phone = MaksPlayer.PHONE.get();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            ItemStack carried = RadioSource.phoneStack(p);
            if (!carried.m_41619_()) {
                // The Owner tag is written only when absent, so a phone keeps the first UUID put
                // on it even in another player's hands.
                if (!carried.m_41784_().m_128403_("Owner")) carried.m_41784_().m_128362_("Owner", p.m_20148_());
                continue;
            }
            AABB around = p.m_20191_().m_82400_(96.0);
            List<ItemEntity> drops = p.m_284548_().m_6443_(ItemEntity.class, around,
                    e -> e.m_32055_().m_150930_(phone) && e.m_32055_().m_41782_()
                            && e.m_32055_().m_41783_().m_128403_("Owner")
                            && e.m_32055_().m_41783_().m_128342_("Owner").equals(p.m_20148_()));
            if (drops.isEmpty()) continue;
            ItemEntity drop = drops.get(0);
            drop.m_146915_(true);
            p.m_284548_().m_6263_(null, drop.m_20185_(), drop.m_20186_(), drop.m_20189_(),
                    SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 1.0f, 1.6f);
            // Square root of the squared distance, truncated to whole blocks for the message.
            int blocks = (int) Math.sqrt(p.m_20280_(drop));
            p.m_5661_(Component.m_237110_("message.maksplayer.lost_phone", blocks), true);
        }
    }

    /** Other online players (spectators excluded, at most 64) with their
     * dimension, block position, whether they carry a phone and the title of
     * the track in their phone's or their own session, if any. */
    static void friends(ServerPlayer from) {
        // Slot 1: 3 requests per 2 s.
        if (!RadioSource.hasPhone(from) || !allow(from, 1, 1, 3, 2000)) return;
        List<PlayerNetwork.Friend> out = new ArrayList<>();
        for (ServerPlayer p : from.f_8924_.m_6846_().m_11314_()) {
            if (p == from || p.m_5833_()) continue;
            String station = "";
            // The phone's session is tried before the player's own; the first session found
            // supplies the title, else it stays "".
            for (BlockPos key : new BlockPos[] { RadioSource.phoneKey(p), RadioSource.key(p) }) {
                PlayerServer.Session session =
                        PlayerServer.sessions.get(new PlayerServer.Key(p.m_9236_().m_46472_().m_135782_(), key));
                if (session != null) { station = session.track().title(); break; }
            }
            // Coordinates are floored, so -0.5 becomes -1 rather than 0.
            out.add(new PlayerNetwork.Friend(p.m_36316_().getName(), p.m_9236_().m_46472_().m_135782_().toString(),
                    (int) Math.floor(p.m_20185_()),
                    (int) Math.floor(p.m_20186_()),
                    (int) Math.floor(p.m_20189_()),
                    RadioSource.hasPhone(p), station.length() > 80
                            ? station.substring(0, 80) : station));
            // Checked after adding, so the list stops at exactly 64.
            if (out.size() >= 64) break;
        }
        send(from, new PlayerNetwork.FriendsList(out));
    }

    /* ---- Raccoon Voice calls ---- */

    static final int IDLE = 0, OUTGOING = 1, INCOMING = 2, ACTIVE = 3;

    /**
     * One Call object is stored in calls under both participants' UUIDs. since holds the dial time
     * while ringing and is reset on accept, so it serves both the 30 s ring timeout and the talk
     * duration.
     */
    static final class Call {
        final UUID caller, callee;
        final String callerName, calleeName;
        boolean active;
        long since = System.currentTimeMillis();
        Call(ServerPlayer caller, ServerPlayer callee) {
            this.caller = caller.m_20148_();
            this.callee = callee.m_20148_();
            this.callerName = caller.m_36316_().getName();
            this.calleeName = callee.m_36316_().getName();
        }
        /**
         * Any UUID other than the caller maps to the caller.
         */
        UUID other(UUID me) { return me.equals(caller) ? callee : caller; }
        String otherName(UUID me) { return me.equals(caller) ? calleeName : callerName; }
    }

    private static final Map<UUID, Call> calls = new HashMap<>();

    static boolean voiceAvailable() {
        try { Class.forName("ru.ralrotia.raccoonvoice.api.VoiceCalls"); return true; }
        catch (ClassNotFoundException | LinkageError e) { return false; }
    }

    /** Calls a static method of Raccoon Voice's call API by reflection, so the
     * mod runs without it. */
    private static void voice(String method, UUID a, UUID b) {
        // With b null the one-argument overload is used. Failures are logged and swallowed, so
        // call state proceeds even if the voice link fails.
        try {
            Class<?> api = Class.forName("ru.ralrotia.raccoonvoice.api.VoiceCalls");
            if (b == null) api.getMethod(method, UUID.class).invoke(null, a);
            else api.getMethod(method, UUID.class, UUID.class).invoke(null, a, b);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            LogUtils.getLogger().warn("Music Player: Raccoon Voice call bridge failed: {}", e.toString());
        }
    }

    /**
     * op 0 dials nameOrEmpty and op 1 accepts a ringing call. Any other value ends the player's
     * current call.
     */
    static void call(ServerPlayer from, int op, String nameOrEmpty) {
        Call current = calls.get(from.m_20148_());
        switch (op) {
            case 0 -> { // dial
                // A player already in a call cannot dial. The slot 3 limit of 3 dials per 10 s is
                // taken before the phone check, so a dial without a phone still uses it up.
                if (current != null || !allow(from, 3, 1, 3, 10_000)) return;
                if (!RadioSource.hasPhone(from)) return;
                if (!voiceAvailable()) {
                    from.m_5661_(Component.m_237115_("message.maksplayer.call_no_voice"), false);
                    return;
                }
                ServerPlayer callee = player(from.f_8924_, nameOrEmpty);
                if (callee == null || callee == from) {
                    tell(from, "message.maksplayer.share_offline", nameOrEmpty);
                    return;
                }
                // A callee already in any call, ringing or active, is busy.
                if (calls.containsKey(callee.m_20148_())) { tell(from, "message.maksplayer.call_busy", callee.m_36316_().getName()); return; }
                if (!RadioSource.hasPhone(callee)) { tell(from, "message.maksplayer.call_no_phone", callee.m_36316_().getName()); return; }
                Call call = new Call(from, callee);
                // Registered under both UUIDs so either side finds it by its own id.
                calls.put(from.m_20148_(), call);
                calls.put(callee.m_20148_(), call);
                send(from, new PlayerNetwork.CallState(OUTGOING, call.calleeName, call.callee));
                send(callee, new PlayerNetwork.CallState(INCOMING, call.callerName, call.caller));
                // Clickable chat buttons that run the accept and decline subcommands for the
                // callee.
                MutableComponent accept = Component.m_237115_("message.maksplayer.call_accept")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/maksplayer call accept")));
                MutableComponent decline = Component.m_237115_("message.maksplayer.call_decline")
                        .m_130938_(style -> style.m_131140_(ChatFormatting.RED).m_131136_(true)
                                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/maksplayer call decline")));
                callee.m_213846_(Component.m_237110_("message.maksplayer.call_incoming", call.callerName)
                        .m_130940_(ChatFormatting.AQUA).m_130946_(" ").m_7220_(accept).m_130946_(" ").m_7220_(decline));
            }
            case 1 -> { // accept
                // Only the callee of a still-ringing call can accept; the caller's accept is
                // ignored.
                if (current == null || current.active || !current.callee.equals(from.m_20148_())) return;
                current.active = true;
                // Restart the clock so the reported duration counts from answering.
                current.since = System.currentTimeMillis();
                voice("link", current.caller, current.callee);
                ServerPlayer caller = from.f_8924_.m_6846_().m_11259_(current.caller);
                // The caller may have gone offline; the callee still gets ACTIVE.
                if (caller != null) send(caller, new PlayerNetwork.CallState(ACTIVE, current.calleeName, current.callee));
                send(from, new PlayerNetwork.CallState(ACTIVE, current.callerName, current.caller));
            }
            // Any op other than 0 or 1 hangs up.
            default -> { // end
                // Ended by this player, which selects the declined message in end when the callee
                // hangs up a ringing call.
                if (current != null) end(from.f_8924_, current, from.m_20148_());
            }
        }
    }

    private static void end(MinecraftServer server, Call call, UUID by) {
        // Two-argument remove deletes an entry only if it still maps to this call, so a newer call
        // is never dropped.
        calls.remove(call.caller, call);
        calls.remove(call.callee, call);
        if (call.active) voice("unlink", call.caller, null);
        // -1 marks a call that was never answered. Example: 125 s formats as "2:05".
        long seconds = call.active ? (System.currentTimeMillis() - call.since) / 1000L : -1;
        for (UUID id : new UUID[] { call.caller, call.callee }) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null) continue;
            // Every participant still online is returned to IDLE, whoever ended the call.
            send(p, new PlayerNetwork.CallState(IDLE, call.otherName(id), call.other(id)));
            if (seconds >= 0) tell(p, "message.maksplayer.call_ended",
                    String.format("%d:%02d", seconds / 60, seconds % 60));
            else if (id.equals(call.caller) && by != null && !by.equals(id)) // callee declined a ringing call
                tell(p, "message.maksplayer.call_declined", call.calleeName);
            else if (id.equals(call.callee) && by == null) // ended by the server while still ringing
                tell(p, "message.maksplayer.call_missed", call.callerName);
        }
    }

    /* ---- maintenance ---- */

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent ev) {
        // Work runs once per tick, in the END phase.
        if (ev.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ev.getServer();
        // The flashlight updates every 2 ticks and the lost-phone scan every 40.
        if (!flashOn.isEmpty() && server.m_129921_() % 2 == 0) tickFlash(server);
        if (server.m_129921_() % 40 == 0) tickLostPhones(server);
        // Call checks run every 10 ticks and only when a call exists.
        if (calls.isEmpty() || server.m_129921_() % 10 != 0) return;
        long now = System.currentTimeMillis();
        List<Call> ended = new ArrayList<>();
        for (Call call : calls.values()) {
            // Each call appears twice in values(), so it is collected once.
            if (ended.contains(call)) continue;
            ServerPlayer a = server.m_6846_().m_11259_(call.caller);
            ServerPlayer b = server.m_6846_().m_11259_(call.callee);
            // A call ends when either side is offline or lacks a phone, or when it has rung for
            // more than 30 s.
            if (a == null || b == null || !RadioSource.hasPhone(a) || !RadioSource.hasPhone(b)
                    || (!call.active && now - call.since > 30_000)) ended.add(call);
        }
        // Ended after the loop because end removes entries from calls.
        for (Call call : ended) end(server, call, null);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent ev) {
        Call call = calls.get(ev.getEntity().m_20148_());
        // Ended with the leaving player as by, so a callee who logs out while ringing shows as a
        // decline to the caller.
        if (call != null && ev.getEntity() instanceof ServerPlayer p) end(p.f_8924_, call, p.m_20148_());
        rate.remove(ev.getEntity().m_20148_());
        flashOn.remove(ev.getEntity().m_20148_());
        clearLight(ev.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent ev) {
        // Active calls are unlinked before the map is cleared. The static maps outlive the server
        // instance, so they are reset here.
        for (Call call : new ArrayList<>(calls.values()))
            if (call.active) voice("unlink", call.caller, null);
        calls.clear();
        rate.clear();
        flashOn.clear();
        lights.clear();
    }
}
