/*
 * Draws the procedural parts of a radio model in pixel coordinates: control knob and buttons,
 * extra parts for the boombox, transistor and smart-speaker forms, a text display, and stickers.
 * render runs the pipeline: it passes the volume to anim first, then calls controls, the
 * form-specific method and display, and each of these reads the shared RadioAnim state for
 * rotation, press depth, beat energy and track time. Solid parts go through box, quadH and tri
 * into a textured buffer, and glowing effects go through glowV, ringZ and ringY into a separate
 * untextured buffer. stickers is a separate entry point that takes its own sticker array.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Рисует процедурные части магнитолы: органы управления, детали каждой формы,
 * дисплей и стикеры. Всё строится из кубов и квадов в пиксельных координатах.
 */
final class FormRenderer {
    /**
     * One pixel in block units; every pixel coordinate passed to vert, glowV, the ring methods and
     * the sticker quads is multiplied by this before it reaches the buffer.
     */
    private static final float P = 1F / 16F;

    static final ResourceLocation SILVER = new ResourceLocation("maksplayer", "block/silver");
    static final ResourceLocation METAL = new ResourceLocation("maksplayer", "block/metal");
    static final ResourceLocation MINT = new ResourceLocation("maksplayer", "block/mint");

    private FormRenderer() {
    }

    /**
     * Looks the id up in the block atlas on every call, so the sprite always matches the atlas
     * that is currently loaded.
     */
    static TextureAtlasSprite sprite(ResourceLocation id) {
        return Minecraft.m_91087_().m_91258_(TextureAtlas.f_118259_).apply(id);
    }

    /**
     * CLASSIC uses the shared mint sprite, and any other theme builds its path from theme.key; for
     * example, key "x" gives block/theme_x_accent.
     */
    static ResourceLocation accentSprite(RadioTheme theme) {
        return theme == RadioTheme.CLASSIC ? MINT :
                new ResourceLocation("maksplayer", "block/theme_" + theme.key + "_accent");
    }

    /**
     * Order matters: anim gets the volume before controls reads anim.knob, and display is drawn
     * last, over the form parts. Form values other than 1–3 add no form-specific parts.
     */
    static void render(PoseStack pose, MultiBufferSource buffers, int light, int overlay, int form, RadioTheme theme,
                       RadioAnim anim, int volume, boolean big) {
        anim.knobTo(volume);
        controls(pose, buffers, light, overlay, form, theme, anim);
        // This switch uses the raw form value, while controls and display wrap it with floorMod.
        // Form 5, for example, gets the form-1 control table but no boombox parts.
        switch (form) {
            case 1 -> boombox(pose, buffers, light, overlay, theme, anim);
            case 2 -> transistor(pose, buffers, light, overlay, theme, anim);
            case 3 -> smart(pose, buffers, theme, anim);
            default -> {
            }
        }
        display(pose, buffers, form, theme, anim, volume);
    }

    /** Панель управления: ручка громкости и кнопки из таблицы формы. */
    static void controls(PoseStack pose, MultiBufferSource buffers, int light, int overlay, int form, RadioTheme theme,
                         RadioAnim anim) {
        VertexConsumer solid = buffers.m_6299_(Sheets.m_110790_());
        TextureAtlasSprite silver = sprite(SILVER);
        TextureAtlasSprite accent = sprite(accentSprite(theme));
        TextureAtlasSprite metal = sprite(METAL);
        // Each row is {kind, minX, minY, minZ, maxX, maxY, maxZ, axis} in pixels. floorMod keeps
        // negative forms in 0..3; for example, -1 selects table 3.
        for (float[] c : RadioForms.CONTROLS[Math.floorMod(form, 4)]) {
            int kind = (int) c[0];
            int axis = (int) c[7];
            // Kind 0 is the volume knob. It is translated to its own centre, rotated by anim.knob
            // and translated back, so it spins in place instead of around the model origin.
            if (kind == 0) {
                float cx = (c[1] + c[4]) / 2, cy = (c[2] + c[5]) / 2, cz = (c[3] + c[6]) / 2;
                pose.m_85836_();
                pose.m_85837_(cx * P, cy * P, cz * P);
                float k = anim.knob;
                // Axis 0 rotates by +k and the other two axes by -k, so the knob turns the same
                // visual way on differently oriented faces.
                if (axis == 0) {
                    pose.m_252781_(Axis.f_252529_.m_252977_(k));
                } else if (axis == 1) {
                    pose.m_252781_(Axis.f_252436_.m_252977_(-k));
                } else {
                    pose.m_252781_(Axis.f_252403_.m_252977_(-k));
                }
                pose.m_85837_(-cx * P, -cy * P, -cz * P);
                box(pose, solid, silver, c[1], c[2], c[3], c[4], c[5], c[6], 1F,
                        RadioClientControls.hovered(anim.key, kind) ? 0xF000F0 : light, overlay);
                // Thin full-bright accent strip on the face the axis points out of, 0.36 px wide.
                // It is drawn inside the rotated pose, so it turns with the knob and marks its
                // angle.
                float depth = 0.18F;
                if (axis == 0) {
                    box(pose, solid, accent, c[4] - 0.02F, cy, cz - depth, c[4] + 0.06F, c[5] - 0.1F,
                            cz + depth, 1F, 0xF000F0, overlay);
                } else if (axis == 1) {
                    box(pose, solid, accent, cx - depth, c[5] - 0.02F, c[3] + 0.1F, cx + depth, c[5] + 0.06F,
                            cz, 1F, 0xF000F0, overlay);
                } else {
                    box(pose, solid, accent, cx - depth, cy, c[3] - 0.06F, cx + depth, c[5] - 0.1F,
                            c[3] + 0.02F, 1F, 0xF000F0, overlay);
                }
                pose.m_85849_();
            } else {
                // Buttons sink by depth times the button's extent along its axis, scaled by 0.55
                // and floored at 0.12 px. Example: a button 1 px tall on axis 1 with depth 0.5
                // gives minSpan 0.55 and sinks 0.275 px.
                float depth = anim.pressDepth(kind);
                float minSpan = Math.max(0.12F,
                        (axis == 1 ? c[5] - c[2] : (axis == 0 ? c[4] - c[1] : c[6] - c[3])) * 0.55F);
                float tr = depth * minSpan;
                float x0 = c[1], y0 = c[2], z0 = c[3];
                float x1 = c[4], y1 = c[5], z1 = c[6];
                // Kind 2 is drawn with the accent sprite, and it glows at full brightness while
                // playing.
                boolean active = kind == 2;
                TextureAtlasSprite tex = active ? accent : silver;
                boolean hover = RadioClientControls.hovered(anim.key, kind);
                // Pressing darkens the button by up to 25%, and hovering multiplies the shade by
                // 1.35, capped at 1. Example: depth 1 with hover gives 0.75 × 1.35 = 1.0125,
                // clamped to 1.
                float shade = Math.min(1F, (1F - 0.25F * depth) * (hover ? 1.35F : 1F));
                // Only buttons on axis 1 lose height. Buttons on other axes keep their size and
                // only darken.
                if (axis == 1) {
                    y1 -= tr;
                }
                box(pose, solid, tex, x0, y0, z0, x1, y1, z1, shade,
                        (active && anim.playing) || hover ? 0xF000F0 : light, overlay);
                // Glyphs sit 0.01 px above the lowered top face, so they do not share its plane.
                // The radius is 32% of the smaller footprint side.
                if (axis == 1) {
                    symbol(pose, solid, metal, kind, (x0 + x1) / 2, y1 + 0.010F, (z0 + z1) / 2,
                            Math.min(x1 - x0, z1 - z0) * 0.32F, light, overlay);
                }
            }
        }
    }

    /**
     * Kind 1 is a triangle with its apex toward -x, kind 2 a square, kind 3 a triangle with its
     * apex toward +x, kind 4 a bar, and kind 5 a bar with two stubs forming a plus. Other kinds
     * draw nothing. Every glyph samples the single texel at the sprite centre with shade 0.35, so
     * it comes out as a flat dark tone of the metal texture.
     */
    private static void symbol(PoseStack pose, VertexConsumer b, TextureAtlasSprite s, int kind,
                               float cx, float y, float cz, float r, int light, int overlay) {
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nrm = pose.m_85850_().m_252943_();
        float u = s.m_118367_(8), v = s.m_118393_(8);
        float c = 0.35F;
        switch (kind) {
            case 1 -> tri(b, mat, nrm, cx + r, y, cz - r, cx + r, y, cz + r, cx - r, y, cz,
                    u, v, c, light, overlay);
            case 2 -> {
                quadH(b, mat, nrm, cx - r * 0.7F, cz - r * 0.7F, cx + r * 0.7F, cz + r * 0.7F, y, u, v, c, light, overlay);
            }
            case 3 -> tri(b, mat, nrm, cx - r, y, cz + r, cx - r, y, cz - r, cx + r, y, cz,
                    u, v, c, light, overlay);
            case 4 -> quadH(b, mat, nrm, cx - r, cz - r * 0.25F, cx + r, cz + r * 0.25F, y, u, v, c, light, overlay);
            case 5 -> {
                quadH(b, mat, nrm, cx - r, cz - r * 0.25F, cx + r, cz + r * 0.25F, y, u, v, c, light, overlay);
                quadH(b, mat, nrm, cx - r * 0.25F, cz - r, cx + r * 0.25F, cz - r * 0.25F, y, u, v, c, light, overlay);
                quadH(b, mat, nrm, cx - r * 0.25F, cz + r * 0.25F, cx + r * 0.25F, cz + r, y, u, v, c, light, overlay);
            }
            default -> {
            }
        }
    }

    /** Плоский треугольник, видимый с обеих сторон. */
    private static void tri(VertexConsumer b, Matrix4f mat, Matrix3f nrm, float ax, float ay, float az,
                            float bx, float by, float bz, float cx, float cy, float cz,
                            float u, float v, float shade, int light, int overlay) {
        // Written as two four-vertex groups, a,b,c,c and then c,b,a,a. Each group repeats one
        // corner to fill the fourth slot, and the second reverses the winding, so the triangle is
        // visible from above and below.
        vert(b, mat, nrm, ax, ay, az, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, bx, by, bz, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, cx, cy, cz, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, cx, cy, cz, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, cx, cy, cz, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, bx, by, bz, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, ax, ay, az, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, ax, ay, az, u, v, shade, light, overlay, 0, 1, 0);
    }

    /**
     * Single-sided horizontal quad with an upward normal, going around the x0/x1, z0/z1 rectangle.
     */
    private static void quadH(VertexConsumer b, Matrix4f mat, Matrix3f nrm, float x0, float z0, float x1, float z1,
                              float y, float u, float v, float shade, int light, int overlay) {
        vert(b, mat, nrm, x0, y, z0, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, x0, y, z1, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, x1, y, z1, u, v, shade, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, x1, y, z0, u, v, shade, light, overlay, 0, 1, 0);
    }

    /**
     * Scales pixel coordinates to block units, tints with a grey shade at full alpha, and
     * transforms the given normal by the pose's normal matrix.
     */
    private static void vert(VertexConsumer b, Matrix4f mat, Matrix3f nrm, float x, float y, float z,
                             float u, float v, float shade, int light, int overlay, float nx, float ny, float nz) {
        b.m_252986_(mat, x * P, y * P, z * P).m_85950_(shade, shade, shade, 1F)
                .m_7421_(u, v).m_86008_(overlay).m_85969_(light).m_252939_(nrm, nx, ny, nz).m_5752_();
    }

    /** Куб в пикселях с UV, привязанными к мировым координатам атласа,
     *  чтобы грани разных кубов сходились. */
    static void box(PoseStack pose, VertexConsumer b, TextureAtlasSprite sp,
                    float x0, float y0, float z0, float x1, float y1, float z1, float shade, int light, int overlay) {
        Matrix4f mat = pose.m_85850_().m_252922_();
        Matrix3f nrm = pose.m_85850_().m_252943_();
        // UVs come from the box's x and z positions modulo 16, so neighbouring boxes continue the
        // same texture. Spans are at least 0.5 px so thin boxes still sample a visible area, and
        // the end is clamped to 16. Example: x 20..23 maps to u 4..7, and x 14..18 maps to u
        // 14..16. All six faces reuse this one rectangle.
        float ux0 = x0 % 16, uSpan = Math.max(0.5F, x1 - x0);
        float vy0 = z0 % 16, vSpan = Math.max(0.5F, z1 - z0);
        float u0 = sp.m_118367_(ux0), u1 = sp.m_118367_(Math.min(16, ux0 + uSpan));
        float v0 = sp.m_118393_(vy0), v1 = sp.m_118393_(Math.min(16, vy0 + vSpan));
        // Fixed face lighting: with shade 1 the top gets 1, the sides 0.8 and the bottom 0.55.
        float top = shade, side = shade * 0.8F, bottom = shade * 0.55F;
        // верх
        vert(b, mat, nrm, x0, y1, z0, u0, v0, top, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, x0, y1, z1, u0, v1, top, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, x1, y1, z1, u1, v1, top, light, overlay, 0, 1, 0);
        vert(b, mat, nrm, x1, y1, z0, u1, v0, top, light, overlay, 0, 1, 0);
        // низ
        vert(b, mat, nrm, x0, y0, z0, u0, v0, bottom, light, overlay, 0, -1, 0);
        vert(b, mat, nrm, x1, y0, z0, u1, v0, bottom, light, overlay, 0, -1, 0);
        vert(b, mat, nrm, x1, y0, z1, u1, v1, bottom, light, overlay, 0, -1, 0);
        vert(b, mat, nrm, x0, y0, z1, u0, v1, bottom, light, overlay, 0, -1, 0);
        // -z
        vert(b, mat, nrm, x0, y0, z0, u0, v0, side, light, overlay, 0, 0, -1);
        vert(b, mat, nrm, x0, y1, z0, u0, v1, side, light, overlay, 0, 0, -1);
        vert(b, mat, nrm, x1, y1, z0, u1, v1, side, light, overlay, 0, 0, -1);
        vert(b, mat, nrm, x1, y0, z0, u1, v0, side, light, overlay, 0, 0, -1);
        // +z
        vert(b, mat, nrm, x0, y0, z1, u0, v0, side, light, overlay, 0, 0, 1);
        vert(b, mat, nrm, x1, y0, z1, u1, v0, side, light, overlay, 0, 0, 1);
        vert(b, mat, nrm, x1, y1, z1, u1, v1, side, light, overlay, 0, 0, 1);
        vert(b, mat, nrm, x0, y1, z1, u0, v1, side, light, overlay, 0, 0, 1);
        // -x
        vert(b, mat, nrm, x0, y0, z0, u0, v0, side, light, overlay, -1, 0, 0);
        vert(b, mat, nrm, x0, y0, z1, u1, v0, side, light, overlay, -1, 0, 0);
        vert(b, mat, nrm, x0, y1, z1, u1, v1, side, light, overlay, -1, 0, 0);
        vert(b, mat, nrm, x0, y1, z0, u0, v1, side, light, overlay, -1, 0, 0);
        // +x
        vert(b, mat, nrm, x1, y0, z0, u0, v0, side, light, overlay, 1, 0, 0);
        vert(b, mat, nrm, x1, y1, z0, u0, v1, side, light, overlay, 1, 0, 0);
        vert(b, mat, nrm, x1, y1, z1, u1, v1, side, light, overlay, 1, 0, 0);
        vert(b, mat, nrm, x1, y0, z1, u1, v0, side, light, overlay, 1, 0, 0);
    }

    /** Цветной светящийся квад без текстуры, с обеих сторон; первые две пары
     *  координат задают углы в плоскости экрана, последняя — глубину, в пикселях. */
    private static void glowV(VertexConsumer b, Matrix4f mat, float x0, float y0, float x1, float y1, float z,
                              float r, float g, float blue, float a) {
        // Alpha at or below 0.003 writes nothing, which saves vertices when effects fade to zero.
        if (a <= 0.003F) {
            return;
        }
        float[][] corners = {{x0, y0}, {x0, y1}, {x1, y1}, {x1, y0}};
        // The corners go 0..3 and then back 3..0, giving two quads with opposite winding, so the
        // glow shows from both sides. Only position and colour are written.
        for (int c : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            b.m_252986_(mat, corners[c][0] * P, corners[c][1] * P, z * P).m_85950_(r, g, blue, a).m_5752_();
        }
    }

    /** Светящееся кольцо в вертикальной плоскости z, из 28 сегментов. */
    private static void ringZ(VertexConsumer b, Matrix4f mat, float circleX, float circleY, float z,
                              float r0, float r1, float r, float g, float blue, float a) {
        if (a <= 0.003F) {
            return;
        }
        // Each of the 28 steps is one quad spanning about 12.9 degrees between radii r0 and r1,
        // emitted on both sides like glowV.
        int steps = 28;
        for (int i = 0; i < steps; i++) {
            double a0 = Math.PI * 2 * i / steps, a1 = Math.PI * 2 * (i + 1) / steps;
            float[][] q = {
                    {circleX + (float) Math.cos(a0) * r0, circleY + (float) Math.sin(a0) * r0},
                    {circleX + (float) Math.cos(a0) * r1, circleY + (float) Math.sin(a0) * r1},
                    {circleX + (float) Math.cos(a1) * r1, circleY + (float) Math.sin(a1) * r1},
                    {circleX + (float) Math.cos(a1) * r0, circleY + (float) Math.sin(a1) * r0}};
            for (int c : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                b.m_252986_(mat, q[c][0] * P, q[c][1] * P, z * P).m_85950_(r, g, blue, a).m_5752_();
            }
        }
    }

    /** Один сектор кольца между углами a0 и a1 в горизонтальной плоскости y. */
    private static void ringY(VertexConsumer b, Matrix4f mat, float circleX, float circleZ, float y,
                              float r0, float r1, double a0, double a1, float r, float g, float blue, float a) {
        if (a <= 0.003F) {
            return;
        }
        // Angles are in radians measured in the x–z plane, and callers loop over sectors
        // themselves to vary alpha per sector.
        float[][] q = {
                {circleX + (float) Math.cos(a0) * r0, circleZ + (float) Math.sin(a0) * r0},
                {circleX + (float) Math.cos(a0) * r1, circleZ + (float) Math.sin(a0) * r1},
                {circleX + (float) Math.cos(a1) * r1, circleZ + (float) Math.sin(a1) * r1},
                {circleX + (float) Math.cos(a1) * r0, circleZ + (float) Math.sin(a1) * r0}};
        for (int c : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
            b.m_252986_(mat, q[c][0] * P, y * P, q[c][1] * P).m_85950_(r, g, blue, a).m_5752_();
        }
    }

    // ---------- форма: бумбокс ----------

    private static void boombox(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                RadioTheme theme, RadioAnim anim) {
        VertexConsumer solid = buffers.m_6299_(Sheets.m_110790_());
        TextureAtlasSprite metal = sprite(METAL);
        TextureAtlasSprite silver = sprite(SILVER);
        // Bass mixes 60% of band 0 with 40% of band 1, scaled by overall energy.
        float bass = (anim.bands[0] * 0.6F + anim.bands[1] * 0.4F) * anim.energy;
        // диффузоры колонок выдвигаются в такт басу
        for (float cx : new float[]{4f, 12f}) {
            // The cone box grows toward -z by 0.15 to 1.05 px, and the silver cap moves by the
            // same push so it stays on the cone's front. Example: bass 0.5 gives push 0.6.
            float push = 0.15F + 0.9F * bass;
            box(pose, solid, metal, cx - 1.1F, 2.7F, 3.85F - push, cx + 1.1F, 4.9F, 3.86F, 0.9F, light, overlay);
            box(pose, solid, silver, cx - 0.45F, 3.35F, 3.75F - push, cx + 0.45F, 4.25F, 3.86F - push, 1F, light, overlay);
        }

        // две вращающиеся катушки кассеты
        for (float cx : new float[]{7.45F, 8.55F}) {
            pose.m_85836_();
            float px = cx * P, py = 2.9F * P, pz = 3.9F * P;
            pose.m_85837_(px, py, pz);
            // Both reels pivot around their own centre at y 2.9, z 3.9 and turn at twice anim.disc
            // degrees.
            pose.m_252781_(Axis.f_252403_.m_252977_(anim.disc * 2F));
            pose.m_85837_(-px, -py, -pz);
            box(pose, solid, silver, cx - 0.42F, 2.48F, 3.82F, cx + 0.42F, 3.32F, 3.86F, 1F, light, overlay);
            box(pose, solid, metal, cx - 0.12F, 2.78F, 3.80F, cx + 0.12F, 3.02F, 3.83F, 1F, light, overlay);
            pose.m_85849_();
        }

        // светящиеся кольца вокруг колонок и расходящиеся волны на каждый удар
        if (!RadioConfig.EFFECTS.get() || anim.energy <= 0.01F) {
            return;
        }
        VertexConsumer fx = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f fm = pose.m_85850_().m_252922_();
        float energy = anim.energy, p = anim.pulse();
        for (float cx : new float[]{4f, 12f}) {
            ringZ(fx, fm, cx, 3.80F, 3.83F, 2.05F, 2.35F,
                    theme.accentR(), theme.accentG(), theme.accentB(), (0.2F + 0.55F * p) * energy);
            for (double beat : anim.beatTimes) {
                // Each beat ring lives 0.6 time units, growing outward and moving toward -z while
                // it fades. Example: a beat 0.3 ago gives life 0.5, radius 3.9, z 1.8 and alpha
                // 0.2 × energy.
                float life = (float) ((anim.time - beat) / 0.6);
                if (life < 0 || life >= 1) {
                    continue;
                }
                float rr = 2.4F + 3F * life;
                ringZ(fx, fm, cx, 3.80F, 3.80F - 4F * life, rr - 0.25F, rr,
                        theme.accentR(), theme.accentG(), theme.accentB(), (1 - life) * 0.4F * energy);
            }
        }
    }

    // ---------- форма: транзистор ----------

    private static void transistor(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                   RadioTheme theme, RadioAnim anim) {
        VertexConsumer solid = buffers.m_6299_(Sheets.m_110790_());
        TextureAtlasSprite silver = sprite(SILVER);
        TextureAtlasSprite accent = sprite(accentSprite(theme));
        // Dial layout is {minX, minY, maxX, maxY, faceZ} in pixels.
        float[] d = RadioForms.DIAL;
        // ползунок шкалы по прогрессу трека
        float s = anim.playing ? anim.progress : 0F;
        // Progress 0..1 maps onto the dial's height with 0.3 px kept at each end. Example: dial y
        // 2..8 at progress 0.5 puts the slider at 5.0. When not playing, the slider rests at the
        // bottom.
        float sy = d[1] + 0.3F + (d[3] - d[1] - 0.6F) * s;
        box(pose, solid, accent, d[0] - 0.05F, sy - 0.09F, d[4] - 0.03F,
                d[2] + 0.05F, sy + 0.09F, d[4] + 0.02F, 1F, 0xF000F0, overlay);

        // выдвижная антенна: сегменты после первого выдвигаются по anim.antenna
        float t = anim.antenna;
        pose.m_85836_();
        // Antenna base in block units, which is 4.7, 10.8 and 10 px, tilted 18 degrees about z and
        // then 14 degrees about x.
        pose.m_85837_(0.29375F, 0.675F, 0.625F);
        pose.m_252781_(Axis.f_252403_.m_252977_(18F));
        pose.m_252781_(Axis.f_252529_.m_252977_(14F));
        float y = 0F;
        float[] w = {0.36F, 0.28F, 0.2F, 0.14F};
        float[] len = {2.0F, 2.6F, 2.6F, 2.6F};
        // The first segment is always 2 px, and the later ones scale with t. The loop stops at the
        // first segment of 0.02 px or less, and each segment overlaps the previous one by 0.15 px.
        // At t = 1 the tops land at 2, 4.45, 6.9 and 9.35, and the cap spans 9.2..9.6.
        for (int i = 0; i < w.length; i++) {
            float h = i == 0 ? len[0] : len[i] * t;
            if (h <= 0.02F) {
                break;
            }
            box(pose, solid, silver, -w[i], y, -w[i], w[i], y + h, w[i], 1F, light, overlay);
            y += h - 0.15F;
        }
        if (t > 0.05F) {
            box(pose, solid, silver, -0.24F, y, -0.24F, 0.24F, y + 0.4F, 0.24F, 1F, light, overlay);
        }
        pose.m_85849_();

        // тёплая подсветка шкалы, пульсирует в такт
        if (RadioConfig.EFFECTS.get() && anim.energy > 0.01F) {
            glowV(buffers.m_6299_(RenderType.m_110502_()), pose.m_85850_().m_252922_(),
                    d[0], d[1], d[2], d[3], d[4] - 0.04F, 1F, 0.75F, 0.35F,
                    0.25F * anim.energy + 0.15F * anim.pulse());
        }
    }

    // ---------- форма: умная колонка ----------

    private static void smart(PoseStack pose, MultiBufferSource buffers, RadioTheme theme, RadioAnim anim) {
        VertexConsumer fx = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f fm = pose.m_85850_().m_252922_();
        float r = theme.accentR(), g = theme.accentG(), b = theme.accentB();
        // световое кольцо сверху: в тишине медленно дышит, при музыке по нему бежит хвост
        int segs = 32;
        double span = 2.4;
        double head = anim.time * 3.2 % (Math.PI * 2);
        // Idle breathing alpha swings between 0.06 and 0.11, and it fades out as energy rises.
        float dim = 0.06F + 0.05F * (float) (0.5 + 0.5 * Math.sin(anim.time * 1.5));
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
            float a = dim * (1F - anim.energy);
            if (anim.energy > 0.01F) {
                // ang is how far the sector lies past the moving head in increasing angle. Adding
                // 4π keeps the left operand of % positive, since a0 - head is never below -2π.
                // Example: head 1.0 and a0 1.6 give ang 0.6, trail 0.75, and an extra 0.28 ×
                // energy from the trail term.
                double ang = (a0 - head + Math.PI * 4) % (Math.PI * 2);
                float trail = (float) Math.max(0, 1 - ang / span);
                a += anim.energy * (0.15F + 0.45F * anim.pulse() + 0.5F * trail * trail);
            }
            ringY(fx, fm, 8F, 8F, 9.33F, 2.55F, 3.05F, a0, a1, r, g, b, Math.min(1F, a));
        }

        // отсвет на полу вокруг колонки
        if (anim.energy > 0.01F && RadioConfig.EFFECTS.get()) {
            for (int i = 0; i < segs; i++) {
                float a = 0.12F * anim.energy;
                // Floor glow ring just above y 0, with its outer radius breathing from 5.2 to 6.0
                // px with the pulse.
                ringY(fx, fm, 8F, 8F, 0.05F, 3.8F, 5.2F + 0.8F * anim.pulse(),
                        Math.PI * 2 * i / segs, Math.PI * 2 * (i + 1) / segs, r, g, b, a);
            }
        }
    }

    // ---------- дисплей ----------

    static void display(PoseStack pose, MultiBufferSource buffers, int form, RadioTheme theme, RadioAnim anim, int volume) {
        // Display rectangle is {minX, minY, maxX, maxY, faceZ} in pixels. A dark full-bright plate
        // sits just behind faceZ, and text and bars go 0.05 px in front of it.
        float[] o = RadioForms.DISPLAY[Math.floorMod(form, 4)];
        Matrix4f fm = pose.m_85850_().m_252922_();
        float w = o[2] - o[0], h = o[3] - o[1];
        box(pose, buffers.m_6299_(Sheets.m_110790_()), sprite(METAL),
                o[0], o[1], o[4] - 0.03F, o[2], o[3], o[4], 0.35F, 0xF000F0, OverlayTexture.f_118083_);

        boolean on = anim.energy > 0.01F;
        // без музыки текст тусклее и ближе к белому
        float dim = on ? 1F : 0.55F;
        // Colour is ARGB, with alpha 255 while music plays and 140 otherwise. The accent is mixed
        // 15% or 45% toward white and masked to 24 bits before the alpha is ORed in.
        int bright = (int) (255 * dim);
        float white = on ? 0.15F : 0.45F;
        int rgb = RadioTheme.mix(theme.accent, 0xFFFFFF, white) & 0xFFFFFF;
        int color = bright << 24 | rgb;

        // недавно менялась громкость — показываем её; при игре — время трека и
        // спектр; иначе — игровые часы и погода
        String top, bottom = null;
        boolean spectrum = false;
        // Priority order: the volume readout for 1.6 time units after volShownAt, then the track
        // clock with the spectrum while playing, then the world clock and weather.
        if (anim.time - anim.volShownAt < 1.6) {
            top = "VOL";
            bottom = volume + "%";
        } else if (anim.playing) {
            top = anim.clock;
            spectrum = true;
        } else {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            top = gameClock(level);
            bottom = weather(level);
        }
        Font font = Minecraft.m_91087_().f_91062_;
        // высота строки шрифта 9 единиц
        float lines = !spectrum && bottom == null ? 1F : 2F;
        // The scale fits the top string into 90% of the width and the lines into 85% of the
        // height, using the 9-unit line, then converts to block units. Math.max(1, …) guards empty
        // strings. Example: width 6, height 3, text width 30 and two lines give min(0.18, 0.142),
        // so 0.142 px per font unit.
        float fit = Math.min(w * 0.9F / Math.max(1, font.m_92895_(top)), h * 0.85F / (9F * lines)) * P;
        float faceZ = o[4] - 0.05F;
        // The text block is centred vertically. fit / P is the number of pixels per font
        // unit, so the second line sits one 9-unit line lower.
        text(pose, buffers, font, top, (o[0] + o[2]) / 2, o[3] - (h - lines * 9F * fit / P) / 2, faceZ, fit, color);
        if (bottom != null) {
            // The second line is shrunk on its own if it is wider, but it is never drawn larger
            // than the top line.
            float n = Math.min(fit, w * 0.9F / Math.max(1, font.m_92895_(bottom)) * P);
            text(pose, buffers, font, bottom, (o[0] + o[2]) / 2,
                    o[3] - (h - lines * 9F * fit / P) / 2 - 9F * fit / P, faceZ, n, color);
        }

        // семь столбиков спектра под первой строкой
        if (spectrum) {
            VertexConsumer barBatch = buffers.m_6299_(RenderType.m_110502_());
            // Bars rise from 10% above the bottom edge up to where the second text line would
            // start, with a minimum height of 0.08 px and band values clamped to 1. This reads
            // anim.bands[0..6].
            float lineTop = o[3] - (h - lines * 9F * fit / P) / 2 - 9F * fit / P;
            float floor = o[1] + h * 0.1F;
            int bars = 7;
            float barW = w * 0.84F / bars;
            for (int i = 0; i < bars; i++) {
                float band = anim.bands[i];
                // Bars are laid out from right to left. Each slot is 12% of the width, and the bar
                // fills 70% of it.
                float x1 = o[2] - w * 0.08F - i * barW, x0 = x1 - barW * 0.7F;
                float barTop = floor + Math.max(0.08F, (lineTop - floor) * Math.min(1F, band));
                glowV(barBatch, fm, x0, floor, x1, barTop, faceZ,
                        theme.accentR(), theme.accentG(), theme.accentB(), 0.85F * anim.energy);
            }
        }
    }

    private static void text(PoseStack pose, MultiBufferSource buffers, Font font, String s,
                             float cx, float y, float faceZ, float scale, int color) {
        pose.m_85836_();
        // The pose is shifted by half the scaled text width before the 180-degree turn about y, so
        // the text ends up centred on cx and faces -z. The negative y scale flips the font's
        // downward y axis.
        pose.m_85837_(cx * P + font.m_92895_(s) * scale / 2, y * P, faceZ * P);
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        pose.m_85841_(scale, -scale, scale);
        font.m_271703_(s, 0, 0, color, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        pose.m_85849_();
    }

    /** Часы игры: 1000 тиков = час, тик 0 = 06:00. */
    static String gameClock(Level level) {
        if (level == null) {
            return "--:--";
        }
        // floorMod keeps negative day times in 0..23999. Example: 6500 gives 12:30, and 18000
        // gives 00:00.
        long day = Math.floorMod(level.m_46468_(), 24000L);
        int h = (int) ((day / 1000 + 6) % 24);
        int m = (int) (day % 1000 * 60 / 1000);
        return String.format("%02d:%02d", h, m);
    }

    /** Значок погоды: гроза, дождь, иначе луна ночью и солнце днём. */
    static String weather(Level level) {
        if (level == null) {
            return "";
        }
        // Thunder is checked before rain, so a storm shows the lightning icon rather than the
        // umbrella.
        if (level.m_46470_()) {
            return "⚡";
        }
        if (level.m_46471_()) {
            return "☂";
        }
        long day = Math.floorMod(level.m_46468_(), 24000L);
        // Night is day time 12500 to 23500 inclusive.
        return day >= 12500 && day <= 23500 ? "☾" : "☀";
    }

    // ---------- стикеры ----------

    /** Слоты стикеров по формам: {ориентация, x, y, z} в пикселях; 0 и 1 — грани
     *  по x, 2 и 4 — грани по z, остальное — горизонтальная грань. */
    private static final float[][][] STICKER_SLOTS = {
            {{0, 15.02F, 3F, 8F}, {1, 0.98F, 3F, 8F}, {2, 8F, 3F, 15.02F}, {3, 3.2F, 6.02F, 3.6F}},
            {{0, 15.02f, 4.5f, 8F}, {1, 0.98F, 4.5F, 8F}, {2, 8F, 4.5F, 12.02F}, {3, 4.2F, 8.72F, 6.2F}},
            {{0, 12.02f, 3F, 8F}, {1, 3.98F, 5F, 8F}, {2, 8F, 3F, 11.02F}, {2, 8F, 7.5F, 11.02F}},
            {{0, 12.02f, 5F, 8F}, {1, 3.98F, 5F, 8F}, {2, 8F, 5F, 12.02F}, {4, 8F, 1.6F, 3.98F}}};

    /** Рисует до четырёх приклеенных стикеров в слотах текущей формы. */
    static void stickers(PoseStack pose, MultiBufferSource buffers, int[] stickers, int light, int form) {
        // A null array draws nothing, only the first four entries are used, and ids outside the
        // STICKERS range are skipped.
        if (stickers == null) {
            return;
        }
        VertexConsumer stickerQuads = buffers.m_6299_(RenderType.m_110497_(RadioEffects.STICKERS));
        Matrix4f fm = pose.m_85850_().m_252922_();
        float[][] slots = STICKER_SLOTS[Math.floorMod(form, 4)];
        int n = Math.min(4, stickers.length);
        for (int i = 0; i < n; i++) {
            int sticker = stickers[i];
            if (sticker < 0 || sticker >= Items.STICKERS.length) {
                continue;
            }
            // The sticker texture is one horizontal strip with one equal-width column per sticker.
            // Example: with 8 stickers, id 3 uses u 0.375..0.5.
            float u0 = (float) sticker / Items.STICKERS.length;
            float u1 = (float) (sticker + 1) / Items.STICKERS.length;
            // полуразмер стикера в пикселях; четвёртый слот у форм кроме первой меньше
            float r = form == 0 || i < 3 ? 1.5F : 1.1F;
            float[] s = slots[i];
            float x = s[1], y = s[2], z = s[3];
            // Corner order differs per face so the top texture edge stays at +y on vertical faces.
            // Every quad is then written forward and reversed, so it is visible from both sides.
            float[][] q = switch ((int) s[0]) {
                case 0 -> new float[][]{{x, y + r, z + r}, {x, y + r, z - r}, {x, y - r, z - r}, {x, y - r, z + r}};
                case 1 -> new float[][]{{x, y + r, z - r}, {x, y + r, z + r}, {x, y - r, z + r}, {x, y - r, z - r}};
                case 2 -> new float[][]{{x - r, y + r, z}, {x + r, y + r, z}, {x + r, y - r, z}, {x - r, y - r, z}};
                case 4 -> new float[][]{{x + r, y + r, z}, {x - r, y + r, z}, {x - r, y - r, z}, {x + r, y - r, z}};
                default -> new float[][]{{x + r, y, z + r}, {x - r, y, z + r}, {x - r, y, z - r}, {x + r, y, z - r}};
            };
            float[][] uv = {{u0, 0}, {u1, 0}, {u1, 1}, {u0, 1}};
            for (int c : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                stickerQuads.m_252986_(fm, q[c][0] * P, q[c][1] * P, q[c][2] * P)
                        .m_6122_(255, 255, 255, 255).m_7421_(uv[c][0], uv[c][1])
                        .m_85969_(light).m_5752_();
            }
        }
    }

}
