// Stand-in for Minecraft's CompoundTag: named values, saved as readable JSON text.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean m_128471_(String key) {
        Object value = values.get(key);
        return value instanceof Boolean b ? b : value instanceof Number n && n.intValue() != 0;
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, value);
    }

    public int m_128451_(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public int[] m_128465_(String key) {
        return values.get(key) instanceof int[] a ? a : new int[0];
    }

    public void m_128385_(String key, int[] value) {
        values.put(key, value);
    }

    public boolean m_128403_(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        values.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        // A missing or malformed entry gives the all-zero UUID here, while the game's getUUID
        // throws.
        if (a.length != 4) return new UUID(0, 0);
        return new UUID(((long) a[0] << 32) | (a[1] & 0xFFFFFFFFL), ((long) a[2] << 32) | (a[3] & 0xFFFFFFFFL));
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public void put(String key, CompoundTag tag) {
        values.put(key, tag);
    }

    @SuppressWarnings("unchecked")
    public List<CompoundTag> getList(String key) {
        return values.get(key) instanceof List<?> list ? (List<CompoundTag>) list : new ArrayList<>();
    }

    public void putList(String key, List<CompoundTag> list) {
        values.put(key, new ArrayList<>(list));
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    public Set<String> keys() {
        return values.keySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public CompoundTag copy() {
        return parse(toString());
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        values.forEach((key, value) -> out.add(key, json(value)));
        return out;
    }

    private static JsonElement json(Object value) {
        if (value instanceof CompoundTag tag) return tag.toJson();
        if (value instanceof int[] array) {
            JsonArray out = new JsonArray();
            for (int v : array) out.add(v);
            return out;
        }
        if (value instanceof List<?> list) {
            JsonArray out = new JsonArray();
            out.add("list");
            for (Object item : list) out.add(json(item));
            return out;
        }
        if (value instanceof Boolean b) return new JsonPrimitive(b);
        if (value instanceof Number n) return new JsonPrimitive(n);
        return new JsonPrimitive(String.valueOf(value));
    }

    public static CompoundTag fromJson(JsonObject object) {
        CompoundTag tag = new CompoundTag();
        for (var entry : object.entrySet()) tag.values.put(entry.getKey(), value(entry.getValue()));
        return tag;
    }

    private static Object value(JsonElement element) {
        if (element.isJsonObject()) return fromJson(element.getAsJsonObject());
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            if (!array.isEmpty() && array.get(0).isJsonPrimitive() && array.get(0).getAsJsonPrimitive().isString()) {
                List<Object> list = new ArrayList<>();
                for (int i = 1; i < array.size(); i++) list.add(value(array.get(i)));
                return list;
            }
            int[] out = new int[array.size()];
            for (int i = 0; i < out.length; i++) out[i] = array.get(i).getAsInt();
            return out;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) {
            double d = primitive.getAsDouble();
            // Numbers come back by value, not by their stored type: a long 5 or a double 2.0
            // returns as the int 5 or 2, so copy and parse lose types, unlike NBT, which keeps
            // each tag's type.
            if (d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE) return (int) d;
            if (d == Math.rint(d)) return (long) d;
            return d;
        }
        return primitive.getAsString();
    }

    public static CompoundTag parse(String json) {
        return fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares the JSON text, so the order of insertion matters: tags with the same entries
        // put in a different order are unequal here, though the game's CompoundTag finds them
        // equal.
        return other instanceof CompoundTag o && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
