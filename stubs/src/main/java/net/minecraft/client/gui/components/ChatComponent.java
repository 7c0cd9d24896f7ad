// Stand-in for Minecraft's ChatComponent: chat lines, printed as [chat].
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void m_93785_(Component message) {
        standin.Log.line("chat", message.getString());
    }
}
