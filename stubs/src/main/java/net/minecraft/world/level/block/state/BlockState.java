// Stand-in for Minecraft's BlockState: a block with one value for each of its properties.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /**
     * Builds a new state on each call, where the game hands back one shared instance for each set
     * of values, so compare states here with equals, never ==.
     */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " on " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Bad value " + value + " for " + property);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return new BlockState(block, next);
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " of " + this);
        return property.getValueClass().cast(value);
    }

    /**
     * Only this one block counts as air here; the game also counts cave air and void air.
     */
    public boolean m_60795_() {
        return block == net.minecraft.world.level.block.Blocks.f_50016_;
    }

    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    public boolean m_60713_(Block other) {
        return block == other;
    }

    public Block getBlock() {
        return block;
    }

    /**
     * Returns the live map, so changes to it reach this state; the game's map cannot be changed.
     */
    public Map<Property<?>, Comparable<?>> values() {
        return values;
    }

    /** Sets a property given by name and value text, as a saved world or an item's BlockStateTag does. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState with(String name, String value) {
        for (Property property : values.keySet()) {
            if (property.getName().equals(name)) {
                Comparable parsed = property.parse(value);
                return parsed == null ? this : m_61124_(property, parsed);
            }
        }
        return this;
    }

    /** Parses "namespace:block[name=value,...]". */
    public static BlockState parse(String text) {
        int bracket = text.indexOf('[');
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(bracket < 0 ? text : text.substring(0, bracket)));
        if (block == null) throw new IllegalArgumentException("Unknown block " + text);
        BlockState state = block.m_49966_();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] parts = pair.split("=", 2);
                if (parts.length == 2) state = state.with(parts[0], parts[1]);
            }
        }
        return state;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        String name = String.valueOf(ForgeRegistries.BLOCKS.getKey(block));
        if (values.isEmpty()) return name;
        return name + values.entrySet().stream()
                .map(entry -> entry.getKey().getName() + "=" + ((Property) entry.getKey()).valueName((Comparable) entry.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState o && o.block == block && o.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }
}
