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
        return METRICS.stringWidth(text.replaceAll("§.", ""));
    }

    public int m_92724_(net.minecraft.util.FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    public int m_92852_(net.minecraft.network.chat.FormattedText text) {
        return m_92895_(text.getString());
    }

    /** Splits the text into lines at most width wide, breaking at spaces where it can. */
    public java.util.List<net.minecraft.util.FormattedCharSequence> m_92923_(net.minecraft.network.chat.FormattedText text, int width) {
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = new java.util.ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String rest = paragraph;
            do {
                String line = m_92834_(rest, Math.max(1, width));
                if (line.isEmpty() && !rest.isEmpty()) line = rest.substring(0, 1);
                int space = line.lastIndexOf(' ');
                if (line.length() < rest.length() && space > 0) line = line.substring(0, space + 1);
                String shown = line;
                lines.add(() -> shown);
                rest = rest.substring(line.length());
            } while (!rest.isEmpty());
        }
        return lines;
    }

    /** Draws text into world buffers; the stand-in records the text it draws. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, org.joml.Matrix4f pose,
                         net.minecraft.client.renderer.MultiBufferSource buffers, DisplayMode mode, int background, int light) {
        standin.Frame.model("text \"" + text + "\"");
        return (int) x + m_92895_(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    /** The longest start of the text that is at most width wide. */
    public String m_92834_(String text, int width) {
        int end = text.length();
        while (end > 0 && m_92895_(text.substring(0, end)) > width) end--;
        return text.substring(0, end);
    }
}
