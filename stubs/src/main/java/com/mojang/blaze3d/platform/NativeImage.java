// Stand-in for Mojang's NativeImage: an image in memory, its pixels in the game's ABGR order.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public class NativeImage implements AutoCloseable {
    public final BufferedImage image;

    public NativeImage(int width, int height, boolean clear) {
        image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public int m_84982_() {
        return image.getWidth();
    }

    public int m_85084_() {
        return image.getHeight();
    }

    /** Sets a pixel given as ABGR. */
    public void m_84988_(int x, int y, int abgr) {
        image.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
    }

    /** A pixel as ABGR. */
    public int m_84985_(int x, int y) {
        int argb = image.getRGB(x, y);
        return (argb & 0xFF00FF00) | (argb & 0xFF) << 16 | (argb >> 16) & 0xFF;
    }

    @Override
    public void close() {
    }
}
