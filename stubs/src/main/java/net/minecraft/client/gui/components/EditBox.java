// Stand-in for Minecraft's EditBox: a one-line text field with a length cap and a hint.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private int frame;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94164_(String text) {
        m_94144_(value + text);
    }

    /** The cursor always stands at the end here. */
    public void m_94198_() {
    }

    public void m_93674_(int width) {
        this.width = width;
    }

    public void m_94120_() {
        frame++;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean inside = isMouseOver(mx, my);
        m_93692_(inside);
        return inside;
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // The section sign is accepted here, where the game's field rejects it along with control
        // characters.
        if (!m_93696_() || character < ' ' || character == 127) return false;
        if (value.length() < maxLength) value += character;
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_93696_()) return false;
        // Only Backspace edits here; Delete, the arrows, Home and End are reported as handled but
        // change nothing, unlike in the game's field.
        if (key == 259 && !value.isEmpty()) value = value.substring(0, value.length() - 1);
        return key == 259 || key == 261 || key == 262 || key == 263 || key == 268 || key == 269;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        graphics.m_280509_(x - 1, y - 1, x + width + 1, y + height + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + width, y + height, 0xFF000000);
        String shown = value.isEmpty() && !m_93696_() && hint != null ? hint.getString() : value;
        int color = value.isEmpty() && !m_93696_() ? 0xFF707070 : 0xFFE0E0E0;
        String visible = shown;
        while (font.m_92895_(visible) > width - 8 && !visible.isEmpty()) visible = visible.substring(1);
        int end = graphics.m_280056_(font, visible, x + 4, y + (height - 8) / 2, color, true);
        if (m_93696_() && frame / 6 % 2 == 0) graphics.m_280509_(end, y + (height - 8) / 2 - 1, end + 1, y + (height - 8) / 2 + 9, 0xFFD0D0D0);
    }
}
