// Stand-in for Forge's ObfuscationReflectionHelper: finds a method by its SRG name (the stand-in's
// classes are already named so) and makes it callable.
package net.minecraftforge.fml.util;

import java.lang.reflect.Method;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    public static Method findMethod(Class<?> type, String name, Class<?>... parameters) {
        try {
            Method method = type.getDeclaredMethod(name, parameters);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException error) {
            throw new IllegalStateException("No method " + name + " in " + type.getName(), error);
        }
    }
}
