// Part of the stand-in game: the integrated server. A flat world (ground top at y 63) in chunks,
// players, 20 ticks a second, the player's actions as messages from the client, a few commands,
// and the world saved as readable JSON in <game>/world/level.json.
package standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Server extends MinecraftServer {
    public static final double TRACKING_RANGE = 128;
    /** Chunks sent around each player: 8, so 128 blocks, as a short game view distance. */
    private static final int VIEW = 8;
    public final ServerLevel overworld;
    private final Path file;
    /** Saved chunk data by "x,z": changed blocks and block entities. */
    private final Map<String, JsonObject> savedChunks = new HashMap<>();
    private final Map<String, JsonObject> savedPlayers = new HashMap<>();
    private final Map<Long, Map<BlockPos, BlockState>> changes = new HashMap<>();
    private final List<ServerGamePacketListenerImpl> connections = new ArrayList<>();
    /** Games that connected and have not sent their player's name yet. */
    private final List<Connection> joining = new java.util.concurrent.CopyOnWriteArrayList<>();
    private java.net.ServerSocket lan;

    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /** The weather timers, in ticks: clear weather left, until the rain changes, until the thunder changes. */
    private int clearTime, rainTime, thunderTime;

    public Server(Path gameDir) throws IOException {
        file = gameDir.resolve("world").resolve("level.json");
        ModLoader.FORGE_BUS.post(new RegisterCommandsEvent(commands));
        overworld = new ServerLevel(this, Level.OVERWORLD) {
            @Override
            protected void blockChanged(BlockPos pos, BlockState state) {
                changes.computeIfAbsent(ChunkPos.of(pos).key(), key -> new LinkedHashMap<>()).put(pos, state);
                super.blockChanged(pos, state);
            }
        };
        if (Files.isRegularFile(file)) {
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            overworld.gameTime = root.get("time").getAsLong();
            overworld.dayTime = root.get("dayTime").getAsLong();
            overworld.raining = root.get("raining").getAsBoolean();
            overworld.thundering = root.get("thundering").getAsBoolean();
            if (root.has("clearTime")) {
                clearTime = root.get("clearTime").getAsInt();
                rainTime = root.get("rainTime").getAsInt();
                thunderTime = root.get("thunderTime").getAsInt();
            }
            root.getAsJsonObject("rules").entrySet().forEach(e -> overworld.m_46469_().set(e.getKey(), e.getValue().getAsBoolean()));
            root.getAsJsonObject("chunks").entrySet().forEach(e -> savedChunks.put(e.getKey(), e.getValue().getAsJsonObject()));
            root.getAsJsonObject("players").entrySet().forEach(e -> savedPlayers.put(e.getKey(), e.getValue().getAsJsonObject()));
            Log.line("server", "loaded world " + file);
        }
        // No server start events such as ServerStartingEvent or ServerStartedEvent are posted here
        // before the server is set as current, unlike Forge.
        ServerLifecycleHooks.setCurrentServer(this);
    }

    // ---- chunks

    private static int floor(int y) {
        return y <= 62 && y >= 60 ? 1 : y == 63 ? 2 : 0;
    }

    private LevelChunk loadChunk(ChunkPos pos) {
        LevelChunk chunk = overworld.chunk(pos);
        if (chunk != null) return chunk;
        chunk = new LevelChunk(overworld, pos);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 60; y <= 63; y++) {
            chunk.setBlockState(new BlockPos(pos.m_45604_() + x, y, pos.m_45605_() + z), (floor(y) == 2 ? Blocks.GRASS : Blocks.STONE).m_49966_());
        }
        overworld.addChunk(chunk);
        JsonObject saved = savedChunks.get(pos.x() + "," + pos.z());
        if (saved != null) {
            for (var entry : saved.has("blocks") ? saved.getAsJsonObject("blocks").entrySet() : new JsonObject().entrySet()) {
                String[] xyz = entry.getKey().split(" ");
                BlockPos at = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                BlockState state = BlockState.parse(entry.getValue().getAsString());
                chunk.setBlockState(at, state);
                changes.computeIfAbsent(pos.key(), key -> new LinkedHashMap<>()).put(at, state);
            }
            for (var element : saved.has("blockEntities") ? saved.getAsJsonArray("blockEntities") : new JsonArray()) {
                CompoundTag tag = CompoundTag.fromJson(element.getAsJsonObject());
                BlockEntityType<?> type = ForgeRegistries.BLOCK_ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
                int[] xyz = tag.m_128465_("pos");
                BlockPos at = new BlockPos(xyz[0], xyz[1], xyz[2]);
                if (type == null || !type.isValid(chunk.getBlockState(at))) continue;
                BlockEntity blockEntity = type.create(at, chunk.getBlockState(at));
                blockEntity.loadFrom(tag);
                chunk.m_142169_(blockEntity);
            }
        }
        chunk.m_8092_(false);
        ModLoader.FORGE_BUS.post(new ChunkEvent.Load(overworld, chunk));
        return chunk;
    }

    private void updateChunks(ServerGamePacketListenerImpl connection) {
        ChunkPos center = ChunkPos.of(connection.player.m_20183_());
        for (int dx = -VIEW; dx <= VIEW; dx++) for (int dz = -VIEW; dz <= VIEW; dz++) {
            ChunkPos pos = new ChunkPos(center.x() + dx, center.z() + dz);
            LevelChunk chunk = loadChunk(pos);
            if (!connection.sentChunks.contains(pos.key())) connection.sendChunk(chunk);
        }
        for (Long key : List.copyOf(connection.sentChunks)) {
            ChunkPos pos = new ChunkPos((int) (key >> 32), (int) (long) key);
            if (Math.abs(pos.x() - center.x()) > VIEW + 1 || Math.abs(pos.z() - center.z()) > VIEW + 1) connection.unloadChunk(pos);
        }
    }

    // ---- players

    /** Takes games joining on 127.0.0.1:port (0 for any free port), as "Open to LAN" does; returns the port. */
    public int open(int port) throws IOException {
        // Only the loopback address is bound and nothing is announced, whereas the game's Open to
        // LAN listens on all interfaces and advertises the world on the local network.
        lan = new java.net.ServerSocket(port, 50, java.net.InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) joining.add(new Connection(lan.accept(), true));
            } catch (IOException closed) {
            }
        }, "Open to LAN");
        accept.setDaemon(true);
        accept.start();
        Log.line("server", "open on 127.0.0.1:" + lan.getLocalPort());
        return lan.getLocalPort();
    }

    public ServerPlayer join(Connection connection, String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(overworld, new GameProfile(id, name));
        JsonObject saved = savedPlayers.get(id.toString());
        if (saved != null) {
            JsonArray pos = saved.getAsJsonArray("pos");
            player.moveTo(pos.get(0).getAsDouble(), pos.get(1).getAsDouble(), pos.get(2).getAsDouble(),
                    saved.get("yaw").getAsFloat(), saved.get("pitch").getAsFloat());
            player.setHealth(saved.get("health").getAsFloat());
            player.m_150109_().load(CompoundTag.fromJson(saved.getAsJsonObject("inventory")));
            player.loadCaps(CompoundTag.fromJson(saved.getAsJsonObject("caps")));
        } else {
            player.moveTo(0.5, 64, 0.5, 0, 0);
        }
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(connection, player);
        NetworkRegistry.CHANNELS.forEach((channelName, channel) -> {
            if (!channel.compatible()) Log.line("server", "channel " + channelName + " refused its version");
        });
        add(player, listener);
        Log.line("server", name + " joined at " + player.m_20183_());
        ModLoader.FORGE_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** A player whose game quit or whose socket closed: logged out, saved and removed. */
    private void leave(ServerPlayer player) {
        ModLoader.FORGE_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        overworld.removeEntity(player);
        m_6846_().m_11314_().remove(player);
        connections.remove(player.f_8906_);
        player.f_8906_.connection.close();
        Log.line("server", player.name() + " left the game");
    }

    private void add(ServerPlayer player, ServerGamePacketListenerImpl listener) {
        player.f_8906_ = listener;
        overworld.addEntity(player);
        m_6846_().m_11314_().add(player);
        connections.add(listener);
        listener.login();
        updateChunks(listener);
        listener.sendTime(overworld);
    }

    private void kill(ServerPlayer player) {
        if (!player.m_6084_()) return;
        player.setHealth(0);
        List<ItemEntity> drops = new ArrayList<>();
        if (!overworld.m_46469_().m_46207_(GameRules.f_46133_)) {
            for (ItemStack stack : player.m_150109_().removeAll()) {
                drops.add(new ItemEntity(overworld, player.m_20185_(), player.m_20186_(), player.m_20189_(), stack));
            }
        }
        // The drops are added whether or not the event was cancelled, while Forge spawns none when
        // a handler cancels LivingDropsEvent; handlers can still change the list.
        ModLoader.FORGE_BUS.post(new LivingDropsEvent(player, drops));
        for (ItemEntity drop : drops) {
            overworld.addEntity(drop);
            Log.line("drop", drop.m_32055_() + " at " + drop.m_20183_());
        }
        player.containerMenu = null;
        player.invalidateCaps();
        Log.line("server", player.name() + " died");
    }

    private void respawn(ServerPlayer old) {
        if (old.m_6084_()) return;
        ServerPlayer player = new ServerPlayer(overworld, old.m_36316_());
        if (overworld.m_46469_().m_46207_(GameRules.f_46133_)) player.m_150109_().load(old.m_150109_().save());
        ModLoader.FORGE_BUS.post(new PlayerEvent.Clone(player, old));
        overworld.removeEntity(old);
        old.discard();
        m_6846_().m_11314_().remove(old);
        connections.remove(old.f_8906_);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        add(player, new ServerGamePacketListenerImpl(old.f_8906_.connection, player));
        // The client keeps its level and the entities it was sent.
        player.f_8906_.seenEntities.putAll(old.f_8906_.seenEntities);
        ModLoader.FORGE_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        Log.line("server", player.name() + " respawned");
    }

    // ---- ticking

    public void tick() {
        for (Connection connection : joining) {
            FriendlyByteBuf hello = connection.pollServer();
            if (hello == null && !connection.closed()) continue;
            joining.remove(connection);
            if (hello != null && hello.m_130136_(64).equals("join")) join(connection, hello.readUtf());
        }
        for (ServerGamePacketListenerImpl listener : List.copyOf(connections)) {
            boolean gone = listener.connection.closed();
            for (FriendlyByteBuf message; (message = listener.connection.pollServer()) != null; ) {
                try {
                    handle(listener.player, message);
                } catch (RuntimeException error) {
                    Log.error("server handling a message from " + listener.player.name(), error);
                }
            }
            if (gone) leave(listener.player);
        }
        runTasks();
        ModLoader.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        overworld.gameTime++;
        // dayTime advances every tick whatever the rules say, whereas the game holds it still when
        // doDaylightCycle is false.
        overworld.dayTime++;
        if (overworld.m_46469_().m_46207_(GameRules.f_46150_)) {
            // The timers only count down to zero and never switch rain or thunder, unlike the
            // game, where a timer running out changes the weather.
            clearTime = Math.max(0, clearTime - 1);
            rainTime = Math.max(0, rainTime - 1);
            thunderTime = Math.max(0, thunderTime - 1);
        }
        for (ServerPlayer player : m_6846_().m_11314_()) {
            // START and END are posted back to back with no player update between them, unlike the
            // game, which ticks the player between the two.
            ModLoader.FORGE_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            ModLoader.FORGE_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            player.tickEffects();
            pickUp(player);
        }
        ModLoader.FORGE_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runTasks();
        for (ServerGamePacketListenerImpl listener : connections) {
            updateChunks(listener);
            listener.syncEntities(overworld);
            listener.syncPlayer();
            listener.sendPlayers(m_6846_().m_11314_());
            if (tickCount % 20 == 0) listener.sendTime(overworld);
        }
        tickCount++;
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException error) {
                Log.error("server task", error);
            }
        }
    }

    private void pickUp(ServerPlayer player) {
        if (!player.m_6084_()) return;
        for (var entity : List.copyOf(overworld.entities())) {
            // 2.25 is a squared distance, so an item is taken within 1.5 blocks of the player's
            // position, rather than by the box overlap the game uses.
            if (entity instanceof ItemEntity item && item.m_20280_(player) < 2.25 && item.pickupAt <= overworld.gameTime) {
                ItemStack stack = item.m_32055_().m_41777_();
                if (player.m_150109_().add(stack)) {
                    overworld.removeEntity(item);
                    Log.line("pickup", player.name() + " picked up " + item.m_32055_());
                }
            }
        }
    }

    // ---- the player's actions

    private void handle(ServerPlayer player, FriendlyByteBuf message) {
        String kind = message.m_130136_(64);
        switch (kind) {
            case "channel" -> {
                var channel = NetworkRegistry.CHANNELS.get(message.m_130281_());
                if (channel != null) channel.receive(message.m_130101_(Integer.MAX_VALUE), NetworkDirection.PLAY_TO_SERVER, player, this);
            }
            case "move" -> {
                player.moveTo(message.readDouble(), message.readDouble(), message.readDouble(), message.readFloat(), message.readFloat());
            }
            case "select" -> player.m_150109_().selected = Math.floorMod(message.m_130242_(), 9);
            case "sneak" -> player.sneaking = message.readBoolean();
            case "use" -> {
                BlockPos pos = message.m_130135_();
                Direction face = Direction.values()[message.m_130242_()];
                BlockHitResult hit = new BlockHitResult(new Vec3(message.readDouble(), message.readDouble(), message.readDouble()), face, pos, false);
                use(player, hit);
            }
            case "use_item" -> {
                if (!player.m_6084_()) return;
                ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
                if (held.m_41619_()) return;
                InteractionResultHolder<ItemStack> result = held.getItem().m_7203_(overworld, player, InteractionHand.MAIN_HAND);
                if (result.getObject() != held) player.m_8061_(EquipmentSlot.MAINHAND, result.getObject());
            }
            case "click" -> {
                int id = message.m_130242_(), slot = message.m_130242_(), button = message.m_130242_();
                boolean shift = message.readBoolean();
                var menu = id == 0 ? player.inventoryMenu() : player.containerMenu;
                if (menu != null && menu.containerId == id && menu.m_6875_(player)) menu.clicked(slot, button, shift, player);
                if (id == 0) player.f_8906_.syncPlayer();
            }
            case "close_menu" -> {
                var menu = player.containerMenu;
                if (menu != null && !menu.getCarried().m_41619_()) player.m_150109_().add(menu.getCarried());
                player.containerMenu = null;
            }
            case "chat" -> {
                String text = message.readUtf();
                // No ServerChatEvent is posted, so mods cannot see or change chat here as they can
                // under Forge.
                for (ServerPlayer other : m_6846_().m_11314_()) other.m_5661_(Component.m_237113_("<" + player.name() + "> " + text), false);
            }
            case "command" -> command(player, message.readUtf());
            case "respawn" -> respawn(player);
            case "drop" -> drop(player);
            default -> Log.line("server", "unknown message " + kind);
        }
    }

    /** The Q key: one of the held stack thrown two blocks ahead, picked up again after 2 s. */
    private void drop(ServerPlayer player) {
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!player.m_6084_() || held.m_41619_()) return;
        Vec3 look = player.m_20154_();
        ItemEntity item = new ItemEntity(overworld, player.m_20185_() + look.f_82479_ * 2, player.m_20186_(), player.m_20189_() + look.f_82481_ * 2, held.m_41620_(1));
        item.pickupAt = overworld.gameTime + 40;
        overworld.addEntity(item);
        Log.line("drop", item.m_32055_() + " at " + item.m_20183_());
    }

    private void use(ServerPlayer player, BlockHitResult hit) {
        if (!player.m_6084_() || player.m_20275_(hit.m_82425_().m_123341_() + 0.5, hit.m_82425_().m_123342_() + 0.5,
                hit.m_82425_().m_123343_() + 0.5) > 64) return;
        BlockState state = overworld.m_8055_(hit.m_82425_());
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!(player.sneaking && !held.m_41619_())) {
            InteractionResult result = state.getBlock().m_6227_(state, overworld, hit.m_82425_(), player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction()) return;
        }
        if (!held.m_41619_()) {
            held.getItem().useOn(overworld, player, InteractionHand.MAIN_HAND, hit);
            if (held.m_41619_()) player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }

    private void command(ServerPlayer player, String line) {
        String[] words = line.trim().split("\\s+");
        try {
            // These words are matched before the command dispatcher, with no permission check, so
            // a mod command registered under one of them is never reached, whereas the game sends
            // every command through Brigadier.
            switch (words[0]) {
                case "give" -> {
                    // As the game's /give: ITEM, its NBT tag in braces right after it, then the count.
                    var give = java.util.regex.Pattern.compile("give\\s+([^\\s{]+)(\\{.*})?(?:\\s+(\\d+))?").matcher(line.trim());
                    if (!give.matches()) throw new IllegalArgumentException("Usage: give ITEM[{NBT}] [COUNT]");
                    Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(give.group(1)));
                    if (item == null) throw new IllegalArgumentException("Unknown item " + give.group(1));
                    CompoundTag saved = new CompoundTag();
                    saved.m_128359_("id", give.group(1));
                    saved.m_128405_("Count", give.group(3) != null ? Integer.parseInt(give.group(3)) : 1);
                    // The NBT is read as lenient JSON; an int array [I;1,2] as [1,2].
                    if (give.group(2) != null) saved.put("tag", CompoundTag.parse(give.group(2).replace("[I;", "[")));
                    ItemStack stack = ItemStack.of(saved);
                    if (player.m_21120_(InteractionHand.MAIN_HAND).m_41619_()) player.m_8061_(EquipmentSlot.MAINHAND, stack);
                    else if (!player.m_150109_().add(stack)) throw new IllegalArgumentException("Inventory full");
                    reply(player, "Gave " + give.group(1));
                }
                case "tp" -> {
                    // Only absolute numbers work: a ~ coordinate, which the game's /tp takes as
                    // relative, fails to parse and is answered as a failed command.
                    player.moveTo(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                            words.length > 4 ? Float.parseFloat(words[4]) : player.m_146908_(),
                            words.length > 5 ? Float.parseFloat(words[5]) : player.getXRot());
                }
                case "equip" -> {
                    EquipmentSlot slot = EquipmentSlot.valueOf(words[1].toUpperCase());
                    ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
                    player.m_8061_(EquipmentSlot.MAINHAND, player.m_6844_(slot));
                    player.m_8061_(slot, held);
                }
                case "kill" -> kill(player);
                case "gamemode" -> {
                    // Only the spectator flag changes, and any other mode name, known or not,
                    // clears it, while the game switches to that game mode.
                    player.spectator = words[1].equals("spectator");
                    reply(player, "Set own game mode to " + words[1]);
                }
                case "time" -> {
                    if (!words[1].equals("set")) throw new IllegalArgumentException("Usage: time set TICKS|day|night");
                    overworld.dayTime = switch (words[2]) {
                        case "day" -> 1000;
                        case "night" -> 13000;
                        default -> Long.parseLong(words[2]);
                    };
                    reply(player, "Set the time to " + overworld.dayTime);
                }
                case "weather" -> {
                    overworld.raining = !words[1].equals("clear");
                    overworld.thundering = words[1].equals("thunder");
                    // As the game: the duration (SECONDS, else 5 minutes) goes to the clear timer, or to the rain and thunder ones.
                    int ticks = words.length > 2 ? Integer.parseInt(words[2]) * 20 : 6000;
                    clearTime = overworld.raining ? 0 : ticks;
                    rainTime = thunderTime = overworld.raining ? ticks : 0;
                    reply(player, "Set the weather to " + words[1]);
                }
                case "gamerule" -> {
                    // Only true or false is meant: Boolean.parseBoolean gives false for any other
                    // text, such as a number for one of the game's integer rules.
                    if (!overworld.m_46469_().set(words[1], Boolean.parseBoolean(words[2]))) throw new IllegalArgumentException("Unknown rule " + words[1]);
                    reply(player, "Game rule " + words[1] + " is now set to: " + words[2]);
                }
                default -> {
                    if (commands.execute(line.trim(), new CommandSourceStack(player)) == 0) {
                        throw new IllegalArgumentException("Unknown command " + words[0]);
                    }
                }
            }
            for (ServerGamePacketListenerImpl listener : connections) listener.sendTime(overworld);
        } catch (RuntimeException error) {
            reply(player, "Command failed: " + error.getMessage());
        }
    }

    private static void reply(ServerPlayer player, String text) {
        player.m_5661_(Component.m_237113_(text), false);
    }

    // ---- saving

    public void save() throws IOException {
        for (LevelChunk chunk : overworld.chunks()) {
            JsonObject saved = new JsonObject();
            JsonObject blocks = new JsonObject();
            changes.getOrDefault(chunk.m_7697_().key(), Map.of()).forEach((pos, state) -> blocks.addProperty(pos.toString(), state.toString()));
            JsonArray blockEntities = new JsonArray();
            chunk.m_62954_().values().forEach(blockEntity -> blockEntities.add(blockEntity.saveWithId().toJson()));
            saved.add("blocks", blocks);
            saved.add("blockEntities", blockEntities);
            if (blocks.size() > 0 || blockEntities.size() > 0) savedChunks.put(chunk.m_7697_().x() + "," + chunk.m_7697_().z(), saved);
        }
        m_6846_().m_11314_().forEach(this::savePlayer);
        JsonObject root = new JsonObject();
        root.addProperty("time", overworld.gameTime);
        root.addProperty("dayTime", overworld.dayTime);
        root.addProperty("raining", overworld.raining);
        root.addProperty("thundering", overworld.thundering);
        root.addProperty("clearTime", clearTime);
        root.addProperty("rainTime", rainTime);
        root.addProperty("thunderTime", thunderTime);
        JsonObject rules = new JsonObject();
        overworld.m_46469_().values().forEach(rules::addProperty);
        root.add("rules", rules);
        JsonObject chunks = new JsonObject();
        savedChunks.forEach(chunks::add);
        root.add("chunks", chunks);
        JsonObject players = new JsonObject();
        savedPlayers.forEach(players::add);
        root.add("players", players);
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root), StandardCharsets.UTF_8);
        Log.line("server", "saved world " + file);
    }

    private void savePlayer(ServerPlayer player) {
        JsonObject saved = new JsonObject();
        saved.addProperty("name", player.name());
        JsonArray pos = new JsonArray();
        pos.add(player.m_20185_());
        pos.add(player.m_20186_());
        pos.add(player.m_20189_());
        saved.add("pos", pos);
        saved.addProperty("yaw", player.m_146908_());
        saved.addProperty("pitch", player.getXRot());
        saved.addProperty("health", player.getHealth());
        saved.add("inventory", player.m_150109_().save().toJson());
        // A dead player's capabilities are put aside; they are read here and put aside again.
        boolean dead = !player.m_6084_();
        player.reviveCaps();
        saved.add("caps", player.saveCaps().toJson());
        if (dead) player.invalidateCaps();
        savedPlayers.put(player.m_20148_().toString(), saved);
    }

    @Override
    public Iterable<ServerLevel> m_129785_() {
        return List.of(overworld);
    }

    @Override
    public Path m_129843_(LevelResource resource) {
        return file.getParent().resolve(resource.path()).normalize();
    }

    @Override
    public WorldData m_129910_() {
        return () -> "world";
    }

    @Override
    public ServerLevelData levelData() {
        return new ServerLevelData() {
            @Override
            public int m_6531_() {
                return clearTime;
            }

            @Override
            public int m_6558_() {
                return rainTime;
            }

            @Override
            public int m_6537_() {
                return thunderTime;
            }
        };
    }

    public void stop() throws IOException {
        for (ServerPlayer player : m_6846_().m_11314_()) ModLoader.FORGE_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save();
        connections.forEach(listener -> listener.connection.close());
        if (lan != null) lan.close();
        // Only ServerStoppedEvent is posted, while Forge also posts ServerStoppingEvent before the
        // world is saved.
        ModLoader.FORGE_BUS.post(new ServerStoppedEvent());
        ServerLifecycleHooks.setCurrentServer(null);
    }
}
