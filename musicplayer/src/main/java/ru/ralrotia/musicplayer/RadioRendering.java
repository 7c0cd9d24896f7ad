/*
 * Client-only registration and drawing for the radio block, its worn backpack version and the
 * other mod block renderers. Mod-bus handlers register the key, menu screen, reflective item model
 * properties, extra baked models, the phone tint and the renderers. The block entity renderer and
 * BackpackLayer both end in the ten-argument radio(), which draws the disc, tonearm and effects
 * for form 0 and then hands every form to FormRenderer. Per-radio animation state lives in the
 * shared ANIM map, fetched and updated on each frame through anim(), keyed by block position or by
 * RadioSource.key for a worn radio.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Subscribed on the mod event bus for the client distribution only, so these registration handlers
 * are skipped on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class RadioRendering {
    /**
     * Extra models that no block state points at; models() registers them so getModel can return
     * them baked at render time.
     */
    static final ResourceLocation ARM = new ResourceLocation("maksplayer", "block/player_arm");
    static final ResourceLocation DISCO_BALL = new ResourceLocation("maksplayer", "block/disco_ball_ball");
    static final ResourceLocation AMP_CONE = new ResourceLocation("maksplayer", "block/amplifier_cone");
    /**
     * Played at the needle tip by event() when RadioAnim raises its needleDrop or scratchSound
     * flag.
     */
    static final net.minecraft.sounds.SoundEvent NEEDLE =
            net.minecraft.sounds.SoundEvent.m_262824_(new ResourceLocation("maksplayer", "needle_drop"));
    static final net.minecraft.sounds.SoundEvent SCRATCH =
            net.minecraft.sounds.SoundEvent.m_262824_(new ResourceLocation("maksplayer", "scratch"));
    /**
     * Tonearm pivot in model pixels (sixteenths of a block); arm() divides by 16 and rotates about
     * this point.
     */
    static final float PIVOT_X = 13f, PIVOT_Z = 12.25f;
    /**
     * Shared by placed and worn radios; entries are added by anim() and only removed by its
     * pruning pass.
     */
    static final Map<net.minecraft.core.BlockPos, RadioAnim> ANIM = new HashMap<>();
    /**
     * Back depth per form in pixels. Entry 0 is never read, because form 0 takes its own placement
     * branch in BackpackLayer.
     */
    private static final float[] BACK_Z = {15f, 12f, 11f, 12f}; // classic, boombox, transistor, smart

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(PlayerClient.OPEN_RADIO);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Deferred to the main thread, since client setup handlers may run in parallel with other
        // mods.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(MaksPlayer.RADIO_MENU.get(), RadioInventoryScreen::new);
            try {
                // Exposes the theme as theme index / 10, so theme 3 gives 0.3 for the item model's
                // override thresholds.
                ClampedItemPropertyFunction theme = (stack, level, entity, seed) -> RadioTheme.of(stack) / 10f;
                // The static registration method is found by name and invoked with a null
                // receiver.
                ObfuscationReflectionHelper.findMethod(net.minecraft.client.renderer.item.ItemProperties.class,
                        "m_174570_", Item.class, ResourceLocation.class, ClampedItemPropertyFunction.class)
                        .invoke(null, MaksPlayer.PLAYER_ITEM.get(), new ResourceLocation("maksplayer", "color"), theme);
                // Same scale as the colour property: forms 0 to 3 become 0.0 to 0.3.
                ClampedItemPropertyFunction form = (stack, level, entity, seed) -> formOf(stack) / 10f;
                ObfuscationReflectionHelper.findMethod(net.minecraft.client.renderer.item.ItemProperties.class,
                        "m_174570_", Item.class, ResourceLocation.class, ClampedItemPropertyFunction.class)
                        .invoke(null, MaksPlayer.PLAYER_ITEM.get(), new ResourceLocation("maksplayer", "form"), form);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // A failure is logged and skips the remaining property registration, while the
                // menu screen bound above stays registered.
                LogUtils.getLogger().warn("Music Player: could not register radio item colors", e);
            }
        });
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        event.register(ARM);
        event.register(DISCO_BALL);
        event.register(AMP_CONE);
        event.register(PhoneItemRenderer.ICON);
        // One disc model per theme, fetched in disc() via theme.discModel().
        for (RadioTheme theme : RadioTheme.values())
            event.register(theme.discModel());
    }

    @SubscribeEvent
    public static void itemColors(RegisterColorHandlersEvent.Item event) {
        // Layer 0 is tinted with the case colour forced opaque, e.g. 0x3366CC becomes 0xFF3366CC.
        // Other layers return -1, which leaves them untinted.
        event.register((stack, layer) -> layer == 0 ? 0xFF000000 | Phone.caseColor(stack) : -1,
                MaksPlayer.PHONE.get());
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) MaksPlayer.RADIO_ENTITY.get(), context -> (be, partialTick, pose, buffers, light, overlay) -> {
            net.minecraft.world.level.block.state.BlockState state = be.m_58900_();
            RadioTheme theme = RadioTheme.get(MaksPlayer.PlayerBlock.theme(state));
            pose.m_85836_();
            // Translating to the block centre, turning and translating back makes the rotation
            // pivot on the centre rather than a corner, so every facing stays inside the block.
            pose.m_85837_(0.5, 0, 0.5);
            pose.m_252781_(Axis.f_252436_.m_252977_(180 - state.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122435_()));
            pose.m_85837_(-0.5, 0, -0.5);
            // The theme ordinal is passed on every frame, so a theme change on the block reaches
            // the cached animation.
            RadioAnim anim = anim(be.m_58899_(), theme.ordinal());
            int form = RadioControls.form(state);
            // A block entity of another class is drawn at volume 100 without stickers.
            radio(pose, buffers, light, overlay, theme, anim, true, 0, form,
                    be instanceof MaksPlayer.RadioEntity radio ? radio.volume : 100);
            if (be instanceof MaksPlayer.RadioEntity radio)
                FormRenderer.stickers(pose, buffers, radio.stickers, light, form);
            // Matches the push above so later block entities start from an untouched pose.
            pose.m_85849_();
        });
        event.registerBlockEntityRenderer(MaksPlayer.DISCO_ENTITY.get(), context -> new DiscoBallRenderer());
        event.registerBlockEntityRenderer(MaksPlayer.AMP_ENTITY.get(), context -> new AmplifierRenderer());
        event.registerBlockEntityRenderer(MaksPlayer.GRAMOPHONE_ENTITY.get(), context -> new GramophoneRenderer());
    }

    /** Renders the radio in the given form; form 0 also draws the disc, the arm and the effects. */
    static void radio(PoseStack pose, MultiBufferSource buffers, int light, int overlay, RadioTheme theme,
                      RadioAnim anim, boolean big, float armOffset) {
        // Form 0 at volume 100.
        radio(pose, buffers, light, overlay, theme, anim, big, armOffset, 0, 100);
    }

    static void radio(PoseStack pose, MultiBufferSource buffers, int light, int overlay, RadioTheme theme,
                      RadioAnim anim, boolean big, float armOffset, int form, int volume) {
        // Only form 0 has the turntable parts; other forms get everything from FormRenderer.
        if (form == 0) {
            disc(pose, buffers, light, overlay, anim, theme);
            arm(pose, buffers, light, overlay, anim, armOffset);
            // Glow and ticker are skipped once energy is effectively zero.
            if (anim.energy > 0.01f) {
                RadioEffects.glow(pose, buffers, anim, theme, big);
                ticker(pose, buffers, anim, theme);
            }
            // A negative themeWave means no wave is playing.
            if (anim.themeWave >= 0)
                RadioEffects.themeWave(pose, buffers, anim, theme);
            RadioEffects.lamps(pose, buffers, anim);
        }
        FormRenderer.render(pose, buffers, light, overlay, form, theme, anim, volume, big);
    }

    @SubscribeEvent
    public static void layers(EntityRenderersEvent.AddLayers event) {
        // Each player skin renderer gets its own BackpackLayer; a skin with no renderer is
        // skipped.
        for (String skin : event.getSkins()) {
            PlayerRenderer renderer = event.getSkin(skin);
            if (renderer != null)
                renderer.m_115326_(new BackpackLayer(renderer));
        }
    }

    /**
     * Block state values are stored as strings, so the "form" entry is parsed. A missing tag or
     * key, or non-numeric text, gives form 0, and any other integer is wrapped into 0 to 3.
     */
    static int formOf(net.minecraft.world.item.ItemStack stack) {
        CompoundTag blockTag = stack.m_41737_("BlockStateTag");
        if (blockTag == null || !blockTag.m_128441_("form"))
            return 0;
        try {
            return Math.floorMod(Integer.parseInt(blockTag.m_128461_("form")), RadioForms.COUNT);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Creates the entry on first use and updates it on every fetch.
     */
    static RadioAnim anim(net.minecraft.core.BlockPos pos, int theme) {
        RadioAnim anim = ANIM.computeIfAbsent(pos.m_7949_(), p -> new RadioAnim());
        anim.update(pos, theme);
        // once the cache grows, drop animations not seen for 10 seconds
        if (ANIM.size() > 32) {
            long now = System.nanoTime();
            java.util.Iterator<RadioAnim> it = ANIM.values().iterator();
            while (it.hasNext())
                if (now - it.next().seen > 10_000_000_000L)
                    it.remove();
        }
        return anim;
    }

    static void disc(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                     RadioAnim anim, RadioTheme theme) {
        pose.m_85836_();
        // A non-negative flip is the progress of a flip. e is a cubic ease-in-out: t = 0.25 gives
        // 0.0625 and t = 0.75 gives 0.9375.
        if (anim.flip >= 0) {
            float t = anim.flip;
            float e = t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2 * t + 2, 3) / 2f;
            // The disc rises by sin(t·π)·4.5 pixels, peaking at t = 0.5 at 10.6 pixels. It turns
            // 180·e degrees about X through a point 6.1 pixels up, so it lands face down at t = 1.
            pose.m_85837_(0.4375, (6.1f + (float) Math.sin(t * Math.PI) * 4.5f) / 16f, 0.46875);
            pose.m_252781_(Axis.f_252529_.m_252977_(180f * e));
            pose.m_85837_(-0.4375, -6.1f / 16f, -0.46875);
        }
        // The spin about Y uses the disc centre (0.4375, 0.46875), so the cover and label drawn in
        // this pose turn with it.
        pose.m_85837_(0.4375, 0, 0.46875);
        pose.m_252781_(Axis.f_252436_.m_252977_(anim.discAngle()));
        pose.m_85837_(-0.4375, 0, -0.46875);
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91289_().m_110937_().m_111067_(pose.m_85850_(), buffers.m_6299_(Sheets.m_110790_()), null,
                mc.m_91304_().getModel(theme.discModel()), 1f, 1f, 1f, light, overlay);
        RadioEffects.cover(pose, buffers, anim, light);
        if (anim.energy > 0.01f)
            RadioEffects.label(pose, buffers, anim);
        pose.m_85849_();
    }

    static void arm(PoseStack pose, MultiBufferSource buffers, int light, int overlay, RadioAnim anim, float extraY) {
        pose.m_85836_();
        // The pivot is raised 0.7 pixels per unit of lift. The block renderer passes extraY 0, and
        // the backpack passes its swing angle.
        pose.m_85837_(PIVOT_X / 16f, anim.lift * 0.7f / 16f, PIVOT_Z / 16f);
        pose.m_252781_(Axis.f_252436_.m_252977_(anim.arm + extraY));
        pose.m_85837_(-PIVOT_X / 16f, 0, -PIVOT_Z / 16f);
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91289_().m_110937_().m_111067_(pose.m_85850_(), buffers.m_6299_(Sheets.m_110790_()), null,
                mc.m_91304_().getModel(ARM), 1f, 1f, 1f, light, overlay);
        // The tip position is computed only while a sound is pending, because event() clears both
        // flags.
        if (anim.needleDrop || anim.scratchSound) {
            // The pose is camera-relative and turned by the view; undoing the view's turn and adding
            // the camera position gives the needle tip's world coordinates for sound and particles.
            Vector3f needle = pose.m_85850_().m_252922_().transformPosition(new Vector3f(11.15f / 16f, 6.3f / 16f, 4.95f / 16f))
                    .mul(com.mojang.blaze3d.systems.RenderSystem.getInverseViewRotationMatrix());
            net.minecraft.world.phys.Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            event(anim, cam.f_82479_ + needle.x(), cam.f_82480_ + needle.y(), cam.f_82481_ + needle.z());
        }
        pose.m_85849_();
    }

    private static void event(RadioAnim anim, double x, double y, double z) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // Sound volume scales with PlayerClient.volume but has a floor of 0.15. Pitch is
            // jittered to 0.95–1.05 for the needle and 0.9–1.1 for the scratch.
            float vol = Math.max(0.15f, PlayerClient.volume);
            if (anim.needleDrop) {
                level.m_7785_(x, y, z, NEEDLE, net.minecraft.sounds.SoundSource.RECORDS, 0.55f * vol,
                        0.95f + level.f_46441_.m_188501_() * 0.1f, false);
                // The six particles follow the effects setting; the sound does not.
                if (RadioConfig.EFFECTS.get())
                    for (int i = 0; i < 6; i++)
                        level.m_7106_(net.minecraft.core.particles.ParticleTypes.f_175830_, x, y, z,
                                (level.f_46441_.m_188500_() - 0.5) * 0.12, 0.05 + level.f_46441_.m_188500_() * 0.08,
                                (level.f_46441_.m_188500_() - 0.5) * 0.12);
            }
            if (anim.scratchSound)
                level.m_7785_(x, y, z, SCRATCH, net.minecraft.sounds.SoundSource.RECORDS, 0.7f * vol,
                        0.9f + level.f_46441_.m_188501_() * 0.2f, false);
        }
        // The flags are cleared even without a level, so a pending sound is dropped rather than
        // replayed on a later frame.
        anim.needleDrop = anim.scratchSound = false;
    }

    // scrolling title ticker

    static void ticker(PoseStack pose, MultiBufferSource buffers, RadioAnim anim, RadioTheme theme) {
        // The title appears only once boot reaches 0.9 and a title is set.
        if (anim.boot() < 0.9 || anim.title.isEmpty())
            return;
        net.minecraft.client.gui.Font font = Minecraft.m_91087_().f_91062_;
        // The separator joins the end of the title to its start so the scroll wraps without a gap.
        String seamless = anim.title + "   \u2022   ";
        // The ticker advances one character per 0.16 time units, so time 1.0 gives offset 6,
        // wrapped by the loop length.
        int offset = (int) (anim.time / 0.16) % seamless.length();
        // The tail from the offset plus two full copies gives enough text to fill the width at any
        // offset.
        String text = font.m_92834_(seamless.substring(offset) + seamless + seamless, 132);
        float s = 0.0062f;
        pose.m_85836_();
        pose.m_85837_(14.7 / 16, 5.9 / 16, 0.985 / 16);
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        // Negative Y flips the font's downward Y so text reads upright; 0.0062 scales glyph pixels
        // to block units.
        pose.m_85841_(s, -s, s);
        // Energy clamped to 1 sets the alpha byte, so energy 0.5 gives 127, i.e. 0x7F000000.
        int a = (int) (Math.min(1f, anim.energy) * 255) << 24;
        Matrix4f m = pose.m_85850_().m_252922_();
        font.m_271703_(text, 0, 0, a | theme.accent, false, m, buffers,
                net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.m_85849_();
    }

    /** Worn radio on the player's back. */
    static class BackpackLayer extends RenderLayer<AbstractClientPlayer, net.minecraft.client.model.PlayerModel<AbstractClientPlayer>> {
        BackpackLayer(RenderLayerParent<AbstractClientPlayer, net.minecraft.client.model.PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                            float netHeadYaw, float headPitch) {
            // Nothing is drawn when m_20145_ is true or the player is not wearing a radio.
            if (player.m_20145_() || !RadioSource.wearing(player))
                return;
            RadioTheme theme = RadioTheme.get(RadioTheme.of(RadioInventory.get(player).getStackInSlot(0)));
            RadioAnim anim = anim(RadioSource.key(player), theme.ordinal());
            // Frame time divided by 20 and capped at 0.1, so a long frame cannot throw the bounce
            // physics far.
            float dt = Math.min(0.1f, Minecraft.m_91087_().m_91297_() / 20f);
            anim.physics((float) player.m_20184_().f_82480_, limbSwing, Math.min(1f, limbSwingAmount), dt);
            if (anim.energy > 0.01f)
                RadioEffects.footRing(pose, buffers, anim, theme);
            pose.m_85836_();
            // Applies the body part's transform so the radio follows the torso.
            m_117386_().f_102810_.m_104299_(pose);
            pose.m_85837_(0, anim.bounce * 0.012, 0);
            // Bounce lifts the radio and sway tilts it about Z by 3 degrees per unit.
            pose.m_252781_(Axis.f_252403_.m_252977_(anim.sway * 3f));
            // placement on the back depends on the form
            int form = Math.floorMod(formOf(RadioInventory.get(player).getStackInSlot(0)), RadioForms.COUNT);
            if (form == 0) {
                pose.m_85837_(-0.35, 0.72, 0.14);
                pose.m_252781_(Axis.f_252529_.m_252977_(90f));
                pose.m_85841_(0.7f, 0.7f, 0.7f);
            } else {
                // other forms: scaled and pushed back by their depth
                float s = form == 1 ? 0.62f : 0.7f;
                pose.m_85837_(-0.5f * s, 0.74, 0.14 + s * (BACK_Z[form] / 16f));
                pose.m_252781_(Axis.f_252529_.m_252977_(180f));
                pose.m_85841_(s, s, s);
            }
            // The static body comes from the block model for this colour and form; radio() below
            // then adds the moving parts in the same pose.
            net.minecraft.world.level.block.state.BlockState state = MaksPlayer.PLAYER.get().m_49966_()
                    .m_61124_(MaksPlayer.PlayerBlock.COLOR, theme.ordinal())
                    .m_61124_(MaksPlayer.PlayerBlock.FORM, form);
            Minecraft.m_91087_().m_91289_().m_110912_(state, pose, buffers, light,
                    net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
            // Arm offset in degrees: a fast wobble scaled by walking speed plus half the bounce.
            float swing = (float) Math.sin(anim.time * 38.0) * 0.9f * Math.min(1f, limbSwingAmount)
                    + anim.bounce * 0.5f;
            RadioRendering.radio(pose, buffers, light, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_,
                    theme, anim, false, swing, form, 100);
            // worn radio keeps its stickers (they live on the item's BlockEntityTag)
            CompoundTag blockEntity = RadioInventory.get(player).getStackInSlot(0).m_41737_("BlockEntityTag");
            // Stickers are drawn only when the worn item carries block entity data.
            if (blockEntity != null)
                FormRenderer.stickers(pose, buffers, blockEntity.m_128465_("Stickers"), light, form);
            pose.m_85849_();
        }
    }
}
