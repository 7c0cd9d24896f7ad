// Stand-in for Minecraft's Style: colour, boldness, and what clicking or hovering the text does.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, null, null);
    public final ChatFormatting color;
    public final boolean bold;
    public final ClickEvent click;
    public final HoverEvent hover;

    private Style(ChatFormatting color, boolean bold, ClickEvent click, HoverEvent hover) {
        this.color = color;
        this.bold = bold;
        this.click = click;
        this.hover = hover;
    }

    public Style m_131140_(ChatFormatting color) {
        return new Style(color, bold, click, hover);
    }

    /**
     * A null argument throws here when it is unboxed, whereas the real Style keeps null to mean
     * inherited.
     */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, click, hover);
    }

    public Style m_131142_(ClickEvent click) {
        return new Style(color, bold, click, hover);
    }

    public Style m_131144_(HoverEvent hover) {
        return new Style(color, bold, click, hover);
    }
}
