// Stand-in for Forge's CapabilityManager: one Capability per type name, registered or not.
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CapabilityManager {
    private static final Map<String, Capability<?>> CAPABILITIES = new HashMap<>();
    private static final Set<String> REGISTERED = new TreeSet<>();

    private CapabilityManager() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Capability<T> get(CapabilityToken<T> token) {
        return (Capability<T>) CAPABILITIES.computeIfAbsent(token.typeName(), Capability::new);
    }

    /**
     * Records only the type name; Capability here has no isRegistered, unlike Forge's.
     */
    static synchronized void register(Class<?> type) {
        REGISTERED.add(type.getName());
    }

    public static synchronized Set<String> registered() {
        return REGISTERED;
    }
}
