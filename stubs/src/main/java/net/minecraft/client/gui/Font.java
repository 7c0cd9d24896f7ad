// Stand-in for Minecraft's Font: text measured with a Java2D font of the game's 9-pixel line height.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    public static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontMetrics METRICS;

    static {
        Graphics2D graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        METRICS = graphics.getFontMetrics(AWT);
        graphics.dispose();
    }

    public int m_92895_(String text) {
        return METRICS.stringWidth(text);
    }

    /** The longest start of the text that is at most width wide. */
    public String m_92834_(String text, int width) {
        int end = text.length();
        while (end > 0 && m_92895_(text.substring(0, end)) > width) end--;
        return text.substring(0, end);
    }
}
