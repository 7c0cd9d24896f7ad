// Stand-in for Forge's ModList: which mods are loaded.
package net.minecraftforge.fml;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return standin.ModLoader.namespaces().contains(modId);
    }
}
