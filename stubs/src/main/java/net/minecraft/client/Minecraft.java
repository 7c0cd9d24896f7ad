// Stand-in for Minecraft's Minecraft: the client, with its level, player, screen, sound and
// renderers (its game loop is standin.Client).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft implements Executor {
    /** The window is 960 by 540 at GUI scale 2. */
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;
    private static Minecraft instance;
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Gui f_91065_ = new Gui();
    public final Font f_91062_ = new Font();
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public ClientPacketListener connection;
    public final net.minecraft.client.renderer.GameRenderer f_91063_ = new net.minecraft.client.renderer.GameRenderer();
    public final net.minecraft.client.Options f_91066_ = new net.minecraft.client.Options();
    /** What the crosshair points at; null for nothing. */
    public net.minecraft.world.phys.HitResult f_91077_;
    private final net.minecraft.client.renderer.texture.TextureManager textures = new net.minecraft.client.renderer.texture.TextureManager();
    private final net.minecraft.client.renderer.entity.ItemRenderer itemRenderer = new net.minecraft.client.renderer.entity.ItemRenderer();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    private com.mojang.blaze3d.pipeline.RenderTarget mainTarget;
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null && f_91080_ != screen) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public MusicManager m_91397_() {
        return musicManager;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Paused while a screen that pauses the game is open. */
    public boolean m_91104_() {
        return f_91080_ != null && f_91080_.m_7043_();
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    /** The multiplayer server joined; null in single player. */
    public net.minecraft.client.multiplayer.ServerData serverData;

    public net.minecraft.client.multiplayer.ServerData m_91089_() {
        return serverData;
    }

    public net.minecraft.server.MinecraftServer m_91092_() {
        return net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    }

    public net.minecraft.client.renderer.texture.TextureManager m_91097_() {
        return textures;
    }

    public com.mojang.blaze3d.platform.Window m_91268_() {
        return window;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer m_91291_() {
        return itemRenderer;
    }

    /** Ticks since the last frame: one frame a tick here. */
    public float m_91297_() {
        return 1.0F;
    }

    public com.mojang.blaze3d.pipeline.RenderTarget m_91385_() {
        return mainTarget;
    }

    public void setMainTarget(java.awt.image.BufferedImage image) {
        mainTarget = new com.mojang.blaze3d.pipeline.RenderTarget(image);
    }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher m_167982_() {
        // A new dispatcher is made on each call here, where the game's client returns the one it
        // keeps.
        return new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    }

    public net.minecraft.client.model.geom.EntityModelSet m_167973_() {
        // Likewise, a new model set is made on each call.
        return new net.minecraft.client.model.geom.EntityModelSet();
    }

    /** A texture atlas's sprites by name. */
    public java.util.function.Function<net.minecraft.resources.ResourceLocation, net.minecraft.client.renderer.texture.TextureAtlasSprite> m_91258_(
            net.minecraft.resources.ResourceLocation atlas) {
        // The atlas argument is ignored and each lookup makes a new sprite for the name, where the
        // game's client looks the name up in that atlas's sprites.
        return net.minecraft.client.renderer.texture.TextureAtlasSprite::new;
    }

    @Override
    public void execute(Runnable task) {
        // Every task is queued here, even one sent from the client thread, which the game's client
        // runs at once when it is not already inside a task.
        tasks.add(task);
    }
}
