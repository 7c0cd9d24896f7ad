// Stand-in for Minecraft's GuiGraphics: draws screens with Java2D into the stand-in window's image
// (960 by 540 at GUI scale 2), through its pose stack's 2D transform.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import org.joml.Matrix4f;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Graphics2D graphics;
    private final PoseStack pose = new PoseStack();
    private final int scale;

    public GuiGraphics(Graphics2D graphics, int scale) {
        this.graphics = graphics;
        this.scale = scale;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(Font.AWT);
    }

    private Graphics2D apply() {
        Matrix4f m = pose.m_85850_().m_252922_();
        AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
        transform.concatenate(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31()));
        graphics.setTransform(transform);
        return graphics;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Graphics2D g = apply();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Graphics2D g = apply();
        // Text colours without alpha are drawn opaque, as the game does.
        int argb = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
        if (shadow) {
            g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(argb, true));
        g.drawString(text, x, y + 7);
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        m_280137_(font, text.getString(), x, y, color);
    }

    /** An item in a slot: a plain square with the item's count. */
    public void renderItem(Font font, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        m_280509_(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | (stack.getItem().toString().hashCode() & 0x7F7F7F) + 0x404040);
        String name = stack.getItem().toString();
        m_280056_(font, name.substring(name.indexOf(':') + 1, name.indexOf(':') + 2).toUpperCase(), x + 5, y + 4, 0xFFFFFFFF, false);
        if (stack.getCount() > 1) m_280056_(font, String.valueOf(stack.getCount()), x + 17 - font.m_92895_(String.valueOf(stack.getCount())), y + 9, 0xFFFFFFFF, true);
    }

    public PoseStack pose() {
        return pose;
    }
}
