/*
 * Draws the amplifier's facing-rotated horn cone and, when effects are enabled, its glow rings.
 * The block entity's linked radio animation drives both parts: its bass bands set how far the cone
 * is pushed and how much it is scaled, its theme sets the ring color, and its pulse and beat times
 * set ring brightness and expansion. The outer push/pop pair wraps the facing rotation so that the
 * rings share the cone's frame.
 */
package ru.ralrotia.musicplayer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/** 
 * Draws the amplifier's horn cone, pumped by the bass, and its glow rings. */
public class AmplifierRenderer implements BlockEntityRenderer<Extras.AmpEntity> {

  private static final float PIXEL = 1f / 16f;

  @Override
  public void m_6922_(Extras.AmpEntity entity, float partialTick, PoseStack pose, MultiBufferSource source,
      int light, int overlay) {
    BlockState state = entity.m_58900_();
    RadioAnim anim = DiscoBallRenderer.linked(entity.m_58899_(), Extras.AMP_RANGE);
    // Mixes band 0 and band 1 in a 0.6/0.4 ratio and scales the result by the overall energy. For
    // example, bands of 1 and 0.5 with energy 0.8 give (0.6 + 0.2) * 0.8 = 0.64. With no linked
    // radio the value is 0.
    float energy =
        anim == null ? 0 : (anim.bands[0] * 0.6f + anim.bands[1] * 0.4f) * anim.energy;

    RadioTheme theme = RadioTheme.CLASSIC;
    // A negative theme index keeps the classic theme.
    if (anim != null && anim.theme >= 0) theme = RadioTheme.get(anim.theme);

    /* Turn the block space around its center to match the block's facing. */
    pose.m_85836_();
    pose.m_85837_(0.5, 0, 0.5);
    pose.m_252781_(Axis.f_252436_.m_252977_(180
        - state.m_61143_(HorizontalDirectionalBlock.f_54117_).m_122435_()));
    pose.m_85837_(-0.5, 0, -0.5);

    /* The cone: pushed outward and scaled up around its center with the
     * bass energy. */
    pose.m_85836_();
    // At energy 0 the cone sits 0.15 pixel out, with no scaling. At energy 1 it sits 0.9 pixel out
    // and is scaled by 1.06.
    float depth = 0.15f + 0.75f * energy;
    pose.m_85837_(0.5, 9.0 / 16f, 0);
    float push = 1f + 0.06f * energy;
    pose.m_85841_(push, push, 1);
    // Undoing the 9/16 lift after scaling keeps the growth centered on the cone's middle rather
    // than the block corner.
    pose.m_85837_(-0.5, -9.0 / 16f, -depth * PIXEL);
    Minecraft mc = Minecraft.m_91087_();
    mc.m_91289_().m_110937_().m_111067_(pose.m_85850_(), source.m_6299_(Sheets.m_110790_()),
        null, mc.m_91304_().getModel(RadioRendering.AMP_CONE), 1, 1, 1, light, overlay);
    pose.m_85849_();

    if (anim != null && anim.energy > 0.01f && RadioConfig.EFFECTS.get()) {
      /* Accent-colored glow rings; positions and radii are in pixels. */
      VertexConsumer buf = source.m_6299_(RenderType.m_110502_());
      Matrix4f mtx = pose.m_85850_().m_252922_();
      float r = theme.accentR(), g = theme.accentG(), b = theme.accentB();
      float e = anim.energy, beat = anim.pulse();
      float cy = 9f, z = 2.9f;
      ring(buf, mtx, 8f, cy, z, 4.1f, 4.5f, r, g, b, (0.2f + 0.5f * beat) * e);
      ring(buf, mtx, 8f, 3.6f, z, 1.2f, 1.5f, r, g, b, (0.15f + 0.5f * anim.bands[5]) * e);
      ring(buf, mtx, 3.5f, 13.3f, 2.9f, 0f, 0.35f, r, g, b, (0.6f + 0.4f * beat) * e);

      /* Expanding rings for each recent beat, fading over 0.7s. */
      for (double bt : anim.beatTimes) {
        // Age is the fraction of the 0.7s fade that has passed. For example, a beat 0.35s ago
        // gives age 0.5, a radius of 7.6 pixels, a depth of -2.2 and an alpha of 0.25 * energy.
        float age = (float) ((anim.time - bt) / 0.7);
        if (age < 0 || age >= 1) continue;
        float rr = 4.6f + 6.0f * age;
        ring(buf, mtx, 8f, cy, 2.8f - 10f * age, rr - 0.3f, rr, r, g, b,
            (1 - age) * 0.5f * e);
      }
    }
    // Pops the facing rotation pushed before the cone.
    pose.m_85849_();
  }

  /**
   * Emits a flat annulus from radius r0 to r1, centered at (cx, cy) on plane z, with all values in
   * pixels.
   */
  private static void ring(VertexConsumer buf, Matrix4f mtx, float cx, float cy, float z,
      float r0, float r1, float r, float g, float b, float a) {
    if (a <= 0.003f) return;
    int segs = 36;
    for (int i = 0; i < segs; i++) {
      // Each of the 36 segments spans 10 degrees.
      double a0 = Math.PI * 2 * i / segs, a1 = Math.PI * 2 * (i + 1) / segs;
      float[][] q = {
          {cx + (float) Math.cos(a0) * r0, cy + (float) Math.sin(a0) * r0},
          {cx + (float) Math.cos(a0) * r1, cy + (float) Math.sin(a0) * r1},
          {cx + (float) Math.cos(a1) * r1, cy + (float) Math.sin(a1) * r1},
          {cx + (float) Math.cos(a1) * r0, cy + (float) Math.sin(a1) * r0}};
      // Emitting the quad again in reverse order flips its winding.
      for (int k : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) /* front + back face */
        buf.m_252986_(mtx, q[k][0] * PIXEL, q[k][1] * PIXEL, z * PIXEL)
            .m_85950_(r, g, b, a).m_5752_();
    }
  }
}
