/*
 * Sets up the mod's one network channel, the message records it carries, and a codec and handler
 * for each message id. init registers the music control, radio, transfer and access messages
 * directly, and calls phone(), which registers the phone messages through the c2s and s2c helpers.
 * Every handler hands its work to the main thread with enqueueWork and then marks the packet
 * handled. Server-bound handlers ignore packets with no sender, and client-bound handlers run only
 * on the client distribution. A buffer carries no field names, so each decoder must read the same
 * fields, in the same order and with the same bounds, that its encoder writes.
 */
package ru.ralrotia.musicplayer;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PlayerNetwork {
    /**
     * Both peers send this string as the channel version and test the other side's string with
     * equals, so a client and server with different values cannot connect. Any change to a wire
     * format below needs a new value, or an older peer would misread the bytes.
     */
    private static final String VERSION = "11";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("maksplayer", "control"),
            () -> VERSION,
            VERSION::equals,
            VERSION::equals
    );

    /**
     * Eight distinct int codes, 0 through 7, exposed publicly so other classes can compare against
     * them.
     */
    public static final int PLAY = 0;
    public static final int STOP = 1;
    public static final int NEXT = 2;
    public static final int PREVIOUS = 3;
    public static final int REPEAT = 4;
    public static final int SYNC = 5;
    public static final int SEEK = 6;
    public static final int THEME = 7;

    /**
     * Ids are given explicitly, so the order of registration does not change them. phone() takes
     * ids 10 to 31, and the calls below use 0 to 9, each once.
     */
    public static void init() {
        phone();
        // Both the encoder and the decoder pass the same bound, 16, for the name, so a sent name
        // and a read name agree on the limit.
        CHANNEL.registerMessage(9, PhoneShare.class,
                (m, b) -> b.m_130072_(m.name(), 16),
                b -> new PhoneShare(b.m_130136_(16)),
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> {
                        // A null sender means no server player is attached to the packet, so it is
                        // dropped without effect.
                        if (c.getSender() != null) PlayerServer.share(c.getSender(), m.name());
                    });
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The record has no fields: the encoder writes nothing and the decoder builds a new empty
        // record, so the packet's arrival is itself the request.
        CHANNEL.registerMessage(6, OpenRadioInventory.class,
                (m, b) -> {},
                b -> new OpenRadioInventory(),
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> {
                        if (c.getSender() != null) RadioMenu.open(c.getSender());
                    });
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The fields are written as entity id, player id and stack, and the decoder below reads
        // them back in that order.
        CHANNEL.registerMessage(7, RadioEquipment.class,
                (m, b) -> {
                    b.m_130130_(m.entityId());
                    b.m_130077_(m.playerId());
                    b.m_130055_(m.stack());
                },
                b -> new RadioEquipment(b.m_130242_(), b.m_130259_(), b.m_130267_()),
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    // Because the screen call sits inside a nested supplier, that client-side code
                    // runs only when the distribution is the client.
                    c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                            Dist.CLIENT, () -> () -> RadioInventoryScreen.receive(m)));
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // The codec lives on the Access record; the server work is done in access below, and only
        // when a sender is present.
        CHANNEL.registerMessage(8, Access.class, Access::write, Access::read,
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> { if (c.getSender() != null) access(c.getSender(), m); });
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // Catching Throwable keeps a failing control packet inside this task. The error is logged
        // with the player's name and also reported to that player as a translatable chat message
        // holding the throwable's text.
        CHANNEL.registerMessage(0, Control.class, Control::write, Control::read,
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> {
                        ServerPlayer p = c.getSender();
                        if (p == null) return;
                        try {
                            PlayerServer.control(p, m);
                        } catch (Throwable t) {
                            LogUtils.getLogger().error("Music Player: failed to handle a control packet from {}", p.m_36316_().getName(), t);
                            p.m_5661_(Component.m_237110_("error.maksplayer.server_error", String.valueOf(t)), false);
                        }
                    });
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // State goes from server to client only; PlayerClient.receive gets it on the client
        // thread.
        CHANNEL.registerMessage(1, State.class, State::write, State::read,
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> PlayerClient.receive(m)));
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // UploadRequest reuses TrackInfo's own codec and asks the client to start an upload of
        // that track through ClientTransfers.upload.
        CHANNEL.registerMessage(2, UploadRequest.class,
                (m, b) -> m.track.write(b), b -> new UploadRequest(TrackInfo.read(b)),
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                            Dist.CLIENT, () -> () -> ClientTransfers.upload(m.track)));
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        // Upload chunks go from client to server. Failures get the same catch as control packets,
        // but the log line leaves out the player's name.
        CHANNEL.registerMessage(3, Chunk.class, Chunk::write, Chunk::read,
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> {
                        if (c.getSender() != null) {
                            try {
                                ServerTransfers.chunk(c.getSender(), m);
                            } catch (Throwable t) {
                                LogUtils.getLogger().error("Music Player: failed to receive an upload chunk", t);
                                c.getSender().m_5661_(Component.m_237110_("error.maksplayer.server_error", String.valueOf(t)), false);
                            }
                        }
                    });
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // The hash bound of 64 matches the bound Chunk uses for its hash field.
        CHANNEL.registerMessage(4, DownloadRequest.class,
                (m, b) -> b.m_130072_(m.hash, 64), b -> new DownloadRequest(b.m_130136_(64)),
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> { if (c.getSender() != null) ServerTransfers.download(c.getSender(), m.hash); });
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
        // DownloadChunk wraps a Chunk and reuses Chunk's codec unchanged, so both transfer
        // directions share one chunk format.
        CHANNEL.registerMessage(5, DownloadChunk.class,
                (m, b) -> m.chunk.write(b), b -> new DownloadChunk(Chunk.read(b)),
                (m, ctx) -> {
                    NetworkEvent.Context c = ctx.get();
                    c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                            Dist.CLIENT, () -> () -> ClientTransfers.chunk(m.chunk)));
                    c.setPacketHandled(true);
                }, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Edits a radio's access settings for the sending player, but only after passing the range and
     * ownership guards; any failed guard returns silently with nothing changed.
     */
    static void access(ServerPlayer player, Access m) {
        // The position is measured to the block's centre, +0.5 on each axis. Any result above 100
        // ends the request.
        if (player.m_20275_(m.pos().m_123341_() + 0.5, m.pos().m_123342_() + 0.5, m.pos().m_123343_() + 0.5) > 100)
            return;
        // The block entity at the position must be a RadioEntity, and isOwner must accept the
        // player, or nothing happens.
        if (!(player.m_284548_().m_7702_(m.pos()) instanceof MaksPlayer.RadioEntity r) || !r.isOwner(player))
            return;
        // If no owner is recorded yet, the first player to pass the guard above becomes the owner,
        // stored by UUID and name.
        if (r.owner == null) {
            r.owner = player.m_20148_();
            r.ownerName = player.m_36316_().getName();
        }
        // The trimmed name is used by op 1 and op 2; op 0 ignores it.
        String name = m.name().trim();
        if (m.op() == 0) {
            // floorMod keeps the mode in 0..2 even for negative input. For example, arg -1 gives
            // 2, arg 5 gives 2, and arg 3 gives 0.
            r.access = Math.floorMod(m.arg(), 3);
        } else if (m.op() == 1 && name.matches("[A-Za-z0-9_]{1,16}")) {
            // Splitting an empty string yields one element, so an empty list counts as 1 and still
            // takes a name. A list of 23 names takes a 24th, and a list of 24 refuses more. Names
            // isFriend already matches are skipped.
            if (!r.isFriend(name) && r.friends.split(",").length < 24)
                r.friends = r.friends.isEmpty() ? name : r.friends + "," + name;
        } else if (m.op() == 2) {
            // Op 2 rebuilds the comma list, dropping empty entries and entries equal to the name
            // while ignoring case. For example, "ab,cd,ef" with name "CD" becomes "ab,ef".
            StringBuilder sb = new StringBuilder();
            for (String f : r.friends.split(","))
                if (!f.isEmpty() && !f.equalsIgnoreCase(name))
                    sb.append(sb.length() == 0 ? "" : ",").append(f);
            r.friends = sb.toString();
        }
        // sync runs for any op value that got past the guards, including an unrecognised op that
        // changed nothing but a newly claimed owner.
        r.sync();
    }

    /**
     * Sends to that one player only, not to everyone near the radio.
     */
    public static void send(ServerPlayer player, State message) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public record State(ResourceLocation dimension, BlockPos pos, boolean playing, TrackInfo track,
            long elapsedMs, long revision, boolean repeat) {
        void write(FriendlyByteBuf b) {
            b.m_130085_(dimension);
            b.m_130064_(pos);
            b.writeBoolean(playing);
            // The track is written only while playing, so read must test the same flag before it
            // reads the track.
            if (playing) track.write(b);
            b.writeLong(elapsedMs);
            b.writeLong(revision);
            b.writeBoolean(repeat);
        }

        static State read(FriendlyByteBuf b) {
            ResourceLocation dimension = b.m_130281_();
            BlockPos pos = b.m_130135_();
            boolean playing = b.readBoolean();
            // When not playing, no track bytes exist on the wire and the track stays null.
            TrackInfo track = playing ? TrackInfo.read(b) : null;
            // Java evaluates the arguments left to right, so the two longs and the boolean are
            // read in the order write produced them: elapsedMs, revision, repeat.
            return new State(dimension, pos, playing, track, b.readLong(), b.readLong(), b.readBoolean());
        }
    }

    /**
     * A client request to the radio at pos. action is an int code, playlist is the tracks sent,
     * and index and repeat are written after them.
     */
    public record Control(BlockPos pos, int action, List<TrackInfo> playlist, int index, boolean repeat) {
        void write(FriendlyByteBuf b) {
            b.m_130064_(pos);
            b.m_130130_(action);
            b.m_130130_(playlist.size());
            playlist.forEach(track -> track.write(b));
            b.m_130130_(index);
            b.writeBoolean(repeat);
        }

        static Control read(FriendlyByteBuf b) {
            BlockPos pos = b.m_130135_();
            int action = b.m_130242_();
            int count = b.m_130242_();
            // The count is checked before any track is read. A value outside 0..128 throws from
            // the decoder instead of building an oversized list.
            if (count < 0 || count > 128) throw new IllegalArgumentException("Playlist too large");
            List<TrackInfo> list = new ArrayList<>();
            for (int i = 0; i < count; i++) list.add(TrackInfo.read(b));
            return new Control(pos, action, list, b.m_130242_(), b.readBoolean());
        }
    }

    public record UploadRequest(TrackInfo track) {}
    /**
     * One slice of a transfer identified by hash, with offset and total as ints. On read the data
     * array is bounded by 24000.
     */
    public record Chunk(String hash, int offset, int total, byte[] data) {
        void write(FriendlyByteBuf b) {
            b.m_130072_(hash, 64);
            b.m_130130_(offset);
            b.m_130130_(total);
            b.m_130087_(data);
        }

        static Chunk read(FriendlyByteBuf b) {
            // The arguments are read left to right: hash, offset, total, then data, matching
            // write.
            return new Chunk(b.m_130136_(64), b.m_130242_(), b.m_130242_(), b.m_130101_(24000));
        }
    }

    public record DownloadRequest(String hash) {}

    public record DownloadChunk(Chunk chunk) {}

    public record OpenRadioInventory() {}

    public record RadioEquipment(int entityId, UUID playerId, net.minecraft.world.item.ItemStack stack) {}

    public record PhoneShare(String name) {}

    public record Access(BlockPos pos, int op, int arg, String name) {
        void write(FriendlyByteBuf b) { b.m_130064_(pos); b.m_130130_(op); b.m_130130_(arg); b.m_130072_(name, 32); }
        static Access read(FriendlyByteBuf b) { return new Access(b.m_130135_(), b.m_130242_(), b.m_130242_(), b.m_130136_(32)); }
    }

    /**
     * Payloads for the phone messages. Their wire formats are defined by the lambdas in phone(),
     * not by methods on the records themselves.
     */
    public record MsgSend(String chat, String to, String title, String text) {}
    public record MsgIn(String chat, String from, String title, String members, String text) {}
    public record FriendsReq() {}
    public record Friend(String name, String dim, int x, int y, int z, boolean phone, String track) {}
    public record FriendsList(List<Friend> list) {}
    public record CallCmd(int op, String name) {}
    public record CallState(int state, String name, UUID id) {}
    public record MediaUp(String chat, String to, String title, int kind, int id, int index, int total, byte[] data) {}
    public record MediaIn(String chat, String from, String title, String members, int kind, int id, int index, int total, byte[] data) {}
    public record Flash(boolean on) {}
    public record WeatherReq() {}
    public record Weather(boolean rain, boolean thunder, int rainTime, int thunderTime, int clearTime, boolean cycle) {}
    public record VillageReq() {}
    public record VillageInfo(java.util.List<String> json) {}
    public record ScoreSubmit(String game, int score) {}
    public record ScoresReq(String game) {}
    public record Scores(String game, java.util.List<String> lines) {}
    public record FeedUp(String caption, int id, int index, int total, byte[] data) {}
    public record FeedReq(int offset) {}
    public record FeedAct(int op, int post, String text) {}
    public record FeedList(int total, int offset, java.util.List<String> json) {}
    public record FeedPhotoReq(int post) {}
    public record FeedPhoto(int post, int index, int total, byte[] data) {}

    /**
     * Registers a client-to-server message whose action receives the sending player. Packets with
     * no sender are dropped.
     */
    private static <T> void c2s(int id, Class<T> type, java.util.function.BiConsumer<T, FriendlyByteBuf> enc,
                                java.util.function.Function<FriendlyByteBuf, T> dec, java.util.function.BiConsumer<ServerPlayer, T> act) {
        CHANNEL.registerMessage(id, type, enc, dec, (m, ctx) -> {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> {
                if (c.getSender() != null) {
                    try {
                        act.accept(c.getSender(), m);
                    } catch (RuntimeException ex) {
                        LogUtils.getLogger().error("Music Player: phone packet failed", ex);
                    }
                }
            });
            c.setPacketHandled(true);
        }, java.util.Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /**
     * Registers a server-to-client message whose action runs only on the client distribution, on
     * the main thread.
     */
    private static <T> void s2c(int id, Class<T> type, java.util.function.BiConsumer<T, FriendlyByteBuf> enc,
                                java.util.function.Function<FriendlyByteBuf, T> dec, java.util.function.Consumer<T> act) {
        CHANNEL.registerMessage(id, type, enc, dec, (m, ctx) -> {
            NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> act.accept(m)));
            c.setPacketHandled(true);
        }, java.util.Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    /**
     * Cuts the string to max chars before writing, so an over-long value is shortened instead of
     * exceeding the bound. For example, 300 chars with max 256 sends the first 256.
     */
    private static void str(FriendlyByteBuf b, String s, int max) {
        b.m_130072_(s.length() > max ? s.substring(0, max) : s, max);
    }

    /**
     * Writes the count and then each entry, each cut to 32000 chars, which matches the per-entry
     * bound the reader below uses.
     */
    private static void strings(FriendlyByteBuf b, java.util.List<String> list) {
        b.m_130130_(list.size());
        list.forEach(s -> str(b, s, 32000));
    }

    private static java.util.List<String> strings(FriendlyByteBuf b) {
        // Reads at most 128 entries whatever count was sent. A negative count makes the loop run
        // zero times, giving an empty list.
        int n = Math.min(128, b.m_130242_());
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) out.add(b.m_130136_(32000));
        return out;
    }

    private static void phone() {
        // The per-field bounds are chat 40, to 300, title 40 and text 256, and the decoder uses
        // the same numbers in the same order.
        c2s(10, MsgSend.class,
                (m, b) -> {str(b, m.chat(), 40); str(b, m.to(), 300); str(b, m.title(), 40); str(b, m.text(), 256);},
                b -> new MsgSend(b.m_130136_(40), b.m_130136_(300), b.m_130136_(40), b.m_130136_(256)),
                PhoneServer::message);
        s2c(11, MsgIn.class,
                (m, b) -> {str(b, m.chat(), 40); str(b, m.from(), 16); str(b, m.title(), 40); str(b, m.members(), 320); str(b, m.text(), 256);},
                b -> new MsgIn(b.m_130136_(40), b.m_130136_(16), b.m_130136_(40), b.m_130136_(320), b.m_130136_(256)),
                PhoneClient::message);
        c2s(12, FriendsReq.class,
                (m, b) -> {}, b -> new FriendsReq(),
                (p, m) -> PhoneServer.friends(p));
        // Writes the friend count and then, for each friend, name, dim, x, y, z, phone flag and
        // track. The reader keeps at most the first 64.
        s2c(13, FriendsList.class,
                (m, b) -> {
                    b.m_130130_(m.list().size());
                    for (Friend f : m.list()) {
                        str(b, f.name(), 16); str(b, f.dim(), 128);
                        b.m_130130_(f.x()); b.m_130130_(f.y()); b.m_130130_(f.z());
                        b.writeBoolean(f.phone()); str(b, f.track(), 180);
                    }
                },
                b -> {
                    int n = Math.min(64, b.m_130242_());
                    java.util.List<Friend> out = new java.util.ArrayList<>();
                    for (int i = 0; i < n; i++)
                        out.add(new Friend(b.m_130136_(16), b.m_130136_(128),
                                b.m_130242_(), b.m_130242_(), b.m_130242_(),
                                b.readBoolean(), b.m_130136_(180)));
                    return new FriendsList(out);
                },
                PhoneClient::friends);
        // A call command carries an op code and a name of up to 16 chars; PhoneServer.call
        // receives both with the sender.
        c2s(14, CallCmd.class,
                (m, b) -> {b.m_130130_(m.op()); str(b, m.name(), 16);},
                b -> new CallCmd(b.m_130242_(), b.m_130136_(16)),
                (p, m) -> PhoneServer.call(p, m.op(), m.name()));
        // CallState adds a UUID after the name, and the reader takes it last to match.
        s2c(15, CallState.class,
                (m, b) -> {b.m_130130_(m.state()); str(b, m.name(), 16); b.m_130077_(m.id());},
                b -> new CallState(b.m_130242_(), b.m_130136_(16), b.m_130259_()),
                PhoneClient::call);
        // Media moves in numbered parts: kind, id, index and total describe the part, and the data
        // is bounded by 24000 on read, as for Chunk.
        c2s(16, MediaUp.class,
                (m, b) -> {str(b, m.chat(), 40); str(b, m.to(), 300); str(b, m.title(), 40);
                        b.m_130130_(m.kind()); b.m_130130_(m.id()); b.m_130130_(m.index()); b.m_130130_(m.total());
                        b.m_130087_(m.data());},
                b -> new MediaUp(b.m_130136_(40), b.m_130136_(300), b.m_130136_(40), b.m_130242_(),
                        b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130101_(24000)),
                PhoneServer::media);
        // MediaIn has the same layout as MediaUp, except from (16) replaces to, and a members
        // field (320) is added.
        s2c(17, MediaIn.class,
                (m, b) -> {str(b, m.chat(), 40); str(b, m.from(), 16); str(b, m.title(), 40); str(b, m.members(), 320);
                        b.m_130130_(m.kind()); b.m_130130_(m.id()); b.m_130130_(m.index()); b.m_130130_(m.total());
                        b.m_130087_(m.data());},
                b -> new MediaIn(b.m_130136_(40), b.m_130136_(16), b.m_130136_(40), b.m_130136_(320),
                        b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130101_(24000)),
                PhoneClient::media);
        c2s(18, Flash.class,
                (m, b) -> b.writeBoolean(m.on()), b -> new Flash(b.readBoolean()),
                (p, m) -> PhoneServer.flash(p, m.on()));
        c2s(19, WeatherReq.class,
                (m, b) -> {}, b -> new WeatherReq(),
                (p, m) -> PhoneServer.weather(p));
        // The reader takes two booleans, three ints and a boolean. The handler stores the whole
        // record in PhoneClient.weather, replacing any earlier one.
        s2c(20, Weather.class,
                (m, b) -> {b.writeBoolean(m.rain()); b.writeBoolean(m.thunder()); b.m_130130_(m.rainTime());
                        b.m_130130_(m.thunderTime()); b.m_130130_(m.clearTime()); b.writeBoolean(m.cycle());},
                b -> new Weather(b.readBoolean(), b.readBoolean(), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.readBoolean()),
                m -> PhoneClient.weather = m);
        c2s(21, VillageReq.class,
                (m, b) -> {}, b -> new VillageReq(),
                (p, m) -> PhoneServer.villages(p));
        // The VillageInfo strings use the shared list codec, so the client keeps at most 128
        // entries, which replace PhoneClient.villages.
        s2c(22, VillageInfo.class,
                (m, b) -> strings(b, m.json()),
                b -> new VillageInfo(strings(b)),
                m -> PhoneClient.villages = m.json());
        c2s(23, ScoreSubmit.class,
                (m, b) -> {str(b, m.game(), 16); b.m_130130_(m.score());},
                b -> new ScoreSubmit(b.m_130136_(16), b.m_130242_()),
                (p, m) -> PhoneFeed.score(p, m.game(), m.score()));
        c2s(24, ScoresReq.class,
                (m, b) -> str(b, m.game(), 16), b -> new ScoresReq(b.m_130136_(16)),
                (p, m) -> PhoneFeed.scores(p, m.game()));
        // Lines are stored under the game key in PhoneClient.scores, so a later reply for the same
        // game replaces the earlier one.
        s2c(25, Scores.class,
                (m, b) -> {str(b, m.game(), 16); strings(b, m.lines());},
                b -> new Scores(b.m_130136_(16), strings(b)),
                m -> PhoneClient.scores.put(m.game(), m.lines()));
        // Feed uploads are split into parts like media: a caption of up to 200 chars, then id,
        // index and total, then data bounded by 24000.
        c2s(26, FeedUp.class,
                (m, b) -> {str(b, m.caption(), 200); b.m_130130_(m.id()); b.m_130130_(m.index()); b.m_130130_(m.total()); b.m_130087_(m.data());},
                b -> new FeedUp(b.m_130136_(200), b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130101_(24000)),
                PhoneFeed::upload);
        c2s(27, FeedReq.class,
                (m, b) -> b.m_130130_(m.offset()), b -> new FeedReq(b.m_130242_()),
                (p, m) -> PhoneFeed.list(p, m.offset()));
        // A feed action carries an op code, a post number and text of up to 200 chars, all handed
        // to PhoneFeed.act with the sender.
        c2s(28, FeedAct.class,
                (m, b) -> {b.m_130130_(m.op()); b.m_130130_(m.post()); str(b, m.text(), 200);},
                b -> new FeedAct(b.m_130242_(), b.m_130242_(), b.m_130136_(200)),
                PhoneFeed::act);
        // total and offset come first, and then the list of strings, which the reader caps at 128
        // entries.
        s2c(29, FeedList.class,
                (m, b) -> {b.m_130130_(m.total()); b.m_130130_(m.offset()); strings(b, m.json());},
                b -> new FeedList(b.m_130242_(), b.m_130242_(), strings(b)),
                PhoneClient::feed);
        c2s(30, FeedPhotoReq.class,
                (m, b) -> b.m_130130_(m.post()), b -> new FeedPhotoReq(b.m_130242_()),
                (p, m) -> PhoneFeed.photo(p, m.post()));
        // Photo parts name their post, index and total, and then data bounded by 24000, handed to
        // PhoneClient.feedPhoto.
        s2c(31, FeedPhoto.class,
                (m, b) -> {b.m_130130_(m.post()); b.m_130130_(m.index()); b.m_130130_(m.total()); b.m_130087_(m.data());},
                b -> new FeedPhoto(b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130101_(24000)),
                PhoneClient::feedPhoto);
    }
}
