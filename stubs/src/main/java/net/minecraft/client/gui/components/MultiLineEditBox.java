// Stand-in for Minecraft's MultiLineEditBox: a text area with a character limit and a placeholder.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Characters only append at the end here and backspace only removes the last one, while
 * Minecraft's box keeps a movable cursor and selection.
 */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int limit = Integer.MAX_VALUE;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void m_239313_(int limit) {
        this.limit = limit;
    }

    public void m_240159_(String text) {
        value = text.length() > limit ? text.substring(0, limit) : text;
    }

    public String m_239249_() {
        return value;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean inside = isMouseOver(mx, my);
        m_93692_(inside);
        return inside;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        if (!m_93696_() || character < ' ') return false;
        if (value.length() < limit) value += character;
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_93696_()) return false;
        if (key == 259 && !value.isEmpty()) value = value.substring(0, value.length() - 1);
        if ((key == 257 || key == 335) && value.length() < limit) value += "\n";
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        int line = 0;
        for (var text : font.m_92923_(value.isEmpty() ? placeholder : () -> value, width - 8)) {
            // Lines past the box height are cut off here, not scrolled as in Minecraft's box.
            if (4 + line * 9 > height - 9) break;
            graphics.m_280056_(font, text.text(), x + 4, y + 4 + line++ * 9, value.isEmpty() ? 0xFF707070 : 0xFFE0E0E0, false);
        }
    }
}
