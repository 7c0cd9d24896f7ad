// Stand-in for Minecraft's ResourceKey: a typed name such as a dimension or a creative tab.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) {
        this.location = location;
    }

    public static <T> ResourceKey<T> create(String name) {
        return new ResourceKey<>(new ResourceLocation(name));
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
