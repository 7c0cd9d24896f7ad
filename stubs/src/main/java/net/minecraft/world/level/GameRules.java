// Stand-in for Minecraft's GameRules: the true/false rules the mod reads, set by /gamerule.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    public static final Key<BooleanValue> f_46133_ = new Key<>("keepInventory", false);
    public static final Key<BooleanValue> f_46150_ = new Key<>("doWeatherCycle", true);
    private static final Map<String, Key<BooleanValue>> KEYS = Map.of(f_46133_.name, f_46133_, f_46150_.name, f_46150_);
    private final Map<String, Boolean> values = new LinkedHashMap<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        return values.getOrDefault(key.name, key.fallback);
    }

    /** Sets a rule by name; false when there is no such rule. */
    public boolean set(String name, boolean value) {
        if (!KEYS.containsKey(name)) return false;
        values.put(name, value);
        return true;
    }

    public Map<String, Boolean> values() {
        return values;
    }

    public static final class Key<T> {
        final String name;
        final boolean fallback;

        Key(String name, boolean fallback) {
            this.name = name;
            this.fallback = fallback;
        }
    }

    public static final class BooleanValue {
        private BooleanValue() {
        }
    }
}
