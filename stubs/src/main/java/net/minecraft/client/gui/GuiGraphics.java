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
    /** The strings drawn on the stand-in's screen this frame, for its typed command text. */
    public static final java.util.List<String> TEXT = new java.util.ArrayList<>();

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
        graphics.setClip(null);
        if (clip != null) {
            graphics.setTransform(clipTransform);
            graphics.setClip(clip);
        }
        graphics.setTransform(transform);
        return graphics;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        Graphics2D g = apply();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** The colours of the formatting codes §0 to §f. */
    private static final int[] CODES = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        Graphics2D g = apply();
        TEXT.add(text.replaceAll("§.", ""));
        // Text colours without alpha are drawn opaque, as the game does.
        int start = (color & 0xFC000000) == 0 ? color | 0xFF000000 : color, argb = start;
        // As the game's font: a formatting code (§ and a letter) is not drawn; a colour code colours what follows, §r resets.
        String[] parts = text.split("§", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i > 0 && !part.isEmpty()) {
                int code = "0123456789abcdef".indexOf(Character.toLowerCase(part.charAt(0)));
                argb = code >= 0 ? argb & 0xFF000000 | CODES[code] : part.charAt(0) == 'r' ? start : argb;
                part = part.substring(1);
            }
            if (shadow) {
                g.setColor(new Color((argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2), true));
                g.drawString(part, x + 1, y + 8);
            }
            g.setColor(new Color(argb, true));
            g.drawString(part, x, y + 7);
            x += font.m_92895_(part);
        }
        return x;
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

    public PoseStack m_280168_() {
        return pose;
    }

    public int m_280182_() {
        return net.minecraft.client.Minecraft.GUI_WIDTH;
    }

    public int m_280206_() {
        return net.minecraft.client.Minecraft.GUI_HEIGHT;
    }

    /** A vertical gradient from the top colour to the bottom one. */
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) {
        Graphics2D g = apply();
        g.setPaint(new java.awt.GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** Draws part (u, v, width, height of a texture of the given size) of a texture into a box. */
    public void m_280411_(net.minecraft.resources.ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
        java.awt.image.BufferedImage image = net.minecraft.client.Minecraft.m_91087_().m_91097_().image(texture);
        Graphics2D g = apply();
        if (image == null) {
            g.setColor(new Color(0xFFFF00FF, true));
            g.fillRect(x, y, width, height);
            return;
        }
        double sx = image.getWidth() / (double) textureWidth, sy = image.getHeight() / (double) textureHeight;
        g.drawImage(image, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + uWidth) * sx), (int) ((v + vHeight) * sy), null);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        m_280509_(x + 8, y - 12, x + 12 + font.m_92895_(text.getString()), y, 0xF0100010);
        m_280056_(font, text.getString(), x + 10, y - 10, 0xFFFFFFFF, true);
    }

    public int m_280649_(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    public void m_280364_(Font font, net.minecraft.util.FormattedCharSequence text, int x, int y, int color) {
        m_280137_(font, text.text(), x, y, color);
    }

    /** Only the box (in GUI pixels; the pose does not move it) is drawn until the scissor is turned off. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        clipTransform = AffineTransform.getScaleInstance(scale, scale);
        graphics.setTransform(clipTransform);
        graphics.setClip(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        clip = graphics.getClip();
    }

    public void m_280618_() {
        clip = null;
        graphics.setClip(null);
    }

    private java.awt.Shape clip;
    private AffineTransform clipTransform;

}
