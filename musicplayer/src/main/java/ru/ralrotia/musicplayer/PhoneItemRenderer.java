/*
 * Draws the phone item. In GUI, ground and item-frame views it hands off to a flat icon model; in
 * every other view it builds a small 3D phone from raw vertices. The body, the rear metal block
 * and the side button are boxes tinted by the stack's case colour. The front screen is stacked at
 * slowly rising depths: a dark backing, then a theme-coloured glow, then either cover, title and
 * spectrum bars while the local player's phone is playing in first person, or a clock. Up to two
 * stickers from the stack go on the back, and the helpers turn pixel coordinates into block units
 * through P.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.time.LocalTime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class PhoneItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Model location for the flat icon used by the 2D views, so those views draw none of the
     * geometry below.
     */
    static final ResourceLocation ICON = new ResourceLocation("maksplayer", "item/phone_icon");
    // один пиксель модели в блоках
    private static final float P = 0.0625F;
    // габариты корпуса в пикселях
    private static final float X0 = 5.0F;
    private static final float X1 = 11.0F;
    private static final float Y0 = 2.5F;
    private static final float Y1 = 13.5F;
    /**
     * The body is 6 by 11 by 0.9 pixels; the back face sits at Z0 and the screen side at Z1, which
     * the screen and sticker depths below are measured against.
     */
    private static final float Z0 = 7.5F;
    private static final float Z1 = 8.4F;

    public PhoneItemRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
        // Every view other than the three 2D ones falls through to the full 3D phone, including
        // third person, where inHand is false.
        Minecraft mc = Minecraft.m_91087_();
        // 2D-вид (GUI/земля/рамка): всегда текстура-иконка
        if (context == ItemDisplayContext.GUI || context == ItemDisplayContext.GROUND
                || context == ItemDisplayContext.FIXED) {
            BakedModel icon = mc.m_91304_().getModel(ICON);
            mc.m_91291_().m_115189_(icon, stack, light, overlay, pose, buffers.m_6299_(Sheets.m_110791_()));
            return;
        }
        boolean inHand = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;

        // Цвет корпуса телефона
        int caseCol = Phone.caseColor(stack);
        // Splits 0xRRGGBB into 0..1 channels, e.g. 0x3366CC gives 0.2, 0.4, 0.8, and the body then
        // tints to 0.17, 0.34, 0.68.
        float fr = ((caseCol >> 16) & 0xFF) / 255f;
        float fg = ((caseCol >> 8) & 0xFF) / 255f;
        float fb = (caseCol & 0xFF) / 255f;
        VertexConsumer solid = buffers.m_6299_(Sheets.m_110790_());
        TextureAtlasSprite caseTex = FormRenderer.sprite(FormRenderer.SILVER);
        TextureAtlasSprite railTex = FormRenderer.sprite(FormRenderer.METAL);
        // корпус целиком, чуть темнее цвета корпуса
        box(pose, solid, caseTex, X0, Y0, Z0, X1, Y1, Z1, fr * 0.85f, fg * 0.85f, fb * 0.85f, light, overlay);
        // металлический блок на задней стороне
        box(pose, solid, railTex, X0 + 0.6f, Y0 + 8.4f, Z0 - 0.25f, X0 + 2.4f, Y0 + 10.4f, Z0, 0.6f, 0.6f, 0.7f, light, overlay);
        // боковая кнопка цвета корпуса
        box(pose, solid, caseTex, X1, Y0 + 7f, Z0 + 0.25f, X1 + 0.2f, Y0 + 8.8f, Z0 + 0.65f, fr, fg, fb, light, overlay);

        // Экран на передней стороне
        float sx0 = 5.45f;
        // The screen is inset about 0.45 pixels from each side of the body, and sz lies 0.01
        // pixels in front of Z1 so the backing box is a thin slab on the front face.
        float sx1 = 10.55f;
        float sy0 = 3.2f;
        float sy1 = 13.0f;
        float sz = 8.41f;

        RadioTheme th = RadioTheme.get(RadioTheme.of(stack));
        VertexConsumer glow = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f m = pose.m_85850_().m_252922_();

        // Both values come from the same lookup keyed by the local player, so playback state is
        // shown only in first person; other views get the clock.
        boolean musicPlaying = inHand && PlayerClient.active.containsKey(RadioSource.phoneKey(mc.f_91074_));
        PlayerClient.Playback pb = inHand ? PlayerClient.active.get(RadioSource.phoneKey(mc.f_91074_)) : null;

        // тёмная подложка экрана на полной яркости
        box(pose, solid, railTex, sx0, sy0, Z1, sx1, sy1, sz, 0.12f, 0.12f, 0.14f, 0xF000F0, overlay);
        // подсветка экрана цветом темы, ярче во время воспроизведения
        quad(glow, m, sx0, sy0, sx1, sy1, sz + 0.005f, th.accentR(), th.accentG(), th.accentB(),
                musicPlaying ? 0.35f : 0.18f, 0.05f);

        Font f = mc.f_91062_;
        if (pb != null) {
            // обложка трека в верхней части экрана
            Covers.Cover cv = Covers.get(pb.track());
            // With the screen 5.1 pixels wide, the cover is a 4.1-pixel square starting 0.5 pixels
            // in, its top at 11.6 and bottom at 7.5.
            float cv_sz = sx1 - sx0 - 1.0f;
            float cv_l = sx0 + 0.5f;
            float cv_t = sy1 - 1.4f;
            if (cv != null) {
                VertexConsumer cq = buffers.m_6299_(RenderType.m_110497_(cv.texture()));
                // The cover sits at +0.010, between the glow (+0.005) and the text and bars
                // (+0.020), so each layer is drawn in front of the one before.
                textured(cq, m, cv_l, cv_t - cv_sz, cv_l + cv_sz, cv_t, sz + 0.010f, 0xF000F0);
            } else {
                // no cover art: fall back to a simple centred note glyph
                text(pose, buffers, f, "♫", (sx0 + sx1)/2f,
                    cv_t - cv_sz * 0.3f, sz + 0.020f, 0.06f, 0xFFFFFFFF);
            }
            // название трека под обложкой
            String title = f.m_92834_(pb.track().title(), 120);
            // The title baseline is 0.5 pixels below the cover, at 7.0, and the tiny scale keeps
            // it inside the 5.1-pixel screen.
            text(pose, buffers, f, title, (sx0 + sx1)/2f, cv_t - cv_sz - 0.5f, sz + 0.020f, 0.0042f, 0xFFFFFFFF);
            // спектр: высота полос из анимации радио, без неё — синусоида по времени
            RadioAnim anim = RadioRendering.ANIM.get(RadioSource.phoneKey(mc.f_91074_));
            float bar_y = sy0 + 0.6f;
            int N = 7;
            // полосы идут справа налево от правого края экрана
            float bar_w = (sx1 - sx0 - 1.0f) / N;
            for (int i = 0; i < N; i++) {
                // The clamp caps each bar at 2.35 pixels tall. The fallback sine swings between
                // 0.1 and 0.7, and its period grows with i (divisor 120 + 30i ms), so the bars
                // drift out of step.
                float amp = Math.min(1.0f, anim != null
                    ? anim.bands[i]
                    : (float) (0.4 + 0.3 * Math.sin(System.currentTimeMillis() / (120.0 + i * 30))));
                float bar_h = 0.15f + 2.2f * amp;
                // Bar 0 spans about 9.64 to 10.05 and bar 6 about 6.13 to 6.54, filling the screen
                // from right to left.
                float bx1 = sx1 - 0.5f - i * bar_w;
                float bx0 = bx1 - bar_w * 0.7f;
                quad(glow, m, bx0, bar_y, bx1, bar_y + bar_h, sz + 0.020f,
                    th.accentR(), th.accentG(), th.accentB(), 0.9f, 0.9f);
            }
        } else {
            // без музыки: часы и число непрочитанных
            LocalTime t = LocalTime.now();
            // Zero-padded, so 9:05 shows as "09:05".
            String hhmm = String.format("%02d:%02d", t.getHour(), t.getMinute());
            text(pose, buffers, f, hhmm, (sx0 + sx1)/2f, sy1 - 2.2f, sz + 0.020f, 0.012f, 0xFFFFFFFF);
            // The unread count is only asked for when held in first person; otherwise the envelope
            // line never appears.
            int unread = inHand ? PhoneClient.unreadTotal() : 0;
            if (unread > 0) {
                text(pose, buffers, f, "✉ " + unread, (sx0 + sx1)/2f, sy1 - 4.6f, sz + 0.020f, 0.006f, 0xFFFFD27A);
            }
        }

        // Стикеры на задней стороне: индекс стикера выбирает участок листа стикеров
        int[] stick = Phone.stickers(stack);
        if (stick.length > 0) {
            VertexConsumer stQuad = buffers.m_6299_(RenderType.m_110497_(RadioEffects.STICKERS));
            // The sheet is split into n equal horizontal slices, and invalid indices are skipped
            // rather than clamped.
            int n = Items.STICKERS.length;
            // не больше двух стикеров
            for (int si = 0; si < Math.min(2, stick.length); si++) {
                int sid = stick[si];
                if (sid < 0 || sid >= n) continue;
                // With n = 4 and sid = 1 the slice runs from u 0.25 to 0.5, always using the
                // sheet's full height.
                float u0c = sid / (float) n;
                float u1c = (sid + 1f) / n;
                float cx = si == 0 ? 8.6f : 6.6f;
                float cy = si == 0 ? 6.5f : 4.6f;
                float half = 1.3f;
                // Stickers are 2.6-pixel squares placed 0.01 pixels behind the back face Z0,
                // centred at (8.6, 6.5) for the first and (6.6, 4.6) for the second.
                float sz2 = 7.49f;
                float[][] v = {
                    {cx + half, cy + half, sz2}, {cx - half, cy + half, sz2},
                    {cx - half, cy - half, sz2}, {cx + half, cy - half, sz2}
                };
                float[][] uv = {{u0c, 0}, {u1c, 0}, {u1c, 1}, {u0c, 1}};
                // обе стороны квада, чтобы стикер был виден при любом отсечении
                int[][] idx = {{0,1,2,3},{3,2,1,0}};
                // Writes eight vertices per sticker, the second four in reverse winding.
                for (int[] side : idx) for (int vi : side) {
                    stQuad.m_252986_(m, v[vi][0] * P, v[vi][1] * P, v[vi][2] * P)
                        .m_6122_(255, 255, 255, 255)
                        .m_7421_(uv[vi][0], uv[vi][1])
                        .m_85969_(light)
                        .m_5752_();
                }
            }
        }
    }


    /**
     * Untextured quad in pixel units on the plane z, written in the order bottom-left,
     * bottom-right, top-right, top-left, which fixes which corners get which alpha.
     */
    private static void quad(VertexConsumer c, Matrix4f m,
                              float x0, float y0, float x1, float y1, float z,
                              float r, float g, float b,
                              float alphaTop, float alphaBottom) {
        // вертикальный градиент: снизу alphaBottom, сверху alphaTop
        c.m_252986_(m, x0 * P, y0 * P, z * P).m_85950_(r, g, b, alphaBottom).m_5752_();
        c.m_252986_(m, x1 * P, y0 * P, z * P).m_85950_(r, g, b, alphaBottom).m_5752_();
        c.m_252986_(m, x1 * P, y1 * P, z * P).m_85950_(r, g, b, alphaTop).m_5752_();
        c.m_252986_(m, x0 * P, y1 * P, z * P).m_85950_(r, g, b, alphaTop).m_5752_();
    }

    /**
     * Full-texture quad with v 1 at the bottom edge and v 0 at the top, so the image is not drawn
     * upside down; colour is opaque white and the given light is used for every vertex.
     */
    private static void textured(VertexConsumer c, Matrix4f m,
                                  float x0, float y0, float x1, float y1, float z, int light) {
        c.m_252986_(m, x0 * P, y0 * P, z * P).m_6122_(255, 255, 255, 255).m_7421_(0, 1).m_85969_(light).m_5752_();
        c.m_252986_(m, x1 * P, y0 * P, z * P).m_6122_(255, 255, 255, 255).m_7421_(1, 1).m_85969_(light).m_5752_();
        c.m_252986_(m, x1 * P, y1 * P, z * P).m_6122_(255, 255, 255, 255).m_7421_(1, 0).m_85969_(light).m_5752_();
        c.m_252986_(m, x0 * P, y1 * P, z * P).m_6122_(255, 255, 255, 255).m_7421_(0, 0).m_85969_(light).m_5752_();
    }

    private static void text(PoseStack pose, MultiBufferSource buffers, Font f,
                              String s, float cx, float cy, float z, float scale, int color) {
        pose.m_85836_();
        // Subtracting half the scaled string width centres the text horizontally on cx; cy is used
        // as given. The Y scale is negated while X and Z are not.
        pose.m_85837_(cx * P - (f.m_92895_(s) * scale) / 2f, cy * P, z * P);
        pose.m_85841_(scale, -scale, scale);
        f.m_271703_(s, 0, 0, color, false, pose.m_85850_().m_252922_(), buffers,
            Font.DisplayMode.POLYGON_OFFSET, 0, 0xF000F0);
        // Closes the state opened at the start of this method so the caller's pose is unchanged
        // after each text call.
        pose.m_85849_();
    }

    /** Сплошной 6-гранный бокс с нормалями по граням; координаты в пикселях (1/16 блока). */
    private static void box(PoseStack pose, VertexConsumer c, TextureAtlasSprite sprite,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b, int light, int overlay) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // All six faces reuse the same four corners, taken at 2.0 and 14.0 from the sprite, so
        // each face shows the same patch of the texture.
        float u0 = sprite.m_118367_(2.0), u1 = sprite.m_118367_(14.0);
        float v0 = sprite.m_118393_(2.0), v1 = sprite.m_118393_(14.0);
        // Each face lists four corners followed by its normal as a fifth entry, which the loop
        // reads as f[4] and hands along with the normal matrix n.
        float[][][] faces = {
            {{x0,y1,z0},{x0,y1,z1},{x1,y1,z1},{x1,y1,z0}, {0,1,0}},   // top
            {{x0,y0,z0},{x1,y0,z0},{x1,y0,z1},{x0,y0,z1}, {0,-1,0}},  // bottom
            {{x0,y0,z0},{x0,y1,z0},{x1,y1,z0},{x1,y0,z0}, {0,0,-1}},  // north
            {{x0,y0,z1},{x1,y0,z1},{x1,y1,z1},{x0,y1,z1}, {0,0,1}},   // south
            {{x0,y0,z0},{x0,y0,z1},{x0,y1,z1},{x0,y1,z0}, {-1,0,0}},  // west
            {{x1,y0,z0},{x1,y1,z0},{x1,y1,z1},{x1,y0,z1}, {1,0,0}},   // east
        };
        float[][] uvs = {{u0,v0},{u0,v1},{u1,v1},{u1,v0}};
        for (float[][] f : faces) {
            for (int i = 0; i < 4; i++) {
                // Alpha is fixed at 1, so the colour arguments only tint and never make the box
                // see-through.
                c.m_252986_(m, f[i][0] * P, f[i][1] * P, f[i][2] * P)
                    .m_85950_(r, g, b, 1f)
                    .m_7421_(uvs[i][0], uvs[i][1])
                    .m_86008_(overlay).m_85969_(light).m_252939_(n, f[4][0], f[4][1], f[4][2])
                    .m_5752_();
            }
        }
    }
}
