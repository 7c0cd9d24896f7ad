// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set by clicking, dragging or arrow keys.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void setValue(double value) {
        double old = f_93577_;
        f_93577_ = Math.max(0, Math.min(1, value));
        if (old != f_93577_) m_5697_();
        m_5695_();
    }

    private void setFromMouse(double mx) {
        setValue((mx - (x + 4)) / (width - 8));
    }

    @Override
    protected void onClick(double mx, double my) {
        setFromMouse(mx);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Any mouse button drags the slider here; the game's widget reacts only to the left
        // button.
        if (!f_93623_) return false;
        setFromMouse(mx);
        return true;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (!m_93696_() || (key != 262 && key != 263)) return false;
        setValue(f_93577_ + (key == 263 ? -1.0 : 1.0) / (width - 8));
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        int knob = x + (int) (f_93577_ * (width - 8));
        graphics.m_280509_(knob, y, knob + 8, y + height, 0xFFC6C6C6);
    }
}
