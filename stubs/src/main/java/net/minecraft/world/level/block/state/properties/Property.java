// Stand-in for Minecraft's block state Property: a named set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = values;
    }

    public Class<T> getValueClass() {
        return type;
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    public abstract String valueName(T value);

    /** The value of that name, or null. */
    public T parse(String text) {
        return values.stream().filter(value -> valueName(value).equals(text)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return name;
    }
}
