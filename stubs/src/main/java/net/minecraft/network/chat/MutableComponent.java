// Stand-in for Minecraft's MutableComponent: a literal or translatable text with appended parts.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * Unlike Minecraft, whose components hold a contents object, this holds a translation key or a
 * literal text directly.
 */
public class MutableComponent implements Component {
    private final String key;
    private final String literal;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String key, String literal, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (literal != null) {
            out.append(literal);
        } else {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                shown[i] = args[i] instanceof Component component ? component.getString() : args[i];
            }
            out.append(I18n.m_118938_(key, shown));
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** The component as JSON, as the stand-in sends it from server to client. */
    public com.google.gson.JsonObject toJson() {
        // Unlike Minecraft's chat JSON, which uses text, translate and with and keeps the whole
        // style, this keeps only the click action from the style, so colour set through m_130940_
        // is lost.
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        if (literal != null) out.addProperty("text", literal);
        else out.addProperty("key", key);
        com.google.gson.JsonArray shown = new com.google.gson.JsonArray();
        for (Object arg : args) {
            if (arg instanceof MutableComponent component) shown.add(component.toJson());
            else if (arg instanceof Number number) shown.add(number);
            else shown.add(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        out.add("args", shown);
        com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
        siblings.forEach(sibling -> extra.add(sibling instanceof MutableComponent m ? m.toJson() : new com.google.gson.JsonPrimitive(sibling.getString())));
        out.add("extra", extra);
        if (style.click != null) out.addProperty("click", style.click.action() + " " + style.click.value());
        return out;
    }

    public static MutableComponent fromJson(com.google.gson.JsonElement json) {
        if (!json.isJsonObject()) return Component.m_237113_(json.getAsString());
        com.google.gson.JsonObject object = json.getAsJsonObject();
        var args = object.getAsJsonArray("args");
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            var arg = args.get(i);
            values[i] = arg.isJsonObject() ? fromJson(arg)
                    : arg.getAsJsonPrimitive().isNumber() ? (Object) arg.getAsNumber() : arg.getAsString();
            if (values[i] instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())) values[i] = n.longValue();
        }
        MutableComponent out = object.has("text") ? new MutableComponent(null, object.get("text").getAsString(), values)
                : new MutableComponent(object.get("key").getAsString(), null, values);
        object.getAsJsonArray("extra").forEach(sibling -> out.siblings.add(fromJson(sibling)));
        if (object.has("click")) {
            String[] click = object.get("click").getAsString().split(" ", 2);
            out.style = out.style.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(click[0]), click[1]));
        }
        return out;
    }

    public MutableComponent m_130938_(java.util.function.UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent m_130940_(net.minecraft.ChatFormatting color) {
        style = style.m_131140_(color);
        return this;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public Style style() {
        return style;
    }

    public List<Component> siblings() {
        return siblings;
    }

    /** The translation key, or null for a literal. */
    public String key() {
        return key;
    }

    @Override
    public String toString() {
        return getString();
    }
}
