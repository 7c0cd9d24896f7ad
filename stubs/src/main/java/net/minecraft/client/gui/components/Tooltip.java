// Stand-in for Minecraft's Tooltip: text shown when hovering a widget.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private final Component text;

    private Tooltip(Component text) {
        this.text = text;
    }

    public static Tooltip m_257550_(Component text) {
        return new Tooltip(text);
    }

    public Component text() {
        return text;
    }
}
