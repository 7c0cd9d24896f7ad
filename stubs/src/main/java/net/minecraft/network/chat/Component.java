// Stand-in for Minecraft's Component: chat and screen text, literal or translated on the client.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    /** The text as the player reads it, translations resolved. */
    @Override
    String getString();

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, null, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(key, null, args);
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(null, text, new Object[0]);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent(null, "", new Object[0]);
    }

    /** Components to and from JSON. */
    final class Serializer {
        private Serializer() {
        }

        public static com.google.gson.JsonElement m_130716_(Component component) {
            return (component instanceof MutableComponent m ? m : m_237113_(component.getString())).toJson();
        }

        public static MutableComponent m_130691_(com.google.gson.JsonElement json) {
            return json == null || json.isJsonNull() ? null : MutableComponent.fromJson(json);
        }
    }
}
