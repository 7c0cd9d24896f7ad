// Part of the stand-in game: the client. It knows the world only from the server's messages,
// runs client ticks, draws each frame (world renderers recorded by Frame, screens into an image)
// and turns the player's typed actions into input and messages to the server.
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;

public final class Client {
    public static final int WIDTH = 960, HEIGHT = 540, SCALE = 2;
    private static Minecraft minecraft;
    private static Connection connection;
    private static final BufferedImage IMAGE = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
    private static final Map<Object, BlockEntityRenderer<BlockEntity>> RENDERERS = new HashMap<>();
    private static int mouseX, mouseY;
    private static BlockHitResult looking;

    private Client() {
    }

    public static Minecraft start(Path gameDir) {
        minecraft = new Minecraft(gameDir.toFile());
        minecraft.setMainTarget(IMAGE);
        return minecraft;
    }

    public static void connect(Connection link) {
        connection = link;
        minecraft.connection = new ClientPacketListener();
    }

    /** Joins the server at address ("HOST:PORT") over a socket, sending the player's name first; returns once logged in. */
    public static void join(String address, String name) throws IOException {
        int colon = address.lastIndexOf(':');
        connect(new Connection(new java.net.Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), false));
        minecraft.serverData = new net.minecraft.client.multiplayer.ServerData();
        minecraft.serverData.f_105363_ = address;
        FriendlyByteBuf hello = Connection.message("join");
        hello.writeUtf(name);
        send(hello);
        while (minecraft.f_91074_ == null && connection != null) {
            tick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                throw new IOException(error);
            }
        }
        if (minecraft.f_91074_ == null) throw new IOException("Could not join " + address);
        frame();
        Log.line("client", "joined " + address + " as " + name);
    }

    /** Leaves the server as the game does: the connection closes, the screen, level and player go. */
    public static void disconnect(String reason) {
        if (connection == null) return;
        connection.close();
        connection = null;
        minecraft.connection = null;
        minecraft.m_91152_(null);
        minecraft.f_91073_ = null;
        minecraft.f_91074_ = null;
        Log.line("client", "disconnected: " + reason);
    }

    private static void send(FriendlyByteBuf message) {
        if (connection != null) connection.sendToServer(message);
    }

    public static void sendToServer(ResourceLocation channel, byte[] bytes) {
        FriendlyByteBuf out = Connection.message("channel");
        out.m_130085_(channel);
        out.m_130087_(bytes);
        send(out);
    }

    /** Closes the open container screen and tells the server. */
    public static void closeContainer() {
        send(Connection.message("close_menu"));
        // The game puts the player's inventory menu back in containerMenu when a container closes,
        // whereas here it becomes null, so code that reads containerMenu after a close sees null.
        if (minecraft.f_91074_ != null) minecraft.f_91074_.containerMenu = null;
        minecraft.m_91152_(null);
    }

    /** A click on a menu slot goes to the server; Shift (sneaking) makes it a quick move. */
    public static void clickSlot(AbstractContainerMenu menu, int slot, int button) {
        FriendlyByteBuf out = Connection.message("click");
        out.m_130130_(menu.containerId);
        out.m_130130_(slot);
        out.m_130130_(button);
        out.writeBoolean(minecraft.f_91074_ != null && minecraft.f_91074_.sneaking);
        send(out);
    }

    // ---- messages from the server

    private static void handle(FriendlyByteBuf message) {
        String kind = message.m_130136_(64);
        ClientLevel level = minecraft.f_91073_;
        switch (kind) {
            case "login" -> {
                int id = message.m_130242_();
                UUID uuid = message.m_130259_();
                String name = message.readUtf();
                ResourceKey<net.minecraft.world.level.Level> dimension = ResourceKey.create(message.m_130281_().toString());
                if (level == null || !level.m_46472_().m_135782_().equals(dimension.m_135782_())) level = new ClientLevel(dimension);
                if (minecraft.f_91074_ != null) level.removeEntity(minecraft.f_91074_);
                LocalPlayer player = new LocalPlayer(level, new GameProfile(uuid, name));
                player.setId(id);
                player.setHealth(message.readFloat());
                player.moveTo(message.readDouble(), message.readDouble(), message.readDouble(), message.readFloat(), message.readFloat());
                level.addEntity(player);
                minecraft.f_91073_ = level;
                minecraft.f_91074_ = player;
                if (minecraft.f_91080_ != null) minecraft.m_91152_(null);
            }
            case "chunk" -> {
                LevelChunk chunk = new LevelChunk(level, new ChunkPos(message.readInt(), message.readInt()));
                for (int section; (section = message.m_130242_()) != 255; ) {
                    BlockState[] palette = new BlockState[message.m_130242_()];
                    for (int i = 0; i < palette.length; i++) palette[i] = BlockState.parse(message.readUtf());
                    for (int i = 0; i < 4096; i++) {
                        BlockState state = palette[message.m_130242_()];
                        chunk.m_7103_()[section].setBlockState(i & 15, i >> 8, (i >> 4) & 15, state);
                    }
                }
                level.addChunk(chunk);
                while (message.readBoolean()) blockEntity(level, message.m_130135_(), message.readNbt());
            }
            case "unload" -> level.removeChunk(new ChunkPos(message.readInt(), message.readInt()));
            case "block" -> {
                BlockPos pos = message.m_130135_();
                LevelChunk chunk = level.chunk(ChunkPos.of(pos));
                if (chunk == null) return;
                chunk.setBlockState(pos, BlockState.parse(message.readUtf()));
                CompoundTag tag = message.readNbt();
                if (tag == null) chunk.m_62954_().remove(pos);
                else blockEntity(level, pos, tag);
            }
            case "add_entity" -> {
                int id = message.m_130242_();
                UUID uuid = message.m_130259_();
                String type = message.readUtf();
                CompoundTag item = message.readNbt();
                double x = message.readDouble(), y = message.readDouble(), z = message.readDouble();
                Entity entity = type.startsWith("player:") ? new RemotePlayer(level, new GameProfile(uuid, type.substring(7)))
                        : new ItemEntity(level, x, y, z, ItemStack.of(item));
                entity.setId(id);
                level.addEntity(entity);
                entityState(entity, x, y, z, message);
            }
            case "move_entity" -> {
                Entity entity = level.m_6815_(message.m_130242_());
                if (entity != null) entityState(entity, message.readDouble(), message.readDouble(), message.readDouble(), message);
            }
            case "players" -> {
                List<GameProfile> players = new ArrayList<>();
                for (int i = message.m_130242_(); i > 0; i--) players.add(new GameProfile(message.m_130259_(), message.readUtf()));
                String names = String.join(", ", players.stream().map(GameProfile::getName).toList());
                if (!names.equals(String.join(", ", minecraft.connection.players.stream().map(GameProfile::getName).toList()))) Log.line("players", names);
                minecraft.connection.players = players;
            }
            case "remove_entity" -> {
                Entity entity = level.m_6815_(message.m_130242_());
                if (entity != null) level.removeEntity(entity);
            }
            case "inventory" -> {
                CompoundTag tag = message.readNbt();
                LocalPlayer player = minecraft.f_91074_;
                player.m_150109_().load(tag);
                boolean wasAlive = player.m_6084_();
                player.setHealth(tag.m_128451_("Health"));
                // The game opens a death screen when the local player dies; this client only logs
                // a line and waits for the typed respawn action.
                if (wasAlive && !player.m_6084_()) Log.line("death", "You died! Type respawn to respawn.");
            }
            case "chat" -> {
                MutableComponent text = MutableComponent.fromJson(com.google.gson.JsonParser.parseString(message.readUtf()));
                // The game shows an action-bar message above the hotbar, while here it is only
                // logged; other chat still goes to the chat component.
                if (message.readBoolean()) Log.line("actionbar", text.getString());
                else minecraft.f_91065_.m_93076_().m_93785_(text);
            }
            case "channel" -> {
                var channel = NetworkRegistry.CHANNELS.get(message.m_130281_());
                if (channel != null) channel.receive(message.m_130101_(Integer.MAX_VALUE), NetworkDirection.PLAY_TO_CLIENT, null, minecraft);
            }
            case "open_menu" -> {
                var type = ForgeRegistries.MENU_TYPES.getValue(message.m_130281_());
                int id = message.m_130242_();
                var title = MutableComponent.fromJson(com.google.gson.JsonParser.parseString(message.readUtf()));
                Screen screen = type == null ? null : MenuScreens.create(type, id, minecraft.f_91074_.m_150109_(), title);
                if (screen == null) {
                    Log.line("client", "no screen for menu " + type);
                    return;
                }
                minecraft.f_91074_.containerMenu = ((AbstractContainerScreen<?>) screen).getMenu();
                minecraft.m_91152_(screen);
            }
            case "menu" -> {
                int id = message.m_130242_();
                CompoundTag contents = message.readNbt();
                AbstractContainerMenu menu = id == 0 ? minecraft.f_91074_.inventoryMenu() : minecraft.f_91074_.containerMenu;
                if (menu != null && menu.containerId == id) menu.setContents(contents);
            }
            case "close_menu" -> {
                // As with a closing from this side, containerMenu becomes null here rather than
                // falling back to the inventory menu as in the game.
                minecraft.f_91074_.containerMenu = null;
                if (minecraft.f_91080_ instanceof AbstractContainerScreen<?>) minecraft.m_91152_(null);
            }
            case "time" -> {
                level.gameTime = message.readLong();
                level.dayTime = message.readLong();
                level.raining = message.readBoolean();
                level.thundering = message.readBoolean();
                CompoundTag rules = message.readNbt();
                for (String rule : rules.keys()) level.m_46469_().set(rule, rules.m_128471_(rule));
            }
            // Sounds are only logged with their volume and pitch and never played, unlike the
            // game's sound manager.
            case "sound" -> Log.line("sound", "play " + message.m_130281_() + " volume " + message.readFloat() + " pitch " + message.readFloat());
            default -> Log.line("client", "unknown message " + kind);
        }
    }

    /** An entity's place and look, a player's health, held and worn items, an item's glowing flag. */
    private static void entityState(Entity entity, double x, double y, double z, FriendlyByteBuf message) {
        entity.moveTo(x, y, z, message.readFloat(), message.readFloat());
        float health = message.readFloat();
        CompoundTag extra = message.readNbt();
        if (entity instanceof RemotePlayer player) {
            player.setHealth(health);
            for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) player.m_8061_(slot, ItemStack.of(extra.getCompound(slot.name())));
        }
        if (entity instanceof ItemEntity item) item.m_146915_(extra.m_128471_("Glowing"));
    }

    private static void blockEntity(ClientLevel level, BlockPos pos, CompoundTag tag) {
        LevelChunk chunk = level.chunk(ChunkPos.of(pos));
        BlockState state = level.m_8055_(pos);
        BlockEntity existing = chunk.m_62954_().get(pos);
        if (existing == null && state.getBlock() instanceof EntityBlock entityBlock) {
            existing = entityBlock.m_142194_(pos, state);
            if (existing != null) chunk.m_142169_(existing);
        }
        if (existing != null) {
            existing.setBlockState(state);
            existing.loadFrom(tag);
        }
    }

    // ---- ticks and frames

    public static void tick() {
        boolean lost = connection != null && connection.closed();
        for (FriendlyByteBuf message; connection != null && (message = connection.pollClient()) != null; ) {
            try {
                handle(message);
            } catch (RuntimeException error) {
                Log.error("client handling a message", error);
            }
        }
        if (lost) disconnect("connection closed");
        for (Runnable task; (task = minecraft.tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException error) {
                Log.error("client task", error);
            }
        }
        ModLoader.FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_();
        if (minecraft.f_91073_ != null && !minecraft.m_91104_()) minecraft.f_91073_.gameTime++;
        minecraft.m_91106_().tick();
        ModLoader.FORGE_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The pose the world is drawn with at a place, as the game's: turned by the player's look, moved from the eyes to there. */
    private static PoseStack view(Vec3 at) {
        PoseStack pose = new PoseStack();
        LocalPlayer player = minecraft.f_91074_;
        pose.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(player.getXRot()));
        pose.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(player.m_146908_() + 180));
        Vec3 eyes = player.m_146892_();
        pose.m_85837_(at.f_82479_ - eyes.f_82479_, at.f_82480_ - eyes.f_82480_, at.f_82481_ - eyes.f_82481_);
        return pose;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void frame() {
        // The partial tick is always 0 here, in this event and in the renderer calls below, where
        // the game passes the fraction of a tick elapsed since the last one, so renderers see
        // positions exactly at tick boundaries.
        ModLoader.FORGE_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0));
        Frame.begin();
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        if (level != null && player != null) {
            com.mojang.blaze3d.systems.RenderSystem.inverseViewRotation = view(player.m_146892_()).m_85850_().m_252943_().invert();
            for (LevelChunk chunk : List.copyOf(level.chunks())) {
                for (BlockEntity blockEntity : List.copyOf(chunk.m_62954_().values())) {
                    BlockPos pos = blockEntity.m_58899_();
                    BlockEntityRendererProvider provider = ModLoader.RENDERERS.get(blockEntity.getType());
                    if (provider == null || player.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) > 64 * 64) continue;
                    BlockEntityRenderer<BlockEntity> renderer = RENDERERS.computeIfAbsent(blockEntity.getType(),
                            type -> provider.create(new BlockEntityRendererProvider.Context()));
                    Frame.section("block entity " + ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(blockEntity.getType()) + " at " + pos);
                    // The packed light is one fixed value for every block entity, where the game
                    // computes it from the light at the block's position.
                    draw(() -> renderer.m_6922_(blockEntity, 0, view(new Vec3(pos.m_123341_(), pos.m_123342_(), pos.m_123343_())), Frame.BUFFERS, 0xF000F0, OverlayTexture.f_118083_));
                }
            }
            for (Entity entity : List.copyOf(level.entities())) {
                // Only item entities are recorded here, each as a section line plus a glowing
                // marker, where the game draws every entity type with its own renderer.
                if (!(entity instanceof ItemEntity item) || item.m_20280_(player) > 64 * 64) continue;
                Frame.section("item entity " + item.m_32055_() + " at " + item.m_20183_());
                if (item.glowing) Frame.model("glowing outline");
            }
            for (var entity : level.players()) {
                if (!(entity instanceof AbstractClientPlayer other) || !other.m_6084_()) continue;
                // Every player gets the layers of the "default" skin entry, where the game picks
                // the player renderer by the player's model.
                for (var layer : ModLoader.SKINS.get("default").layers()) {
                    Frame.section("layer " + layer.getClass().getSimpleName() + " on " + other.name());
                    draw(() -> layer.m_6494_(view(new Vec3(other.m_20185_(), other.m_20186_(), other.m_20189_())), Frame.BUFFERS, 0xF000F0, other, 0, 0, 0, level.m_46467_(),
                            other.m_146908_(), other.getXRot()));
                }
                for (InteractionHand hand : InteractionHand.values()) {
                    ItemStack held = other.m_21120_(hand);
                    var renderer = held.m_41619_() ? null : itemRenderer(held.getItem());
                    if (renderer == null) continue;
                    Frame.section("item " + held.getItem() + " in " + other.name() + "'s " + hand.name().toLowerCase());
                    // Held items of every player, the local one included, are drawn with a new,
                    // unmoved pose and first-person contexts, with the main hand always the right
                    // hand; the game uses third-person contexts for rendered players, places them
                    // at the hand and follows the player's main arm.
                    draw(() -> renderer.m_108829_(held, hand == InteractionHand.MAIN_HAND
                                    ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                            new PoseStack(), Frame.BUFFERS, 0xF000F0, OverlayTexture.f_118083_));
                }
            }
        }
        Frame.end();
        Graphics2D g = IMAGE.createGraphics();
        g.setColor(new java.awt.Color(0xFF5A7FB5, true));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        GuiGraphics graphics = new GuiGraphics(g, SCALE);
        GuiGraphics.TEXT.clear();
        Screen screen = minecraft.f_91080_;
        // Only the nine hotbar slots are drawn, as plain boxes, without the game's health, hunger
        // or experience bars.
        if (screen == null && player != null && !minecraft.f_91066_.f_92062_) hud(graphics, player);
        if (screen == null && !minecraft.f_91066_.f_92062_) minecraft.f_91065_.m_93076_().draw(graphics);
        if (player != null && !minecraft.f_91066_.f_92062_) {
            try {
                ModLoader.FORGE_BUS.post(new RenderGuiEvent.Post(graphics, 0));
            } catch (RuntimeException error) {
                Log.error("drawing the overlay", error);
            }
        }
        if (screen != null) {
            try {
                ModLoader.FORGE_BUS.post(new ScreenEvent.Render.Pre(screen, graphics));
                screen.m_88315_(graphics, mouseX, mouseY, 0);
            } catch (RuntimeException error) {
                Log.error("drawing " + screen.getClass().getSimpleName(), error);
            }
        }
        g.dispose();
        ModLoader.FORGE_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0));
    }

    private static final Map<net.minecraft.world.item.Item, java.util.Optional<BlockEntityWithoutLevelRenderer>> ITEM_RENDERERS = new HashMap<>();

    /** The item's custom renderer, as its client extension hands it over, when its model is builtin/entity; null for none. */
    private static BlockEntityWithoutLevelRenderer itemRenderer(net.minecraft.world.item.Item item) {
        return ITEM_RENDERERS.computeIfAbsent(item, key -> {
            List<BlockEntityWithoutLevelRenderer> found = new ArrayList<>();
            if (!minecraft.m_91304_().builtinEntity(ForgeRegistries.ITEMS.getKey(key))) return java.util.Optional.empty();
            key.initializeClient(extension -> found.add(extension.getCustomRenderer()));
            return found.isEmpty() ? java.util.Optional.empty() : java.util.Optional.ofNullable(found.get(0));
        }).orElse(null);
    }

    private static void draw(Runnable drawing) {
        try {
            drawing.run();
        } catch (RuntimeException error) {
            Log.error("rendering", error);
        }
    }

    private static void hud(GuiGraphics graphics, LocalPlayer player) {
        int left = Minecraft.GUI_WIDTH / 2 - 91, top = Minecraft.GUI_HEIGHT - 22;
        graphics.m_280509_(left, top, left + 182, top + 22, 0x80000000);
        for (int i = 0; i < 9; i++) {
            if (i == player.m_150109_().selected) graphics.m_280509_(left + i * 20, top, left + i * 20 + 22, top + 22, 0xFFFFFFFF);
            graphics.m_280509_(left + i * 20 + 2, top + 2, left + i * 20 + 20, top + 20, 0xFF303030);
            graphics.renderItem(minecraft.f_91062_, player.m_150109_().m_8020_(i), left + i * 20 + 3, top + 3);
        }
    }

    // ---- the player's actions

    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        for (char c = 'A'; c <= 'Z'; c++) KEYS.put(String.valueOf(c), (int) c);
        for (char c = '0'; c <= '9'; c++) KEYS.put(String.valueOf(c), (int) c);
        KEYS.putAll(Map.of("SPACE", 32, "ESCAPE", 256, "ENTER", 257, "TAB", 258, "BACKSPACE", 259, "DELETE", 261,
                "RIGHT", 262, "LEFT", 263, "DOWN", 264, "UP", 265));
        KEYS.putAll(Map.of("HOME", 268, "END", 269, "PAGE_UP", 266, "PAGE_DOWN", 267, "ESC", 256, "KP_ENTER", 335));
    }

    /** Typed actions that other mods' stand-ins add (the instruments' note), by their first word. */
    public static final Map<String, java.util.function.Consumer<String[]>> COMMANDS = new HashMap<>();

    /** Runs one typed action; returns how many ticks to wait before the next. */
    public static int command(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        Screen screen = minecraft.f_91080_;
        LocalPlayer player = minecraft.f_91074_;
        if (player == null && !List.of("wait", "shot", "frame", "text").contains(w[0])) throw new IllegalStateException("Not connected to a server");
        if (COMMANDS.containsKey(w[0])) {
            COMMANDS.get(w[0]).accept(w);
            return 0;
        }
        switch (w[0]) {
            case "wait" -> {
                return Integer.parseInt(w[1]);
            }
            case "key" -> {
                String name = w[1].toUpperCase();
                int code = KEYS.containsKey(name) ? KEYS.get(name) : Integer.parseInt(w[1]);
                if (screen != null) {
                    // The Shift modifier comes from the player's sneaking flag, where the game
                    // reads modifier keys from the keyboard itself.
                    screen.m_7933_(code, 0, player != null && player.sneaking ? 1 : 0);
                } else {
                    for (KeyMapping key : ModLoader.KEYS) if (key.key() == code) key.click();
                    // Opening the inventory and dropping are tied to codes 69 and 81, which KEYS
                    // gives for E and Q, where the game reads them from rebindable key mappings.
                    if (code == 69 && player != null) minecraft.m_91152_(new InventoryScreen(player));
                    if (code == 81 && player != null) send(Connection.message("drop"));
                }
            }
            case "type" -> {
                String text = line.trim().substring(4).trim();
                if (screen == null) throw new IllegalStateException("No screen is open");
                for (char c : text.toCharArray()) screen.m_5534_(c, 0);
            }
            case "move" -> {
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                if (screen != null) screen.m_94757_(mouseX, mouseY);
            }
            case "click" -> {
                if (screen == null) {
                    String clicked = minecraft.f_91065_.m_93076_().commandAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    if (clicked == null) throw new IllegalStateException("No screen is open and no chat action there");
                    Log.line("chat", "runs " + clicked);
                    return command(clicked);
                }
                mouseX = Integer.parseInt(w[1]);
                mouseY = Integer.parseInt(w[2]);
                int button = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                screen.m_94757_(mouseX, mouseY);
                screen.m_6375_(mouseX, mouseY, button);
                screen.m_6348_(mouseX, mouseY, button);
            }
            case "drag" -> {
                if (screen == null) throw new IllegalStateException("No screen is open");
                int x1 = Integer.parseInt(w[1]), y1 = Integer.parseInt(w[2]), x2 = Integer.parseInt(w[3]), y2 = Integer.parseInt(w[4]);
                screen.m_94757_(x1, y1);
                screen.m_6375_(x1, y1, 0);
                screen.m_94757_(x2, y2);
                screen.m_7979_(x2, y2, 0, x2 - x1, y2 - y1);
                screen.m_6348_(x2, y2, 0);
                mouseX = x2;
                mouseY = y2;
            }
            case "scroll" -> {
                if (screen == null) throw new IllegalStateException("No screen is open");
                screen.m_6050_(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Double.parseDouble(w[3]));
            }
            case "drop" -> {
                if (screen == null) throw new IllegalStateException("No screen is open");
                List<Path> files = new ArrayList<>();
                for (int i = 1; i < w.length; i++) files.add(Path.of(w[i]).toAbsolutePath());
                screen.m_7400_(files);
            }
            case "shot" -> {
                File file = new File(w[1]).getAbsoluteFile();
                if (file.getParentFile() != null) file.getParentFile().mkdirs();
                ImageIO.write(IMAGE, "png", file);
                Log.line("shot", file.getPath());
            }
            case "frame" -> Frame.report().forEach(text -> Log.line("frame", text));
            case "text" -> Log.line("text", String.join(" | ", GuiGraphics.TEXT));
            case "inv" -> {
                Inventory inventory = player.m_150109_();
                for (int i = 0; i < inventory.m_6643_(); i++) {
                    if (!inventory.m_8020_(i).m_41619_()) Log.line("inv", i + (i == inventory.selected ? "*" : "") + ": " + inventory.m_8020_(i));
                }
                Log.line("inv", "selected slot " + inventory.selected);
            }
            case "select" -> {
                player.m_150109_().selected = Math.floorMod(Integer.parseInt(w[1]), 9);
                FriendlyByteBuf out = Connection.message("select");
                out.m_130130_(player.m_150109_().selected);
                send(out);
            }
            case "sneak" -> {
                player.sneaking = w[1].equals("on");
                FriendlyByteBuf out = Connection.message("sneak");
                out.writeBoolean(player.sneaking);
                send(out);
            }
            case "tp" -> {
                player.moveTo(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                        w.length > 4 ? Float.parseFloat(w[4]) : player.m_146908_(), w.length > 5 ? Float.parseFloat(w[5]) : player.getXRot());
                FriendlyByteBuf out = Connection.message("move");
                out.writeDouble(player.m_20185_());
                out.writeDouble(player.m_20186_());
                out.writeDouble(player.m_20189_());
                out.writeFloat(player.m_146908_());
                out.writeFloat(player.getXRot());
                send(out);
            }
            case "look", "use" -> {
                BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                Direction face = w.length > 4 ? Direction.byName(w[4]) : Direction.UP;
                Vec3 at = w.length > 7 ? new Vec3(Double.parseDouble(w[5]), Double.parseDouble(w[6]), Double.parseDouble(w[7]))
                        : new Vec3(pos.m_123341_() + 0.5 + face.dx * 0.5, pos.m_123342_() + 0.5 + face.dy * 0.5, pos.m_123343_() + 0.5 + face.dz * 0.5);
                // The hit is built straight from the typed block, face and point, where the game
                // traces it from the player's eyes each frame, so no line-of-sight check happens
                // here.
                looking = new BlockHitResult(at, face, pos, false);
                minecraft.f_91077_ = looking;
                if (w[0].equals("use")) use(player, looking);
            }
            case "useitem" -> {
                ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
                if (!held.m_41619_()) held.getItem().m_7203_(minecraft.f_91073_, player, InteractionHand.MAIN_HAND);
                send(Connection.message("use_item"));
            }
            case "say" -> {
                FriendlyByteBuf out = Connection.message("chat");
                out.writeUtf(line.trim().substring(3).trim());
                send(out);
            }
            case "give", "equip" -> {
                FriendlyByteBuf out = Connection.message("command");
                out.writeUtf(line.trim());
                send(out);
            }
            case "respawn" -> send(Connection.message("respawn"));
            default -> {
                if (!w[0].startsWith("/")) throw new IllegalArgumentException("Unknown command " + w[0]);
                FriendlyByteBuf out = Connection.message("command");
                out.writeUtf(line.trim().substring(1));
                send(out);
            }
        }
        return 0;
    }

    private static void use(LocalPlayer player, BlockHitResult hit) {
        BlockPos pos = hit.m_82425_();
        // Being too far throws here, whereas the game's client does not throw but simply has no
        // block hit out of reach.
        if (player.m_20275_(pos.m_123341_() + .5, pos.m_123342_() + .5, pos.m_123343_() + .5) > 64) {
            throw new IllegalStateException("Block " + pos + " is out of reach");
        }
        BlockState state = minecraft.f_91073_.m_8055_(hit.m_82425_());
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        InteractionResult result = InteractionResult.PASS;
        // Only the main hand's item is checked before the block's use is skipped for sneaking, and
        // only the main hand is tried; the game checks both hands and then tries the off hand as
        // well.
        if (!(player.sneaking && !held.m_41619_())) {
            result = state.getBlock().m_6227_(state, minecraft.f_91073_, hit.m_82425_(), player, InteractionHand.MAIN_HAND, hit);
        }
        if (!result.consumesAction() && !held.m_41619_()) held.getItem().useOn(minecraft.f_91073_, player, InteractionHand.MAIN_HAND, hit);
        FriendlyByteBuf out = Connection.message("use");
        out.m_130064_(hit.m_82425_());
        out.m_130130_(hit.m_82434_().ordinal());
        out.writeDouble(hit.m_82450_().f_82479_);
        out.writeDouble(hit.m_82450_().f_82480_);
        out.writeDouble(hit.m_82450_().f_82481_);
        send(out);
    }

    public static Minecraft minecraft() {
        return minecraft;
    }
}
