package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public final class RadioEffects {
    /**
     * Runs only in the END phase, with f_91073_ and f_91074_ set, m_91104_() false, effects on and
     * m_46467_() a multiple of 12.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()
                || !RadioConfig.EFFECTS.get() || mc.f_91073_.m_46467_() % 12L != 0) {
            return;
        }
        int emitted = 0;
        // At most 24 notes are emitted per pass, however many entries are active.
        for (BlockPos pos : PlayerClient.active.keySet()) {
            double x;
            double y;
            double z;
            // A portable entry follows its carrier. It is skipped when no carrier is found or
            // m_20145_() holds for it.
            if (RadioSource.portable(pos)) {
                Player carrier = RadioSource.carrier(mc.f_91073_, pos);
                if (carrier == null || carrier.m_20145_()) {
                    continue;
                }
                double angle = Math.toRadians(carrier.f_20883_);
                x = carrier.m_20185_() + Math.sin(angle) * 0.35D;
                y = carrier.m_20186_() + 1.4D;
                z = carrier.m_20189_() - Math.cos(angle) * 0.35D;
            } else if (mc.f_91073_.m_8055_(pos).m_60713_(MaksPlayer.PLAYER.get())) {
                x = pos.m_123341_() + 0.5D;
                y = pos.m_123342_() + 0.7D;
                z = pos.m_123343_() + 0.5D;
            } else {
                continue;
            }
            // Positions whose m_20275_ value exceeds 1024 are skipped.
            if (mc.f_91074_.m_20275_(x, y, z) > 1024.0D) {
                continue;
            }
            RandomSource random = mc.f_91073_.f_46441_;
            // x and z jitter by up to ±0.15. The first speed argument is one of 24 steps from 0 to
            // 23/24.
            mc.f_91073_.m_7106_(ParticleTypes.f_123758_, x + (random.m_188500_() - 0.5D) * 0.3D,
                    y, z + (random.m_188500_() - 0.5D) * 0.3D,
                    random.m_188503_(24) / 24.0D, 0.0D, 0.0D);
            if (++emitted >= 24) {
                break;
            }
        }
    }

    /**
     * Draws five bars and one top square in units of 1/16. Nothing is drawn while effects are off.
     */
    static void glow(PoseStack pose, MultiBufferSource buffer, float partialTick) {
        if (!RadioConfig.EFFECTS.get()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // The counter wraps at 10,000 to keep the sine input small. No partial tick is added while
        // m_91104_() is true.
        double time = (minecraft.f_91073_ == null ? 0 : minecraft.f_91073_.m_46467_() % 10_000L)
                + (minecraft.m_91104_() ? 0.0F : partialTick);
        // pulse ranges from 0.10 to 1.0, so alpha 0.4 + 0.35 * pulse ranges from 0.435 to 0.75.
        float pulse = (float) (0.55D + 0.45D * Math.sin(time * 0.16D));
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110502_());
        for (int i = 0; i < 5; i++) {
            // Bar i starts at (9.15 + 0.53 i)/16 and is 0.30/16 wide, so bar 4 starts at 11.27/16.
            // Heights range from 0.5/16 to 1.6/16, each bar 0.9 rad out of phase.
            float x = (9.15F + i * 0.53F) / 16.0F;
            float wave = (float) (0.5D + 0.5D * Math.sin(time * 0.16D + i * 0.9D));
            float height = (0.5F + 1.1F * wave) / 16.0F;
            quad(consumer, pose, x, 2.55F / 16.0F, x + 0.30F / 16.0F,
                    2.55F / 16.0F + height, 0.79F / 16.0F, 0.2F, 0.95F, 0.78F, 0.4F + 0.35F * pulse);
        }
        top(consumer, pose, 2.07F / 16.0F, 12.67F / 16.0F, 2.93F / 16.0F,
                13.53F / 16.0F, 6.32F / 16.0F, 0.25F, 0.95F, 0.8F, 0.4F + 0.35F * pulse);
    }

    /**
     * Corner order is (x1,y1), (x1,y2), (x2,y2), (x2,y1) at a fixed z; top() uses the same winding
     * at a fixed y.
     */
    private static void quad(VertexConsumer consumer, PoseStack pose, float x1, float y1, float x2,
                             float y2, float z, float red, float green, float blue, float alpha) {
        vertex(consumer, pose, x1, y1, z, red, green, blue, alpha);
        vertex(consumer, pose, x1, y2, z, red, green, blue, alpha);
        vertex(consumer, pose, x2, y2, z, red, green, blue, alpha);
        vertex(consumer, pose, x2, y1, z, red, green, blue, alpha);
    }

    private static void top(VertexConsumer consumer, PoseStack pose, float x1, float z1, float x2,
                            float z2, float y, float red, float green, float blue, float alpha) {
        vertex(consumer, pose, x1, y, z1, red, green, blue, alpha);
        vertex(consumer, pose, x1, y, z2, red, green, blue, alpha);
        vertex(consumer, pose, x2, y, z2, red, green, blue, alpha);
        vertex(consumer, pose, x2, y, z1, red, green, blue, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack pose, float x, float y, float z,
                               float red, float green, float blue, float alpha) {
        consumer.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_85950_(red, green, blue, alpha).m_5752_();
    }
}
