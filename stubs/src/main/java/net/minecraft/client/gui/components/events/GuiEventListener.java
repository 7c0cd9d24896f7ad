// Stand-in for Minecraft's GuiEventListener: something on a screen that takes mouse and keys.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean m_6375_(double x, double y, int button) {
        return false;
    }

    default boolean m_6348_(double x, double y, int button) {
        return false;
    }

    default boolean m_7979_(double x, double y, int button, double dx, double dy) {
        return false;
    }

    default boolean m_6050_(double x, double y, double amount) {
        return false;
    }

    default boolean m_7933_(int key, int scan, int modifiers) {
        return false;
    }

    default boolean m_5534_(char character, int modifiers) {
        return false;
    }

    default boolean m_7920_(int key, int scan, int modifiers) {
        return false;
    }

    default void m_94757_(double x, double y) {
    }

    default boolean isMouseOver(double x, double y) {
        return false;
    }

    /**
     * Here the focus setter ignores its argument and the focus getter always returns false, while
     * Minecraft's GuiEventListener declares both as abstract methods each widget must implement.
     */
    default void m_93692_(boolean focused) {
    }

    default boolean m_93696_() {
        return false;
    }
}
