// Stand-in for Minecraft's Gui: the in-game overlay, here only its chat.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent m_93076_() {
        return chat;
    }

    /** The line over the hotbar. */
    public void m_93063_(Component message, boolean animate) {
        standin.Log.line("overlay", message.getString());
    }
}
