// Stand-in for Minecraft's HoverEvent: what hovering a piece of chat shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Object value() {
        return value;
    }

    public static final class Action<T> {
        /** Shows a text. */
        public static final Action<Component> f_130831_ = new Action<>();
    }
}
