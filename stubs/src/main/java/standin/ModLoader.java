// Part of the stand-in game: loads the mods as Forge does. Reads META-INF/mods.toml, builds each
// @Mod class, registers @Mod.EventBusSubscriber classes, runs the deferred registers and posts the
// mod-bus events in Forge's order.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

public final class ModLoader {
    /** The stand-in is a client with its integrated server. */
    public static final Dist DIST = Dist.CLIENT;
    public static final EventBus FORGE_BUS = new EventBus("forge");
    public static EventBus MOD_BUS = new EventBus("mod");
    private static final Map<IForgeRegistry<?>, List<Runnable>> DEFERRED = new LinkedHashMap<>();
    private static final Map<ModConfig.Type, List<ForgeConfigSpec>> CONFIGS = new HashMap<>();
    private static final List<String> MODS = new ArrayList<>();
    public static final List<KeyMapping> KEYS = new ArrayList<>();
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> RENDERERS = new LinkedHashMap<>();
    public static final Map<String, PlayerRenderer> SKINS = new LinkedHashMap<>();
    public static final Map<ResourceKey<CreativeModeTab>, List<Item>> TABS = new LinkedHashMap<>();
    public static final Map<net.minecraft.world.level.ItemLike, net.minecraft.client.color.item.ItemColor> ITEM_COLORS = new LinkedHashMap<>();
    private static String currentMod;
    private static boolean loaded;

    private ModLoader() {
    }

    public static void deferred(IForgeRegistry<?> registry, List<Runnable> entries) {
        DEFERRED.computeIfAbsent(registry, key -> new ArrayList<>()).add(() -> entries.forEach(Runnable::run));
    }

    public static void config(ModConfig.Type type, ForgeConfigSpec spec) {
        CONFIGS.computeIfAbsent(type, key -> new ArrayList<>()).add(spec);
        configSpecs.put(spec, currentMod + "-" + type.name().toLowerCase() + ".toml");
    }

    private static final Map<ForgeConfigSpec, String> configSpecs = new LinkedHashMap<>();

    /** The namespaces whose assets are on the classpath: the loaded mods and minecraft. */
    public static List<String> namespaces() {
        List<String> out = new ArrayList<>(MODS);
        out.add("minecraft");
        return out;
    }

    public static synchronized void load() throws IOException {
        if (loaded) return;
        loaded = true;
        Blocks.f_50016_.getClass();
        Enumeration<URL> tomls = ModLoader.class.getClassLoader().getResources("META-INF/mods.toml");
        List<Class<?>> classes = new ArrayList<>();
        Map<String, Class<?>> modClasses = new LinkedHashMap<>();
        while (tomls.hasMoreElements()) {
            URL toml = tomls.nextElement();
            List<String> ids = new ArrayList<>();
            try (InputStream in = toml.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    // A mod id is the text between the first and last double quote on any line
                    // starting with modId, while Forge reads mods.toml with a full TOML parser.
                    if (line.trim().startsWith("modId")) ids.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                }
            }
            for (String name : classNames(toml)) {
                try {
                    Class<?> type = Class.forName(name, false, ModLoader.class.getClassLoader());
                    classes.add(type);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && ids.contains(mod.value())) modClasses.put(mod.value(), type);
                } catch (ClassNotFoundException | LinkageError error) {
                    Log.error("loading class " + name, error);
                }
            }
        }
        for (var entry : modClasses.entrySet()) {
            currentMod = entry.getKey();
            MODS.add(entry.getKey());
            try {
                entry.getValue().getConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot build mod " + entry.getKey(), error.getCause() != null ? error.getCause() : error);
            }
            Log.line("mod", "loaded " + entry.getKey() + " (" + entry.getValue().getName() + ")");
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber == null || !List.of(subscriber.value()).contains(DIST)) continue;
            (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? MOD_BUS : FORGE_BUS).register(type);
        }
        for (IForgeRegistry<?> registry : ForgeRegistries.ORDER) {
            DEFERRED.getOrDefault(registry, List.of()).forEach(Runnable::run);
            for (var key : registry.getValues()) {
                var id = ((IForgeRegistry) registry).getKey(key);
                if (MODS.contains(id.m_135827_())) Log.line("registry", registry.name() + " " + id);
            }
        }
        // No FMLCommonSetupEvent is posted here, though Forge posts it on the mod bus before
        // FMLClientSetupEvent.
        MOD_BUS.post(new RegisterCapabilitiesEvent());
        CapabilityManager.registered().forEach(name -> Log.line("registry", "capability " + name));
        for (var entry : configSpecs.entrySet()) {
            // Every config type is read from the game's config folder, while Forge keeps SERVER
            // configs in each world's serverconfig folder.
            Path file = FMLPaths.GAMEDIR.get().resolve("config").resolve(entry.getValue());
            entry.getKey().load(file);
            Log.line("config", "loaded " + FMLPaths.GAMEDIR.get().relativize(file));
        }
        List<Runnable> work = new ArrayList<>();
        MOD_BUS.post(new FMLClientSetupEvent(work));
        work.forEach(Runnable::run);
        MOD_BUS.post(new RegisterKeyMappingsEvent(KEYS));
        KEYS.forEach(key -> Log.line("registry", "key " + key.name() + " = " + key.key()));
        MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers(RENDERERS));
        RENDERERS.keySet().forEach(type -> Log.line("registry", "block entity renderer " + ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type)));
        SKINS.put("default", new PlayerRenderer());
        SKINS.put("slim", new PlayerRenderer());
        MOD_BUS.post(new EntityRenderersEvent.AddLayers(SKINS));
        Minecraft.m_91087_().m_91304_().load(MODS);
        MOD_BUS.post(new ModelEvent.RegisterAdditional(Minecraft.m_91087_().m_91304_()));
        MOD_BUS.post(new RegisterColorHandlersEvent.Item(ITEM_COLORS));
        ITEM_COLORS.keySet().forEach(item -> Log.line("registry", "item colour " + item));
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.ALL) {
            // Each tab's contents are built once, at load, whereas the game builds tab contents
            // again while it runs.
            BuildCreativeModeTabContentsEvent event = MOD_BUS.post(new BuildCreativeModeTabContentsEvent(tab));
            TABS.put(tab, event.items());
            event.items().forEach(item -> Log.line("registry", "creative tab " + tab + ": " + item));
        }
    }

    /** The classes in the folder or jar that holds this mods.toml. */
    private static List<String> classNames(URL toml) throws IOException {
        List<String> out = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            String path = toml.getPath();
            try (JarFile jar = new JarFile(Path.of(java.net.URI.create(path.substring(0, path.indexOf("!/")))).toFile())) {
                jar.stream().map(entry -> entry.getName()).filter(name -> name.endsWith(".class"))
                        .forEach(name -> out.add(name.substring(0, name.length() - 6).replace('/', '.')));
            }
            return out;
        }
        try {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> file.toString().endsWith(".class")).forEach(file -> {
                    String name = root.relativize(file).toString();
                    out.add(name.substring(0, name.length() - 6).replace(java.io.File.separatorChar, '.'));
                });
            }
        } catch (URISyntaxException error) {
            throw new IOException(error);
        }
        return out;
    }
}
