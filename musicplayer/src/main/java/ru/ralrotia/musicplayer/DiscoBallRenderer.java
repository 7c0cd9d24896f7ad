/*
 * Renders the disco ball block entity: a spinning ball model, flickering glints on its front and
 * back, and coloured light spots thrown onto nearby blocks. The spin speed and effects come from
 * the nearest playing source found by nearest, whose animation state comes from linked; nothing is
 * added when no source is near or the effects setting is off. Ray hits are cached in fields shared
 * by every ball this renderer draws, so the cache is keyed by position and time.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class DiscoBallRenderer implements BlockEntityRenderer<Extras.DiscoEntity> {

    /**
     * Returns the key of the closest source whose squared distance from pos is below radius
     * squared, or null if there is none or no level. Active playbacks count first, then fresh
     * external sources; a tie keeps the earlier one because the test is strict.
     */
    static BlockPos nearest(BlockPos pos, double radius) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return null;
        BlockPos best = null;
        double bestd = radius * radius;
        for (BlockPos k : PlayerClient.active.keySet()) {
            double x, y, z;
            // A portable source is measured at its carrier, one block above the feet; a key with
            // no carrier, or a block that is no longer a music block, is skipped.
            if (RadioSource.portable(k)) {
                Player p = RadioSource.carrier(level, k);
                if (p == null) continue;
                x = p.m_20185_();
                y = p.m_20186_() + 1.0;
                z = p.m_20189_();
            } else if (RadioSource.musicBlock(level.m_8055_(k))) {
                x = k.m_123341_() + 0.5;
                y = k.m_123342_() + 0.5;
                z = k.m_123343_() + 0.5;
            } else {
                continue;
            }
            double d = pos.m_203198_(x, y, z);
            if (d < bestd) {
                bestd = d;
                best = k;
            }
        }
        for (Map.Entry<BlockPos, ExternalAudio.Src> e : ExternalAudio.SOURCES.entrySet()) {
            if (!ExternalAudio.fresh(e.getKey())) continue;
            ExternalAudio.Src s = e.getValue();
            double d = pos.m_203198_(s.x(), s.y(), s.z());
            if (d < bestd) {
                bestd = d;
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * Resolves the nearest source within radius to its animation. A key found only among external
     * sources gets theme 1, a portable source with no carrier gets theme 0, and a block source
     * takes its theme from the block state.
     */
    static RadioAnim linked(BlockPos pos, double radius) {
        BlockPos k = nearest(pos, radius);
        if (k == null) return null;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        int theme;
        if (!PlayerClient.active.containsKey(k)) {
            theme = 1;
        } else if (RadioSource.portable(k)) {
            Player p = RadioSource.carrier(level, k);
            theme = p == null ? 0 : RadioTheme.of(RadioInventory.get(p).getStackInSlot(0));
        } else {
            theme = MaksPlayer.PlayerBlock.theme(level.m_8055_(k));
        }
        return RadioRendering.anim(k, theme);
    }

    private static final int RAYS = 18;
    /**
     * One slot per ray, holding the last hit point and face. A null face means the ray missed, and
     * no spot is drawn for it.
     */
    private final Vec3[] hits = new Vec3[RAYS];
    private final Direction[] faces = new Direction[RAYS];
    private long lastCast;
    private BlockPos castFor;

    @Override
    public boolean m_5932_(Extras.DiscoEntity be) {
        return true;
    }

    @Override
    public int m_142163_() {
        return 48;
    }

    @Override
    public void m_6922_(Extras.DiscoEntity be, float pt, PoseStack pose, MultiBufferSource bs, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        BlockPos pos = be.m_58899_();

        RadioAnim anim = linked(pos, 16);
        float energy = anim == null ? 0f : anim.energy;
        double t = System.nanoTime() / 1e9 % 100000.0;

        // Degrees per second run from 12 at energy 0 to 50 at energy 1. The turn grows by the time
        // since this ball was last drawn, so a change of energy changes its speed, not its angle.
        long drawn = System.nanoTime();
        // For example, at energy 0.5 the rate is 12 + 38 * 0.5 = 31 degrees per second, so a 50 ms
        // gap adds 1.55 degrees. A spunAt of 0 marks a ball that has not been drawn yet, so its
        // first frame adds no turn.
        if (be.spunAt != 0) be.spin = (float) ((be.spin + (drawn - be.spunAt) / 1e9 * (12.0 + 38.0 * energy)) % 360.0);
        be.spunAt = drawn;
        float spin = be.spin;
        pose.m_85836_();
        // The model is turned about a point half a block in on both horizontal axes and 8.5/16 up,
        // then shifted back so it is drawn around the block origin.
        pose.m_85837_(0.5, 8.5 / 16.0, 0.5);
        pose.m_252781_(Axis.f_252436_.m_252977_(spin));
        pose.m_85837_(-0.5, -0.5, -0.5);
        mc.m_91289_().m_110937_()
                .m_111067_(pose.m_85850_(), bs.m_6299_(Sheets.m_110790_()), null,
                        mc.m_91304_().getModel(RadioRendering.DISCO_BALL),
                        1, 1, 1,
                        (light & 0xFFFF0000) | Math.max(light & 0xFFFF, 176), overlay);

        if (energy > 0.01f && RadioConfig.EFFECTS.get()) {
            VertexConsumer add = bs.m_6299_(RenderType.m_110502_());
            Matrix4f m = pose.m_85850_().m_252922_();
            for (int f = 0; f < 6; f++) {
                // Each of the six glints follows its own phase, 2.1 apart, and only shows while
                // its sine is above 0.6. At energy 1, a peak of 1 gives (1 - 0.6) * 2.5 = 1.0
                // alpha.
                float wave = (float) Math.max(0.0, Math.sin(t * 6.0 + f * 2.1));
                if (wave <= 0.6f) continue;
                float i = (wave - 0.6f) * 2.5f * energy;
                // f * 37 % 6 gives 0..5 across f = 0..5, so px runs from 5 to 10. f * 53 % 5 gives
                // 0, 3, 1, 4, 2, 0, so py is 5.5, 8.5, 6.5, 9.5, 7.5, 5.5.
                float px = 5 + f * 37 % 6;
                float py = 5.5f + f * 53 % 5;
                quad(add, m, px / 16f, py / 16f, 0.248125f, 3f / 80, 1, 1, 1, i);
                // The second glint mirrors the first in x and sits at the opposite depth.
                quad(add, m, (16f - px) / 16f, py / 16f, 0.751875f, 3f / 80, 1, 1, 1, i);
            }
        }
        // After the pop, the pose is back at the block origin, so the spots below are placed as
        // world hits minus pos.
        pose.m_85849_();

        if (anim == null || energy <= 0.01f || !RadioConfig.EFFECTS.get()) return;

        Vec3 center = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 8.5 / 16.0, pos.m_123343_() + 0.5);
        long now = System.nanoTime();
        // Rays are recast at most every 50 ms, and for each ball the renderer draws after another.
        // In between, the stored hits are reused even though yaw has moved on.
        boolean cast = now - lastCast > 50_000_000L || !pos.equals(castFor);
        if (cast) {
            lastCast = now;
            castFor = pos;
        }
        LocalPlayer player = mc.f_91074_;
        VertexConsumer add = bs.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();
        float pulse = anim.pulse();

        for (int i = 0; i < RAYS; i++) {
            // Consecutive rays are 2.399963 radians (about 137.5 degrees) apart in yaw, and all of
            // them turn with the ball.
            double yaw = Math.toRadians(spin) + i * 2.399963;
            // Pitch cycles through -50, -28, -6, 16, 38 and 60 degrees, so each band is shared by
            // three of the 18 rays.
            double pitch = Math.toRadians(-50 + (i % 6) * 22);
            Vec3 dir = new Vec3(Math.cos(pitch) * Math.cos(yaw), Math.sin(pitch), Math.cos(pitch) * Math.sin(yaw));
            if (cast || hits[i] == null) {
                // The ray starts 0.7 blocks out, outside the ball, and ends 14 blocks away.
                Vec3 a = center.m_82549_(dir.m_82490_(0.7));
                Vec3 b = center.m_82549_(dir.m_82490_(14.0));
                BlockHitResult hit = be.m_58904_().m_45547_(
                        new ClipContext(a, b, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                    hits[i] = hit.m_82450_();
                    faces[i] = hit.m_82434_();
                } else {
                    hits[i] = Vec3.f_82478_;
                    faces[i] = null;
                }
            }
            if (faces[i] == null) continue;
            // The hue is offset per ray by 0.13 and drifts with time, wrapping at 1.
            int rgb = Color.HSBtoRGB((float) ((i * 0.13 + t * 0.05) % 1.0), 0.75f, 1f);
            float a = (0.25f + 0.55f * pulse) * energy;
            float s = 0.18f + 0.12f * pulse;
            Vec3 h = hits[i];
            spot(add, m, (float) (h.f_82479_ - pos.m_123341_()), (float) (h.f_82480_ - pos.m_123342_()),
                    (float) (h.f_82481_ - pos.m_123343_()),
                    faces[i], s, ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, a);
        }
    }

    /**
     * Draws a square of half-size r that lies in the plane of the hit face. It is lifted 0.012
     * along the face normal so it is drawn in front of the block surface instead of inside it.
     */
    private static void spot(VertexConsumer add, Matrix4f m, float x, float y, float z, Direction f, float r,
                             float cr, float cg, float cb, float a) {
        float off = 0.012f;
        x += f.m_122429_() * off;
        y += f.m_122430_() * off;
        z += f.m_122431_() * off;
        float[][] c;
        if (f.m_122434_() == Direction.Axis.Y) {
            c = new float[][]{{x - r, y, z - r}, {x + r, y, z - r}, {x + r, y, z + r}, {x - r, y, z + r}};
        } else if (f.m_122434_() == Direction.Axis.X) {
            c = new float[][]{{x, y - r, z - r}, {x, y + r, z - r}, {x, y + r, z + r}, {x, y - r, z + r}};
        } else {
            c = new float[][]{{x - r, y - r, z}, {x + r, y - r, z}, {x + r, y + r, z}, {x - r, y + r, z}};
        }
        // both windings so the quad is visible from either side
        for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            add.m_252986_(m, c[i][0], c[i][1], c[i][2]).m_85950_(cr, cg, cb, a).m_5752_();
        }
    }

    /**
     * Draws a square of half-size r in the plane at depth z, centred at (cx, cy), with both
     * windings.
     */
    private static void quad(VertexConsumer add, Matrix4f m, float cx, float cy, float z, float r, float cr, float cg,
                             float cb, float a) {
        float[][] c = {{cx - r, cy - r, z}, {cx + r, cy - r, z}, {cx + r, cy + r, z}, {cx - r, cy + r, z}};
        for (int i : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            add.m_252986_(m, c[i][0], c[i][1], c[i][2]).m_85950_(cr, cg, cb, a).m_5752_();
        }
    }
}
