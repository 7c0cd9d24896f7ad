/*
 * Runs server-side music playback: one Session per dimension-and-position Key lives in the
 * sessions map, started and steered by client control packets, block buttons and the share/listen
 * commands. A server tick every 10 ticks drops sessions whose source is gone, advances or ends
 * finished tracks, rescans amplifiers and recomputes which players hear each session. Playback
 * position is never stored; it is derived from a nanoTime start point, and every restart or seek
 * takes a new revision from a shared counter. Players entering a session's listener set get a
 * State packet and players leaving it get a stopped packet. Starting playback always asks
 * ServerTransfers.prepare first. The static maps are emptied when the server stops.
 */
package ru.ralrotia.musicplayer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "maksplayer")
public final class PlayerServer {
    /**
     * Audible radius in blocks; callers compare it squared against squared distances, so 100 means
     * 10000.
     */
    public static final int RADIUS = 100;
    /**
     * Active sessions keyed by dimension id and position; for portable sources the position comes
     * from RadioSource.key or phoneKey, so those keys must be built the same way everywhere.
     */
    static final Map<Key, Session> sessions = new HashMap<Key, Session>();
    /**
     * Global counter behind Session.revision, so every restart or seek in any session gets a
     * revision no other session has used.
     */
    private static long serial;

    /** Снятие носимого проигрывателя: сессия останавливается сразу. */
    static void removeWearable(Player player) {
        // The key must be built exactly as for the player's portable source, or the lookup misses
        // the running session.
        Key key = new Key(player.m_9236_().m_46472_().m_135782_(), RadioSource.key(player));
        Session session = sessions.remove(key);
        if (session != null) stop(session);
        if (player instanceof ServerPlayer serverPlayer) {
            // Pending transfers at that position are cancelled even when no session was running.
            ServerTransfers.cancelAt(serverPlayer, key.pos());
        }
    }

    /**
     * Distance is measured from the block centre. Example: block (10,64,10) and player
     * (10.5,64.5,110.5) give dz=100, and 10000 <= 10000, so that is still in range.
     */
    static boolean inRange(double x, double y, double z, BlockPos pos) {
        double dx = x - pos.m_123341_() - 0.5;
        double dy = y - pos.m_123342_() - 0.5;
        double dz = z - pos.m_123343_() - 0.5;
        return dx * dx + dy * dy + dz * dz <= (double) RADIUS * RADIUS;
    }

    static boolean audible(Session session, ServerPlayer player) {
        // A player in another level never hears the session, whatever the coordinates.
        if (player.m_284548_() != session.level) return false;
        if (!RadioSource.portable(session.pos)) {
            if (inRange(player.m_20185_(), player.m_20186_(), player.m_20189_(), session.pos)) {
                return true;
            }
            // Each amplifier found by the tick scan is a further centre with the same RADIUS, so
            // amps extend a fixed player's reach.
            for (BlockPos amp : session.amps) {
                if (inRange(player.m_20185_(), player.m_20186_(), player.m_20189_(), amp)) return true;
            }
            return false;
        }
        // Носимый проигрыватель: в наушниках слышит только обладатель, без гарнитуры — рядом.
        Player carrier = RadioSource.carrier(session.level, session.pos);
        // A phone on loudspeaker is heard within 24 blocks of the carrier, compared squared as
        // 576; without loudspeaker only the carrier hears it.
        if (carrier != null && RadioSource.phone(session.pos)) {
            // Телефон: слышен только владельцу — если громкая связь включена, ещё рядом.
            return player == carrier || (RadioSource.speaker(RadioSource.phoneStack(carrier))
                    && player.m_20280_(carrier) <= 24.0D * 24.0D);
        }
        if (carrier != null && Items.wearingHeadphones(carrier)) return player == carrier;
        // Without headphones anyone within RADIUS of the carrier hears it; if no carrier is found,
        // nobody does.
        return carrier != null && player.m_20280_(carrier) <= (double) RADIUS * RADIUS;
    }

    /**
     * Handles one client control packet in a fixed order: access check, lock check, the m_5833_
     * early return, then theme, form, PIN and speaker actions that need no session, then PLAY,
     * STOP and SYNC, and finally actions that need a running session.
     */
    public static void control(ServerPlayer player, PlayerNetwork.Control control) {
        ServerLevel level = player.m_284548_();
        BlockPos pos = control.pos();
        // A portable source needs the player to own it; a block needs a squared distance to its
        // centre of at most 64 (8 blocks), a passing m_46805_ check and a music block state.
        boolean portableAccess = RadioSource.portable(pos) && RadioSource.owns(player, pos);
        boolean blockAccess = !RadioSource.portable(pos)
                && player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0
                && level.m_46805_(pos)
                && RadioSource.musicBlock(level.m_8055_(pos));
        if (!(portableAccess || blockAccess)) return;
        // Чужой заблокированный проигрыватель: разрешён только запрос состояния.
        if (!RadioSource.portable(pos) && control.action() != PlayerNetwork.SYNC
                && level.m_7702_(pos) instanceof MaksPlayer.RadioEntity entity
                && !entity.canControl(player)) {
            player.m_5661_(Component.m_237110_("message.maksplayer.locked", entity.ownerName), true);
            return;
        }
        // A player for whom m_5833_ is true is turned away here, SYNC included.
        if (player.m_5833_()) return;
        if (control.action() == PlayerNetwork.THEME) {
            if (RadioSource.phone(pos)) {
                ItemStack stack = RadioSource.phoneStack(player);
                if (!stack.m_41619_()) {
                    // floorMod keeps any index, negative too, in 0..COUNT-1; the click pitch rises
                    // 0.08 per theme, so theme 5 gives 1.2.
                    int theme = Math.floorMod(control.index(), RadioTheme.COUNT);
                    RadioTheme.set(stack, theme);
                    player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.5F, 0.8F + theme * 0.08F);
                }
                return;
            }
            if (RadioSource.portable(pos)) {
                // For a portable player the theme is written to the item in slot 0 of
                // RadioInventory and then synced to the client.
                ItemStack item = RadioInventory.get(player).getStackInSlot(0);
                if (!item.m_41619_()) {
                    int theme = Math.floorMod(control.index(), RadioTheme.COUNT);
                    RadioTheme.set(item, theme);
                    RadioInventory.sync(player);
                    level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                            SoundEvents.f_144243_, SoundSource.PLAYERS, 0.6F, 0.8F + theme * 0.08F);
                }
                return;
            }
            BlockState state = level.m_8055_(pos);
            // Blocks without a COLOR property ignore the request silently.
            if (state.m_61138_(MaksPlayer.PlayerBlock.COLOR)) {
                int theme = Math.floorMod(control.index(), RadioTheme.COUNT);
                level.m_7731_(pos, state.m_61124_(MaksPlayer.PlayerBlock.COLOR, theme), 3);
                level.m_5594_(null, pos, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.6F, 0.8F + theme * 0.08F);
            }
            return;
        }
        Key key = new Key(level.m_46472_().m_135782_(), pos);
        Session session = sessions.get(key);
        if (control.action() == 10) {
            // Form is wrapped to 0..3; the click pitch is 0.9 + form*0.1, so form 3 gives 1.2.
            int form = Math.floorMod(control.index(), 4);
            if (RadioSource.phone(pos)) return; // телефон формы не имеет
            if (RadioSource.portable(pos)) {
                ItemStack item = RadioInventory.get(player).getStackInSlot(0);
                if (!item.m_41619_()) {
                    // BlockStateTag у предмета хранит те же properties, но как строки
                    item.m_41698_("BlockStateTag").m_128359_("form", String.valueOf(form));
                    RadioInventory.sync(player);
                }
            } else {
                BlockState state = level.m_8055_(pos);
                if (state.m_61138_(MaksPlayer.PlayerBlock.FORM)) {
                    level.m_7731_(pos, state.m_61124_(MaksPlayer.PlayerBlock.FORM, form), 3);
                }
            }
            level.m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(),
                    SoundEvents.f_11713_, SoundSource.PLAYERS, 0.7F, 0.9F + form * 0.1F);
            return;
        }
        if (control.action() == 11) { // установить PIN телефона (0 — снять)
            if (RadioSource.phone(pos)) {
                ItemStack stack = RadioSource.phoneStack(player);
                // Index 0 removes the Pin tag; any other index is stored as the PIN as is.
                if (control.index() == 0) stack.m_41784_().m_128473_("Pin");
                else stack.m_41784_().m_128405_("Pin", control.index());
            }
            return;
        }
        if (control.action() == 8) { // громкая связь телефона (index != 0 — включена)
            if (RadioSource.phone(pos)) {
                ItemStack stack = RadioSource.phoneStack(player);
                stack.m_41784_().m_128379_("Speaker", control.index() != 0);
                player.m_5661_(Component.m_237115_(control.index() != 0
                        ? "message.maksplayer.speaker_on" : "message.maksplayer.speaker_off"), true);
                player.m_6330_(SoundEvents.f_12088_, SoundSource.PLAYERS, 0.4F,
                        control.index() != 0 ? 1.4F : 0.9F);
                // Слышимость изменилась — пересчитать слушателей.
                if (session != null) update(session, false);
            }
            return;
        }
        if (control.action() == PlayerNetwork.PLAY) {
            // The request is dropped unless it has 1 to 128 tracks, an index inside the list and
            // only tracks whose valid() is true.
            if (control.playlist().isEmpty() || control.playlist().size() > 128
                    || control.index() < 0 || control.index() >= control.playlist().size()
                    || control.playlist().stream().anyMatch(track -> !track.valid())) return;
            // The control is rebuilt with canonical tracks so that prepare and lastPlaylists see
            // the same form the Session will hold.
            control = new PlayerNetwork.Control(pos, control.action(),
                    control.playlist().stream().map(TrackInfo::canonical).toList(),
                    control.index(), control.repeat());
            // Прежние передачи по этой позиции отменяются перед новым запуском.
            ServerTransfers.cancelAt(player, pos);
            // If prepare refuses, nothing else changes and any old session keeps playing.
            if (!ServerTransfers.prepare(player, control)) return;
            // The old session's listeners get a stopped packet before the new session replaces it
            // under the same key.
            if (session != null) stop(session);
            session = new Session(level, control);
            sessions.put(key, session);
            lastPlaylists.put(key, control); // последний плейлист — на случай «старта» с плашки
            // Forced, so every audible player gets the new track and revision at once.
            update(session, true);
            return;
        }
        if (control.action() == PlayerNetwork.STOP) {
            // Transfers are cancelled even when no session exists at this position.
            ServerTransfers.cancelAt(player, pos);
            if (session != null) {
                stop(session);
                sessions.remove(key);
            }
            return;
        }
        if (control.action() == PlayerNetwork.SYNC) {
            // The requester joins the listener set regardless of audibility; the next tick's
            // update drops them again if they cannot hear it.
            if (session != null) {
                PlayerNetwork.send(player, session.state());
                session.listeners.add(player.m_20148_());
            } else {
                // Without a session the reply is a not-playing state with revision 0.
                PlayerNetwork.send(player, new PlayerNetwork.State(level.m_46472_().m_135782_(), pos,
                        false, null, 0L, 0L, true));
            }
            return;
        }
        // Next, previous, seek and repeat need a running session and are otherwise ignored.
        if (session == null) return;
        if (control.action() == PlayerNetwork.NEXT || control.action() == PlayerNetwork.PREVIOUS) {
            // Wraps both ways: previous from index 0 in a 3-track list gives floorMod(-1,3)=2.
            session.index = Math.floorMod(session.index + (control.action() == PlayerNetwork.NEXT ? 1 : -1), session.playlist.size());
            session.restart();
            update(session, true);
        } else if (control.action() == PlayerNetwork.SEEK) {
            // Seeking applies only to non-stream tracks with a positive duration.
            if (!session.track().stream() && session.track().durationMs() > 0) {
                session.seek(control.index());
                update(session, true);
            }
        } else if (control.action() == PlayerNetwork.REPEAT) {
            session.repeat = control.repeat();
            update(session, true);
        }
    }

    /**
     * Only online players in the listener set get the stopped packet, and the set is then emptied;
     * the session stays in the map, so callers remove it themselves.
     */
    private static void stop(Session session) {
        for (ServerPlayer player : session.level.m_7654_().m_6846_().m_11314_()) {
            if (session.listeners.contains(player.m_20148_())) {
                PlayerNetwork.send(player, session.stopped());
            }
        }
        session.listeners.clear();
    }

    /**
     * Rebuilds the listener set from every online player: newly audible players get the state,
     * players who stopped hearing get a stopped packet, and with force every audible player is
     * resent the state; listeners who went offline drop out because only online players are
     * visited.
     */
    private static void update(Session session, boolean force) {
        Set<UUID> next = new HashSet<UUID>();
        for (ServerPlayer player : session.level.m_7654_().m_6846_().m_11314_()) {
            boolean inside = audible(session, player);
            boolean listening = session.listeners.contains(player.m_20148_());
            if (inside) {
                next.add(player.m_20148_());
                if (!force && listening) continue;
                PlayerNetwork.send(player, session.state());
            } else if (listening) {
                PlayerNetwork.send(player, session.stopped());
            }
        }
        session.listeners.clear();
        session.listeners.addAll(next);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work happens once per tick, in the END phase, and only when m_129921_ is a multiple of
        // 10.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_129921_() % 10 != 0) return;
        // Inspiration runs before the loop, so it uses the listener sets from the previous pass.
        inspire(server);
        // An explicit iterator lets finished or orphaned sessions be removed while the map is
        // being walked.
        Iterator<Session> iterator = sessions.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            // A portable session lives while its carrier can be found; a block session lives while
            // the position passes m_46805_ and still holds a music block.
            boolean alive = RadioSource.portable(session.pos)
                    ? RadioSource.carrier(session.level, session.pos) != null
                    : session.level.m_46805_(session.pos)
                    && RadioSource.musicBlock(session.level.m_8055_(session.pos));
            if (!alive) {
                stop(session);
                iterator.remove();
                continue;
            }
            // Post-increment scans on passes 0, 4, 8 and so on, about every 40 ticks.
            if (session.ampScan++ % 4 == 0) session.amps = Extras.findAmps(session.level, session.pos);
            boolean restarted = false;
            // При повторе треки длиннее 15 с переключаются на 2 с раньше конца.
            long margin = session.track().durationMs() > 15000 ? 2000L : 0L;
            // Stream tracks never end on time, so they play until stopped or until the source
            // disappears.
            if (!session.track().stream() && session.elapsed() >= session.track().durationMs() - (session.repeat ? margin : 0)) {
                if (!session.repeat) {
                    stop(session);
                    iterator.remove();
                    continue;
                }
                // After the last track the index wraps to 0.
                session.index = (session.index + 1) % session.playlist.size();
                session.restart();
                restarted = true;
            }
            // Forced only after a track change; otherwise only players joining or leaving
            // audibility get packets.
            update(session, restarted);
        }
    }

    // ---- вдохновение пластинки ----

    private static void inspire(MinecraftServer server) {
        // Every online player gets Inspiration.listen on each call, true if any session has them
        // as a listener, false otherwise.
        Set<UUID> listening = new HashSet<UUID>();
        for (Session session : sessions.values()) listening.addAll(session.listeners);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            Inspiration.listen(player, listening.contains(player.m_20148_()));
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Clears the static maps so the next server started in the same process begins with no
        // sessions, shares or remembered playlists.
        sessions.clear();
        shares.clear();
        lastPlaylists.clear();
    }

    // ---- кнопки на корпусе блока ----

    /** Последний плейлист по ключу — чтобы стартовать воспроизведение с плашки. */
    static final Map<Key, PlayerNetwork.Control> lastPlaylists = new HashMap<Key, PlayerNetwork.Control>();

    /**
     * Плашка на корпусе блока: 0 громкость (+10, с Shift −10, на максимуме — в ноль),
     * 1 назад, 2 пуск/стоп, 3 вперёд, 4 −10, 5 +10.
     */
    static void button(ServerPlayer player, BlockPos pos, int button) {
        // Needs a RadioEntity at the position and the player passing its canControl check;
        // otherwise only the lock message is shown.
        ServerLevel level = player.m_284548_();
        if (!(level.m_7702_(pos) instanceof MaksPlayer.RadioEntity entity)) return;
        if (!entity.canControl(player)) {
            player.m_5661_(Component.m_237110_("message.maksplayer.locked", entity.ownerName), true);
            return;
        }
        // m_7949_ is applied to pos here as in the Session constructor, so this key matches keys
        // built from control packets.
        Key key = new Key(level.m_46472_().m_135782_(), pos.m_7949_());
        Session session = sessions.get(key);
        float pitch = 1.0F;
        switch (button) {
            case 1, 3 -> {
                if (session != null) {
                    session.index = Math.floorMod(session.index + (button == 3 ? 1 : -1),
                            session.playlist.size());
                    session.restart();
                    update(session, true);
                }
                pitch = button == 3 ? 1.3F : 1.1F;
            }
            case 0, 4, 5 -> {
                // Шаг громкости 10; кнопка 0 на максимуме сбрасывает в ноль.
                int delta = (button == 4 || (button == 0 && player.m_6144_())) ? -10 : 10;
                if (button == 0 && entity.volume >= 100 && delta > 0) {
                    entity.volume = 0;
                } else {
                    entity.volume = Math.max(0, Math.min(100, entity.volume + delta));
                }
                entity.sync();
                // The click pitch follows volume, from 0.7 at 0 to 1.5 at 100.
                pitch = 0.7F + entity.volume / 100.0F * 0.8F;
                player.m_5661_(Component.m_237110_("message.maksplayer.volume", entity.volume), true);
            }
            case 2 -> { // пуск/стоп: без сессии запускается последний плейлист
                if (session != null) {
                    stop(session);
                    sessions.remove(key);
                    pitch = 0.8F;
                } else {
                    PlayerNetwork.Control last = lastPlaylists.get(key);
                    // The last playlist counts as ready only when every track either has an empty
                    // hash or is cached by MusicFiles; unlike control, no ServerTransfers.prepare
                    // call is made here.
                    boolean ready = last != null && last.playlist().stream()
                            .allMatch(track -> track.hash().isEmpty() || MusicFiles.cached(track));
                    if (!ready) {
                        player.m_5661_(Component.m_237115_("message.maksplayer.pick_track"), true);
                        // The break leaves the switch, so the click still plays, with pitch 1.0.
                        break;
                    }
                    session = new Session(level, last);
                    sessions.put(key, session);
                    update(session, true);
                    pitch = 1.5F;
                }
            }
            default -> { }
        }
        // The click plays for every button number, unknown ones included.
        level.m_5594_(null, pos, SoundEvents.f_12444_, SoundSource.BLOCKS, 0.35F, pitch);
    }

    // ---- поделиться треком ----

    record Share(String from, UUID fromId, ResourceLocation dimension, BlockPos source,
                 TrackInfo track, long elapsed, long at) {}

    /**
     * At most one pending share per recipient; a newer share overwrites the older one.
     */
    static final Map<UUID, Share> shares = new HashMap<UUID, Share>();
    /** Время последней отправки по игроку — ограничение частоты. */
    private static final Map<UUID, Long> shareCooldown = new HashMap<UUID, Long>();

    /**
     * Sends the track playing on the sender's phone to the named player as a clickable chat invite
     * that runs /maksplayer listen.
     */
    static void share(ServerPlayer player, String name) {
        if (!RadioSource.hasPhone(player)) return;
        long now = System.currentTimeMillis();
        Long last = shareCooldown.get(player.m_20148_());
        // A per-sender cooldown of 3000 ms; it is recorded only after a target is found, so failed
        // attempts do not start it.
        if (last != null && now - last < 3000L) return;
        Session session = sessions.get(new Key(player.m_9236_().m_46472_().m_135782_(), RadioSource.phoneKey(player)));
        if (session == null) {
            player.m_5661_(Component.m_237115_("message.maksplayer.share_nothing"), true);
            return;
        }
        ServerPlayer target = player.f_8924_.m_6846_().m_11255_(name);
        // Unknown names and the sender themselves both get the offline message.
        if (target == null || target == player) {
            player.m_5661_(Component.m_237110_("message.maksplayer.share_offline", name), true);
            return;
        }
        shareCooldown.put(player.m_20148_(), now);
        // The snapshot stores elapsed time and a nanoTime stamp, so listen can work out the
        // position later.
        shares.put(target.m_20148_(), new Share(player.m_36316_().getName(), player.m_20148_(),
                session.level.m_46472_().m_135782_(), session.pos, session.track(),
                session.elapsed(), System.nanoTime()));
        MutableComponent listen = Component.m_237115_("message.maksplayer.share_listen")
                .m_130938_(style -> style.m_131140_(ChatFormatting.GREEN).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/maksplayer listen"))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237115_("message.maksplayer.share_hover"))));
        target.m_213846_(Component.m_237110_("message.maksplayer.share_got",
                player.m_36316_().getName(), session.track().title())
                .m_130940_(ChatFormatting.AQUA).m_130946_(" ").m_7220_(listen));
        target.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 0.8F, 1.6F);
        player.m_5661_(Component.m_237110_("message.maksplayer.share_sent", target.m_36316_().getName()), true);
    }

    /**
     * Plays the pending share on the receiver's phone, starting near the sender's current
     * position.
     */
    static void listen(ServerPlayer player) {
        Share share = shares.get(player.m_20148_());
        if (share == null) {
            player.m_5661_(Component.m_237115_("message.maksplayer.share_none"), false);
            return;
        }
        if (!RadioSource.hasPhone(player)) {
            player.m_5661_(Component.m_237115_("message.maksplayer.share_need_phone"), false);
            return;
        }
        // Extrapolated position: shared at 30000 ms and accepted 5 s later gives 35000 ms.
        long elapsed = share.elapsed() + (System.nanoTime() - share.at()) / 1_000_000L;
        Session source = sessions.get(new Key(share.dimension(), share.source()));
        // If the source session still plays the same track id, its live position replaces the
        // estimate, which covers seeks and restarts since the share.
        if (source != null && source.track().id().equals(share.track().id())) {
            elapsed = source.elapsed(); // сессия жива — берём свежий момент
        }
        // Трек запускается на телефоне получателя.
        BlockPos phone = RadioSource.phoneKey(player);
        PlayerNetwork.Control control = new PlayerNetwork.Control(phone, PlayerNetwork.PLAY, List.of(share.track()), 0, false);
        ServerTransfers.cancelAt(player, phone);
        if (!ServerTransfers.prepare(player, control)) return;
        Key key = new Key(player.m_9236_().m_46472_().m_135782_(), phone);
        Session old = sessions.get(key);
        if (old != null) stop(old);
        Session session = new Session(player.m_284548_(), control);
        // Seeks only for non-stream tracks at least 1 s before their end; otherwise playback
        // starts at 0. The share stays stored, so it can be played again.
        if (!share.track().stream() && elapsed < share.track().durationMs() - 1000) session.seek(elapsed);
        sessions.put(key, session);
        update(session, true);
        player.m_5661_(Component.m_237110_("message.maksplayer.share_playing",
                share.track().title(), share.from()), true);
    }

    // ---- команды ----

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /maksplayer listen plus call accept, decline and end; decline and end both
        // pass 2 to PhoneServer.call.
        event.getDispatcher().register(Commands.m_82127_("maksplayer")
                .then(Commands.m_82127_("listen").executes(context -> {
                    listen(context.getSource().m_81375_());
                    return 1;
                }))
                .then(Commands.m_82127_("call")
                        .then(Commands.m_82127_("accept").executes(context -> {
                            PhoneServer.call(context.getSource().m_81375_(), 1, "");
                            return 1;
                        }))
                        .then(Commands.m_82127_("decline").executes(context -> {
                            PhoneServer.call(context.getSource().m_81375_(), 2, "");
                            return 1;
                        }))
                        .then(Commands.m_82127_("end").executes(context -> {
                            PhoneServer.call(context.getSource().m_81375_(), 2, "");
                            return 1;
                        }))));
    }

    /**
     * Map key compared by value on dimension id and position.
     */
    record Key(ResourceLocation dimension, BlockPos pos) {}

    /**
     * One playback: playlist, current index, repeat flag, time origin, revision and the UUIDs last
     * sent its state.
     */
    static class Session {
        final ServerLevel level;
        final BlockPos pos;
        final List<TrackInfo> playlist;
        final Set<UUID> listeners = new HashSet<UUID>();
        List<BlockPos> amps = List.of();
        /**
         * Pass counter that spaces out amplifier rescans in tick.
         */
        int ampScan;
        int index;
        boolean repeat;
        /**
         * nanoTime at which the current track's position was zero; elapsed() is derived from it.
         */
        long started;
        long revision;

        Session(ServerLevel level, PlayerNetwork.Control control) {
            this.level = level;
            this.pos = control.pos().m_7949_();
            // Tracks are made canonical again here, so sessions built directly from lastPlaylists
            // or shares get the same form.
            this.playlist = control.playlist().stream().map(TrackInfo::canonical).toList();
            this.index = control.index();
            this.repeat = control.repeat();
            restart();
        }

        TrackInfo track() {
            return playlist.get(index);
        }

        void restart() {
            started = System.nanoTime();
            revision = ++serial;
        }

        /** Перемотка: сдвиг точки отсчёта и новая ревизия. */
        void seek(long ms) {
            // Clamps to 0..duration-250. Example: duration 200000 and request 250000 give 199750;
            // a negative request gives 0; a 100 ms track always gives 0.
            long position = Math.max(0, Math.min(ms, Math.max(0, track().durationMs() - 250)));
            // Moving the start point back makes elapsed() report the target position straight
            // away.
            started = System.nanoTime() - position * 1_000_000L;
            revision = ++serial;
        }

        long elapsed() {
            // Never negative, even if nanoTime readings go backwards.
            return Math.max(0L, (System.nanoTime() - started) / 1_000_000L);
        }

        PlayerNetwork.State state() {
            return new PlayerNetwork.State(level.m_46472_().m_135782_(), pos, true, track(), elapsed(), revision, repeat);
        }

        PlayerNetwork.State stopped() {
            // The stopped state keeps the session's revision and repeat flag, with no track and
            // zero elapsed.
            return new PlayerNetwork.State(level.m_46472_().m_135782_(), pos, false, null, 0L, revision, repeat);
        }
    }
}
