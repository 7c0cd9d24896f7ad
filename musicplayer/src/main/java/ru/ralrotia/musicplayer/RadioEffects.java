/*
 * Draws client-side effects for the mod's music sources. A tick handler spawns particles around
 * entries in PlayerClient.active, and static render helpers write quads, stickers and cover art
 * into a caller-supplied PoseStack and MultiBufferSource. Each helper reads animation state from a
 * RadioAnim (energy, pulse, boot progress, beat times, bands) and converts model pixel coordinates
 * to block units with PIXEL. The shape primitives at the bottom (front, top, side, ring, frame)
 * send their vertices through v and emit each quad twice with opposite vertex order, so it shows
 * from both sides. Of these, front, top and ring draw nothing when alpha is at or below 0.003.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side visuals for the players: note and colour particles around active
 * sources, plus additive glow quads, stickers and cover art drawn over the models.
 */
@Mod.EventBusSubscriber(modid = "maksplayer", value = Dist.CLIENT)
public final class RadioEffects {
    /**
     * Converts model pixels to block units at one sixteenth each, so 8 pixels becomes 0.5.
     */
    private static final float PIXEL = 0.0625F;

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null
                || mc.m_91104_() || !RadioConfig.EFFECTS.get()) return;
        // Thins the work further to one tick in three, using the remainder of m_46467_ modulo 3.
        if (mc.f_91073_.m_46467_() % 3L != 0) return;

        // Caps particle work at 24 sources per pass. Only sources that get through every skip
        // below count against it, and reaching zero ends the whole tick. With 30 qualifying
        // sources, only the first 24 in keySet iteration order get particles.
        int burstsBudget = 24;
        for (BlockPos pos : PlayerClient.active.keySet()) {
            boolean rucksack = RadioSource.portable(pos);
            // Phone sources are skipped outright, so only portable sources and music blocks reach
            // the emitter placement below.
            if (RadioSource.phone(pos)) continue;
            double x, y, z;
            // A portable source emits from its carrier rather than from pos: 1.4 above m_20186_
            // and 0.35 out along the angle from f_20883_. At angle 0, x stays put and z drops by
            // 0.35.
            if (rucksack) {
                Player carrier = RadioSource.carrier(mc.f_91073_, pos);
                // No carrier found, or m_20145_ true, skips this source without using up budget.
                if (carrier == null || carrier.m_20145_()) continue;
                double yaw = Math.toRadians(carrier.f_20883_);
                x = carrier.m_20185_() + Math.sin(yaw) * 0.35;
                y = carrier.m_20186_() + 1.4;
                z = carrier.m_20189_() - Math.cos(yaw) * 0.35;
            } else if (RadioSource.musicBlock(mc.f_91073_.m_8055_(pos))) {
                // Fixed blocks emit from the block's horizontal centre, 1.05 above its base for a
                // gramophone and 0.7 otherwise.
                x = pos.m_123341_() + 0.5;
                y = pos.m_123342_() + (RadioSource.gramophone(mc.f_91073_, pos) ? 1.05 : 0.7); // bell top / chassis top
                z = pos.m_123343_() + 0.5;
            } else continue;
            // Sources whose m_20275_ value exceeds 1024 are skipped before any random draws.
            if (mc.f_91074_.m_20275_(x, y, z) > 1024) continue;

            RandomSource rand = mc.f_91073_.f_46441_;
            var anim = RadioRendering.ANIM.get(pos);
            // beat is the larger of level and beatPulse, or 0.4 when RadioRendering.ANIM has no
            // entry for pos. It drives both spawn chances below: with beat 0.4 they are 0.08 +
            // 0.28 = 0.36 and 0.12 + 0.14 = 0.26.
            float beat = anim == null ? 0.4F : Math.max(anim.level, anim.beatPulse);
            if (rand.m_188501_() < 0.08F + beat * 0.7F) {
                // Lands within 0.25 either way horizontally and up to 0.15 above the emitter. The
                // first extra argument is m_188503_(24) / 24, one of 24 even steps from 0 to
                // 23/24.
                mc.f_91073_.m_7106_(ParticleTypes.f_123758_,
                        x + (rand.m_188500_() - 0.5) * 0.5, y + rand.m_188500_() * 0.15,
                        z + (rand.m_188500_() - 0.5) * 0.5, rand.m_188503_(24) / 24.0, 0, 0);
            }
            if (rand.m_188501_() < 0.12F + beat * 0.35F) {
                // Beat twinkle in the station's colour.
                var carrier = rucksack ? RadioSource.carrier(mc.f_91073_, pos) : null;
                // carrier is non-null only for portable sources. Those take their theme from slot
                // 0 of the carrier's RadioInventory, and fixed blocks read it from the block
                // state.
                var themeIndex = carrier != null
                        ? RadioTheme.of(RadioInventory.get(carrier).getStackInSlot(0))
                        : MaksPlayer.PlayerBlock.theme(mc.f_91073_.m_8055_(pos));
                var theme = RadioTheme.get(themeIndex);
                // Passes the theme's accent RGB as the three extra particle arguments.
                mc.f_91073_.m_7106_(ParticleTypes.f_123811_,
                        x + (rand.m_188500_() - 0.5) * 0.45,
                        y - 0.28,  // flash by the barrel, not at mouth level
                        z + (rand.m_188500_() - 0.5) * 0.45,
                        theme.accentR(), theme.accentG(), theme.accentB());
            }
            // The decrement happens only after a source passed every skip above, whether or not
            // any particle actually spawned.
            if (--burstsBudget <= 0) return;
        }
    }

    /** Paints the additive glow quads on the speaker: equalizer, light panels, face glow and beat rings. */
    static void glow(PoseStack pose, MultiBufferSource buffers, RadioAnim anim, RadioTheme theme, boolean big) {
        // With effects off, this returns before requesting a buffer. All quads below share one
        // m_110502_ buffer in the current pose.
        if (!RadioConfig.EFFECTS.get()) return;
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        var m = pose.m_85850_().m_252922_();
        float cr = theme.accentR(), cg = theme.accentG(), cb = theme.accentB();
        float e = anim.energy;
        float pulse = anim.pulse();
        double t = anim.time;
        // boot gates the layers below: at or under 0.1 the top panel stays dark while playing,
        // above 0.35 the white strip appears, under 0.6 the sweep runs, and from 0.6 to 0.9 the
        // equalizer fades in.
        double boot = anim.boot();

        // Baseline height of the equalizer columns.
        float emitY = 0.159375F;
        // Exactly one of three looks fills the equalizer area: idle when not playing, the sweep
        // while boot is under 0.6, and the columns afterwards.
        if (!anim.playing) {
            // Idle: a white core widening with the energy, an accent LED riding inside.
            float core = 1.5F * e;
            // The core spans 10.55 plus or minus 1.5·e pixels. At e = 1 that is 9.05 to 12.05
            // pixels, about 0.566 to 0.753 blocks, and at e = 0 it has no width; its alpha also
            // equals e.
            front(vc, m, (10.55F - core) * PIXEL, 0.2F, (10.55F + core) * PIXEL, 0.2075F,
                    0.04875F, 1, 1, 1, e);
            // The LED keeps a fixed 0.2-pixel width regardless of e; only its alpha follows e.
            front(vc, m, 10.45F * PIXEL, 0.196875F, 10.65F * PIXEL, 0.210625F,
                    0.0484375F, cr, cg, cb, e); // LED passing in front of the core
        } else if (boot < 0.6) {
            // During boot a white band sweeps across, leaving a dim accent trail behind it.
            float front = 9.1F + 2.9F * (float) (boot / 0.6);
            // The band's left edge moves linearly from 9.1 to 12.0 pixels as boot runs 0 to 0.6,
            // reaching 10.55 at boot 0.3. The trail fills from 9.1 up to that edge.
            front(vc, m, front * PIXEL, 0.15F, (front + 0.25F) * PIXEL, 0.25625F,
                    0.04875F, 1, 1, 1, 0.9F);
            front(vc, m, 9.1F * PIXEL, 0.15F, front * PIXEL, 0.25625F, 0.0490625F,
                    cr, cg, cb, 0.25F);
        } else {
            // Equalizer columns fading in after boot, capped with ghost-white peaks.
            float eq = (float) Math.min(1.0, (boot - 0.6) / 0.3) * e;
            for (int c = 0; c < 7; c++) {
                float x0 = (9.15F + c * 0.4F) * PIXEL;
                float bw = 0.0175F;
                // Seven columns 0.4 pixels apart start at 9.15 pixels, the last at 11.55, so bands
                // and peaks need at least seven entries. Height is 0.12 plus 1.35 times the band,
                // in pixels, times eq: band 1 at eq 1 gives 1.47 pixels, about 0.092 blocks.
                float hBar = (0.12F + 1.35F * anim.bands[c]) * PIXEL * eq;
                float hPeak = (0.12F + 1.35F * anim.peaks[c]) * PIXEL * eq;
                front(vc, m, x0, emitY, x0 + bw, emitY + hBar,
                        0.049375F, cr, cg, cb, 0.45F + 0.45F * eq);
                // The white cap hovers 0.0025 above the peak height and is 0.005625 tall, so it
                // tracks peaks separately from the column.
                front(vc, m, x0, emitY + hPeak + 0.0025F, x0 + bw,
                        emitY + hPeak + 0.008125F, 0.0490625F, 1, 1, 1, 0.7F * eq);
            }
        }

        // Top light panel in the station colour, dark during the start of boot.
        top(vc, m, 0.129375F, 0.395F, 0.7875F, 0.183125F, 0.85F,
                cr, cg, cb, !(boot > 0.1) && anim.playing ? 0.0F : (0.45F + 0.55F * Math.max(pulse, 0.3F)) * e);
        // White strip beside it, pulsing with the beat once booted.
        if (boot > 0.35 || !anim.playing) {
            // The top panel above goes dark only while playing with boot at or under 0.1.
            // Otherwise pulse is floored at 0.3, giving it at least 0.615·e alpha. This strip's
            // alpha swings from 0.175·e to 0.35·e as beatPulse goes 0 to 1.
            top(vc, m, 0.223125F, 0.395F, 0.7875F, 0.276875F,
                    0.85F, 1, 1, 1, 0.35F * e * (0.5F + 0.5F * anim.beatPulse));
        }

        // Glow on the face, breathing with the pulse.
        float lampX = 5.25F;
        // lampX and lampY are the beat rings' centre in pixels, the units frame expects.
        float lampY = 3.25F;
        // Face glow runs from 0.06 alpha at pulse 0 to 0.38 at pulse 1 and is not scaled by
        // energy.
        front(vc, m, 0.1375F, 0.1375F,
                0.51875F, 0.26875F, 0.05375F,
                cr, cg, cb, 0.06F + 0.32F * pulse);

        // Beat rings rolling out of the face.
        for (double bt : anim.beatTimes) {
            // Each beat ring lives 0.55 time units, with age 0 at the beat and 1 at its end. Beats
            // in the future or older than that are skipped.
            float age = (float)((t - bt) / 0.55);
            if (age < 0 || age >= 1) continue;
            // Half-width grows from 0.4 to 3.2 pixels and half-height from 0.15 to 1.2 pixels. At
            // age 0.5 the ring spans 3.45 to 7.05 by 2.575 to 3.925 pixels, inside frame's clamp
            // box.
            float rx = 0.4F + 2.8F * age;
            float ry = 0.15F + 1.05F * age;
            frame(vc, m, lampX - rx, lampY - ry, lampX + rx, lampY + ry,
                    0.14F, 0.84F, cr, cg, cb, (1f - age) * 0.6F * e);
        }

        // Emitter ring in the station colour.
        ring(vc, m, 0.4375F, 0.391875F, 7.5F * PIXEL, 4.45F * PIXEL, 4.65F * PIXEL,
                cr, cg, cb, (0.1F + 0.35F * pulse) * e, 32);

        // Expanding shockwave rings on each beat (big variant only).
        if (big) for (double bt : anim.beatTimes) {
            // Big shockwaves last 1.6 time units and fade with the square of the remaining life.
            // Radius is in blocks: at age 0.5 it is 0.95, with alpha 0.1125·e and a 0.035-block
            // band.
            float age = (float)((t - bt) / 1.6);
            if (age < 0 || age >= 1) continue;
            float rad = 0.45F + 1.0F * age;
            ring(vc, m, 0.5F, 0.02F, 0.5F, rad - 0.035F, rad, cr, cg, cb,
                    (1f - age) * (1f - age) * 0.45F * e, 40);
        }
    }

    /**
     * Sticker atlas: every sticker index owns one equal-width column across the full height.
     */
    static final ResourceLocation STICKERS =
            new ResourceLocation("maksplayer", "textures/misc/stickers.png");

    /**
     * Stuck-on stickers: up to four, on the right, left, back and top faces.
     * Each entry is an index into the horizontal sticker strip.
     */
    static void stickers(PoseStack pose, MultiBufferSource buffers, int[] stickers, int light) {
        // A null array draws nothing. Only the first four entries are read, and any index outside
        // 0 to Items.STICKERS.length - 1 is skipped, so -1 leaves that face bare.
        if (stickers == null) return;
        int n = Items.STICKERS.length;
        var vc = buffers.m_6299_(RenderType.m_110497_(STICKERS));
        var m = pose.m_85850_().m_252922_();
        for (int i = 0; i < Math.min(4, stickers.length); i++) {
            if (stickers[i] < 0 || stickers[i] >= Items.STICKERS.length) continue;
            // The atlas is split into n columns; with n = 8, index 3 maps to u 0.375 to 0.5.
            float u0 = stickers[i] / (float) n;
            float u1 = (stickers[i] + 1) / (float) n;
            float r = 1.5F; // sticker half-size in pixels
            float v0 = 0, v1 = 1; // whole-page art: one strip per sticker
            float[][] p; // 4 corner positions
            // Array position picks the face, not the sticker: 0 right, 1 left, 2 back, 3 top. Side
            // stickers are 3 pixels square, centred at height 3 and at 8 along the face, sitting
            // at 15.02 or 0.98 pixels. The top one is 2.5 pixels square at 3.2, 3.6, height 6.02.
            switch (i) {
                case 0 -> p = new float[][]{{15.02F, 3 + r, 8 + r}, {15.02F, 3 + r, 8 - r},
                        {15.02F, 3 - r, 8 - r}, {15.02F, 3 - r, 8 + r}}; // right side
                case 1 -> p = new float[][]{{0.98F, 3 + r, 8 - r}, {0.98F, 3 + r, 8 + r},
                        {0.98F, 3 - r, 8 + r}, {0.98F, 3 - r, 8 - r}}; // left side
                case 2 -> p = new float[][]{{8 - r, 3 + r, 15.02F}, {8 + r, 3 + r, 15.02F},
                        {8 + r, 3 - r, 15.02F}, {8 - r, 3 - r, 15.02F}}; // back
                default -> { // top
                    float cx = 3.2F, cz = 3.6F, k = 1.25F;
                    p = new float[][]{{cx + k, 6.02F, cz + k}, {cx - k, 6.02F, cz + k},
                            {cx - k, 6.02F, cz - k}, {cx + k, 6.02F, cz - k}};
                }
            }
            // Vertex k always takes uv[k], so the reversed pass flips only the winding, not the
            // texture mapping.
            float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
            int[] order = {0, 1, 2, 3, 3, 2, 1, 0}; // both winding rules
            for (int k : order) {
                // Each vertex is opaque white, with the light value passed in by the caller.
                vc.m_252986_(m, p[k][0] * PIXEL, p[k][1] * PIXEL, p[k][2] * PIXEL)
                        .m_6122_(255, 255, 255, 255).m_7421_(uv[k][0], uv[k][1])
                        .m_85969_(light).m_5752_();
            }
        }
    }

    /**
     * Three warm filaments behind the rear port, flickering and brightening
     * with the music. Drawn in the same additive pass as the barrel glow.
     */
    static void lamps(PoseStack pose, MultiBufferSource buffers, RadioAnim anim) {
        // While playing, e ramps with boot over 0 to 1.6 and scales energy: boot 0.8 with energy 1
        // gives 0.5. When stopped it is energy squared, so energy 0.5 gives 0.25.
        float e = anim.playing
                ? (float)Math.min(1, Math.max(0, anim.boot() / 1.6)) * anim.energy
                : anim.energy * anim.energy;
        // Below 0.01 nothing is drawn, before the effects setting is even read.
        if (e <= 0.01F) return;
        if (!RadioConfig.EFFECTS.get()) return;
        var vc = buffers.m_6299_(RenderType.m_110502_());
        var m = pose.m_85850_().m_252922_();
        for (int l = 0; l < 3; l++) {
            // Filaments sit at 5, 8 and 11 pixels. Each flickers at its own rate (13, 17, 21) and
            // phase between 0.8 and 1.0 of e, then scales by 0.55 plus 0.35·level.
            float cx = 5 + l * 3.0F;
            float flick = e * (float) (0.9 + 0.1 * Math.sin(anim.time * (13 + l * 4.0) + l))
                    * (0.55F + 0.35F * anim.level);
            // Three nested quads per filament, from a wide orange halo to a narrow pale core. Each
            // sits at slightly larger z near 0.94, and only the core gets the full flick alpha.
            back(vc, m, (cx - 0.8F) * PIXEL, 0.1F, (cx + 0.8F) * PIXEL, 0.2875F, 0.939375F, 1, 0.45F, 0.1F, flick * 0.45F);
            back(vc, m, (cx - 0.5F) * PIXEL, 0.11875F, (cx + 0.5F) * PIXEL, 0.26875F, 0.9396875F, 1, 0.55F, 0.15F, flick * 0.5F);
            back(vc, m, (cx - 0.12F) * PIXEL, 0.15F, (cx + 0.12F) * PIXEL, 0.2375F, 0.94F, 1, 0.85F, 0.5F, flick);
        }
        // Spill of light on the grate.
        front(vc, m, 2.4F * PIXEL, 2.3F * PIXEL, 8.1F * PIXEL, 4.2F * PIXEL, 0.0546875F, 1, 0.5F, 0.15F, e * 0.12F);
    }

    /**
     * Same output as front, with identical vertex order and alpha cutoff; used for quads near the
     * rear at z around 0.94.
     */
    private static void back(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                             float z, float r, float g, float b, float a) {
        front(vc, m, x1, y1, x2, y2, z, r, g, b, a);
    }

    /** The cover art, drawn as a flat textured quad over the model. */
    static void cover(PoseStack pose, MultiBufferSource buffers, RadioAnim anim, int light) {
        // Without a cover nothing is drawn, and unlike the glow helpers this ignores the effects
        // setting.
        if (anim.cover == null) return;
        var vc = buffers.m_6299_(RenderType.m_110497_(anim.cover.texture()));
        var m = pose.m_85850_().m_252922_();
        float y = 0.3945F;
        float x1 = 5.9F * PIXEL, x2 = 8.1F * PIXEL, z1 = 6.4F * PIXEL, z2 = 8.6F * PIXEL;
        // Each corner holds x, z, then u and v. The quad lies flat at
        // height 0.3945, 2.2 pixels square.
        float[][] p = {{x1, z1, 0, 0}, {x2, z1, 1, 0}, {x2, z2, 1, 1}, {x1, z2, 0, 1}};
        // The whole texture maps onto the quad, u running along x and v along z.
        for (int k : new int[]{0, 3, 2, 1, 1, 2, 3, 0}) { // both windings
            vc.m_252986_(m, p[k][0], y, p[k][1]).m_6122_(255, 255, 255, 255)
                    .m_7421_(p[k][2], p[k][3])
                    .m_85969_(light).m_5752_();
        }
    }

    /** A wash of the label colour over the cover area, pulsing with the beat. */
    static void label(PoseStack pose, MultiBufferSource buffers, RadioAnim anim) {
        if (!RadioConfig.EFFECTS.get()) return;
        var vc = buffers.m_6299_(RenderType.m_110502_());
        var m = pose.m_85850_().m_252922_();
        // Spans exactly the cover quad's area.
        int c = anim.labelColor;
        // labelColor is packed as 0xRRGGBB, so 0xFF8000 gives 1.0, about 0.502 and 0. The wash
        // sits 0.0001875 above the cover, and its alpha runs from 0.25 to 0.5 of energy with
        // beatPulse.
        top(vc, m, 5.9F * PIXEL, 0.3946875F, 6.4F * PIXEL, 8.1F * PIXEL, 8.6F * PIXEL,
                ((c >> 16) & 0xFF) / 255f, ((c >> 8) & 0xFF) / 255f, (c & 0xFF) / 255f,
                (0.25F + 0.25F * anim.beatPulse) * anim.energy);
    }

    /** An accent wash sweeping up the hull. */
    static void themeWave(PoseStack pose, MultiBufferSource buffers, RadioAnim anim, RadioTheme theme) {
        var vc = buffers.m_6299_(RenderType.m_110502_());
        var m = pose.m_85850_().m_252922_();
        // t runs 0 to 1 as themeWave goes 0 to 0.8. No effects check is made here.
        float t = anim.themeWave / 0.8F;
        float fore = 0.6F + 5.8F * t; // front edge sweeping up the hull, in pixels
        // The band is 1.2 pixels tall around fore, clamped to 1 through 6 pixels. At t 0.5, fore
        // is 3.5 and the band spans 2.9 to 4.1 pixels.
        float y0 = Math.max(1, fore - 0.6F) * PIXEL;
        float y1 = Math.min(6, fore + 0.6F) * PIXEL;
        float a = (1f - t) * 0.85F;
        float cr = theme.accentR(), cg = theme.accentG(), cb = theme.accentB();
        // The band is drawn on all four walls, at z 0.060625 and 0.939375 and at x 0.060625 and
        // 0.939375.
        if (y1 > y0) {
            front(vc, m, 1 * PIXEL, y0, 15 * PIXEL, y1, 0.060625F, cr, cg, cb, a);
            front(vc, m, 1 * PIXEL, y0, 15 * PIXEL, y1, 0.939375F, cr, cg, cb, a);
            side(vc, m, 0.060625F, y0, 1 * PIXEL, y1, 15 * PIXEL, cr, cg, cb, a);
            side(vc, m, 0.939375F, y0, 1 * PIXEL, y1, 15 * PIXEL, cr, cg, cb, a);
        }
        // In the last quarter of the wave a top cap at 6.02 pixels fades from 0.35 at t 0.75 to 0
        // at t 1.
        if (t > 0.75F) top(vc, m, 1 * PIXEL, 6.02F * PIXEL, 1 * PIXEL, 15 * PIXEL, 15 * PIXEL, cr, cg, cb, 0.35F * ((1f - t) / 0.25F));
    }

    /** Accent rings around the foot, with shockwave rings rolling out on beats. */
    static void footRing(PoseStack pose, MultiBufferSource buffers, RadioAnim anim, RadioTheme theme) {
        if (!RadioConfig.EFFECTS.get()) return;
        var vc = buffers.m_6299_(RenderType.m_110502_());
        var m = pose.m_85850_().m_252922_();
        float e = anim.energy;
        float pulse = anim.pulse();
        float cr = theme.accentR(), cg = theme.accentG(), cb = theme.accentB();
        // Sizes here are in blocks, not pixels; the rings centre on the pose origin at height
        // 1.49.
        float y = 1.49F;
        // Warm pool under the foot.
        ring(vc, m, 0, y, 0, 0, (0.5F + 0.06F * pulse), cr, cg, cb, (0.06F + 0.12F * pulse) * e, 32);
        // The outer band starts 0.02 beyond the disc edge: at pulse 1 the disc reaches 0.56 and
        // the band runs 0.58 to 0.66.
        ring(vc, m, 0, y, 0, (0.52F + 0.06F * pulse), (0.58F + 0.08F * pulse), cr, cg, cb, (0.25F + 0.35F * pulse) * e, 40);
        // Shockwave rings rolling outward on beats.
        for (double bt : anim.beatTimes) {
            // Foot shockwaves last 0.9 time units, growing from radius 0.6 to 1.3 while fading
            // linearly from 0.35·e.
            float age = (float)((anim.time - bt) / 0.9);
            if (age < 0 || age >= 1) continue;
            float rad = 0.6F + 0.7F * age;
            ring(vc, m, 0, y, 0, rad - 0.03F, rad, cr, cg, cb, (1 - age) * 0.35F * e, 40);
        }
    }

    /* ---------------- primitives ---------------- */

    private static void side(VertexConsumer vc, Matrix4f m, float x, float y1, float z1, float y2, float z2,
                             float r, float g, float b, float a) {
        // Quad in the plane at constant x, spanning y1 to y2 and z1 to z2. Unlike front and top,
        // it has no alpha cutoff.
        v(vc, m, x, y1, z1, r, g, b, a); v(vc, m, x, y2, z1, r, g, b, a);
        v(vc, m, x, y2, z2, r, g, b, a); v(vc, m, x, y1, z2, r, g, b, a);
        // both windings so it shows inside the hull too
        v(vc, m, x, y1, z2, r, g, b, a); v(vc, m, x, y2, z2, r, g, b, a);
        v(vc, m, x, y2, z1, r, g, b, a); v(vc, m, x, y1, z1, r, g, b, a);
    }

    /**
     * Quad in the plane at constant z from (x1, y1) to (x2, y2), emitted forward and then
     * reversed.
     */
    private static void front(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                              float z, float r, float g, float b, float a) {
        if (a <= 0.003F) return;
        v(vc, m, x1, y1, z, r, g, b, a); v(vc, m, x1, y2, z, r, g, b, a);
        v(vc, m, x2, y2, z, r, g, b, a); v(vc, m, x2, y1, z, r, g, b, a);
        v(vc, m, x2, y1, z, r, g, b, a); v(vc, m, x2, y2, z, r, g, b, a);
        v(vc, m, x1, y2, z, r, g, b, a); v(vc, m, x1, y1, z, r, g, b, a);
    }

    /**
     * Rectangle outline given in pixel units, including thick and z. It is built from four front
     * bars, with each bar's alpha cutoff applied.
     */
    private static void frame(VertexConsumer vc, Matrix4f m, float x1, float y1, float x2, float y2,
                              float thick, float z, float r, float g, float b, float a) {
        // Clamping happens before the bars are laid out, so the outline hugs the clamped 2 to 8.5
        // by 2 to 4.5 pixel box.
        x1 = Math.max(2, x1); x2 = Math.min(8.5F, x2); y1 = Math.max(2, y1); y2 = Math.min(4.5F, y2);
        float zz = z * PIXEL;
        // Top and bottom bars span the full width, and the side bars fill only between them, so no
        // corner gets two layers.
        front(vc, m, x1 * PIXEL, y1 * PIXEL, x2 * PIXEL, (y1 + thick) * PIXEL, zz, r, g, b, a);
        front(vc, m, x1 * PIXEL, (y2 - thick) * PIXEL, x2 * PIXEL, y2 * PIXEL, zz, r, g, b, a);
        front(vc, m, x1 * PIXEL, (y1 + thick) * PIXEL, (x1 + thick) * PIXEL, (y2 - thick) * PIXEL, zz, r, g, b, a);
        front(vc, m, (x2 - thick) * PIXEL, (y1 + thick) * PIXEL, x2 * PIXEL, (y2 - thick) * PIXEL, zz, r, g, b, a);
    }

    /**
     * Horizontal quad at height y over x1 to x2 and z1 to z2. Note the argument order x1, y, z1,
     * x2, z2.
     */
    private static void top(VertexConsumer vc, Matrix4f m, float x1, float y, float z1, float x2, float z2,
                            float r, float g, float b, float a) {
        if (a <= 0.003F) return;
        v(vc, m, x1, y, z1, r, g, b, a); v(vc, m, x1, y, z2, r, g, b, a);
        v(vc, m, x2, y, z2, r, g, b, a); v(vc, m, x2, y, z1, r, g, b, a);
        v(vc, m, x2, y, z1, r, g, b, a); v(vc, m, x2, y, z2, r, g, b, a);
        v(vc, m, x1, y, z2, r, g, b, a); v(vc, m, x1, y, z1, r, g, b, a);
    }

    /**
     * Flat annulus at height y made of seg quads between radii r1 and r2. Each quad joins angles
     * 2πi/seg and 2π(i+1)/seg, so seg 32 gives 11.25 degrees per quad.
     */
    private static void ring(VertexConsumer vc, Matrix4f m, float cx, float y, float cz,
                             float r1, float r2, float r, float g, float b, float a, int seg) {
        if (a <= 0.003F) return;
        for (int i = 0; i < seg; i++) {
            double a1 = 2 * Math.PI * i / seg, a2 = 2 * Math.PI * (i + 1) / seg;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            v(vc, m, cx + c1 * r1, y, cz + s1 * r1, r, g, b, a);
            v(vc, m, cx + c1 * r2, y, cz + s1 * r2, r, g, b, a);
            v(vc, m, cx + c2 * r2, y, cz + s2 * r2, r, g, b, a);
            v(vc, m, cx + c2 * r1, y, cz + s2 * r1, r, g, b, a);
            v(vc, m, cx + c2 * r1, y, cz + s2 * r1, r, g, b, a);
            v(vc, m, cx + c2 * r2, y, cz + s2 * r2, r, g, b, a);
            v(vc, m, cx + c1 * r2, y, cz + s1 * r2, r, g, b, a);
            v(vc, m, cx + c1 * r1, y, cz + s1 * r1, r, g, b, a);
        }
    }

    private static void v(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                          float r, float g, float b, float a) {
        // Sets only position, through m, and colour, then calls m_5752_; no texture or light is
        // written here.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_5752_();
    }
}
