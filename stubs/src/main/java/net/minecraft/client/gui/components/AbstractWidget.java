// Stand-in for Minecraft's AbstractWidget: a box with a label that can be active, hovered and focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry {
    protected int x, y, width, height;
    private Component message;
    public boolean f_93623_ = true;
    public boolean visible = true;
    private boolean focused;
    protected Tooltip tooltip;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_93666_(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void m_252865_(int x) {
        this.x = x;
    }

    public void m_253211_(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        return visible && mx >= x && my >= y && mx < x + width && my < y + height;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (!f_93623_ || !visible || button != 0 || !isMouseOver(mx, my)) return false;
        // No click sound is played here, unlike the game's widget, which plays one before onClick.
        onClick(mx, my);
        return true;
    }

    protected void onClick(double mx, double my) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The tooltip is never shown here, where the game's widget shows it while hovered.
        if (!visible) return;
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.m_280509_(x, y, x + width, y + height, f_93623_ ? (hovered ? 0xFFB0B0B0 : 0xFF8B8B8B) : 0xFF4A4A4A);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, f_93623_ ? 0xFF5C5C5C : 0xFF2C2C2C);
        var font = Minecraft.m_91087_().f_91062_;
        String text = font.m_92834_(message.getString(), width - 4);
        graphics.m_280137_(font, text, x + width / 2, y + (height - 8) / 2, f_93623_ ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
