package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Renders the same record both on the body of the device and on the wearer's back. */
@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class RadioRendering {

    /**
     * Must match the location registered in models(), because disc() looks the model up by it.
     */
    static final ResourceLocation DISC = new ResourceLocation("maksplayer",
            "block/player_disc");

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(PlayerClient.OPEN_RADIO);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the screen registration to the main thread, since setup events run in
        // parallel.
        event.enqueueWork(() -> MenuScreens.m_96206_(MaksPlayer.RADIO_MENU.get(),
                (menu, inventory, title) -> new RadioInventoryScreen(menu, inventory, title)));
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(DISC);
    }

    @SuppressWarnings("rawtypes")
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(MaksPlayer.RADIO_ENTITY.get(), context ->
                (MaksPlayer.RadioEntity radio, float partialTick, PoseStack pose,
                 MultiBufferSource buffers, int light, int overlay) -> {
                    pose.m_85836_();
                    // Rotates about the block's centre so the model faces along the block's
                    // horizontal facing.
                    pose.m_85837_(0.5D, 0.0D, 0.5D);
                    pose.m_252781_(Axis.f_252436_.m_252977_(180.0F
                            - radio.m_58900_().m_61143_(
                            HorizontalDirectionalBlock.f_54117_).m_122435_()));
                    pose.m_85837_(-0.5D, 0.0D, -0.5D);
                    // When not playing, the disc is drawn at angle 0 and gets no glow.
                    boolean playing = PlayerClient.playing(radio.m_58899_());
                    disc(pose, buffers, light, overlay,
                            playing ? angle(partialTick) : 0.0F);
                    if (playing) RadioEffects.glow(pose, buffers, partialTick);
                    pose.m_85849_();
                });
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null) renderer.m_115326_(new BackpackLayer(renderer));
        }
    }

    /** Disc rotation angle; the partial-tick advance is skipped while the game is paused. */
    static float angle(float partialTick) {
        // Ten degrees per tick between updates: discAngle 30 with partialTick 0.5 gives 35.
        return PlayerClient.discAngle
                + (Minecraft.m_91087_().m_91104_() ? 0.0F : partialTick * 10.0F);
    }

    static void disc(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                     float angle) {
        pose.m_85836_();
        // The spin axis sits at 7/16 and 7.5/16 of the block. Translating, rotating, then
        // translating back turns the disc about that point.
        pose.m_85837_(0.4375D, 0.0D, 0.46875D);
        pose.m_252781_(Axis.f_252436_.m_252977_(angle));
        pose.m_85837_(-0.4375D, 0.0D, -0.46875D);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91289_().m_110937_().m_111067_(pose.m_85850_(),
                buffers.m_6299_(Sheets.m_110790_()), null,
                minecraft.m_91304_().getModel(DISC), 1.0F, 1.0F, 1.0F, light, overlay);
        pose.m_85849_();
    }

    static class BackpackLayer
            extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        BackpackLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                            AbstractClientPlayer player, float animation, float speed,
                            float partialTick, float age, float yaw, float pitch) {
            // No layer is drawn when m_20145_ is true or no radio is worn.
            if (player.m_20145_() || !RadioSource.wearing(player)) return;

            pose.m_85836_();
            // Attached to the model's body part so the device follows its motion. It is then
            // offset onto the back, turned 90 degrees and scaled to 0.7.
            m_117386_().f_102810_.m_104299_(pose);
            pose.m_85837_(-0.35D, 0.72D, 0.14D);
            pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            pose.m_85841_(0.7F, 0.7F, 0.7F);
            Minecraft.m_91087_().m_91289_().m_110912_(MaksPlayer.PLAYER.get().m_49966_(),
                    pose, buffers, light, OverlayTexture.f_118083_);

            // Uses the same playing check and angle as the placed block, keyed by the worn radio,
            // so both show the same record.
            boolean playing = PlayerClient.playing(RadioSource.key(player));
            RadioRendering.disc(pose, buffers, light, OverlayTexture.f_118083_,
                    playing ? RadioRendering.angle(partialTick) : 0.0F);
            if (playing) RadioEffects.glow(pose, buffers, partialTick);
            pose.m_85849_();
        }
    }
}
