// Part of the stand-in game: an event bus in Forge's manner. Static @SubscribeEvent methods get the
// events of their parameter's type; a lambda given to addListener gets only events it can take.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus implements IEventBus {
    /** An event whose listeners look at its generic type, such as AttachCapabilitiesEvent. */
    public interface Generic {
        Class<?> genericType();
    }

    private record Listener(Class<?> type, Class<?> generic, Consumer<Object> call) {
    }

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, null, (Consumer<Object>) (Consumer<?>) listener));
    }

    /** Adds every static @SubscribeEvent method of the class. */
    public void register(Class<?> owner) {
        for (Method method : owner.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            Type parameter = method.getGenericParameterTypes()[0];
            Class<?> generic = parameter instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> c ? c : null;
            listeners.add(new Listener(method.getParameterTypes()[0], generic, event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException error) {
                    throw error.getCause() instanceof RuntimeException r ? r : new RuntimeException(error.getCause());
                } catch (IllegalAccessException error) {
                    throw new IllegalStateException(error);
                }
            }));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.type != null && !listener.type.isInstance(event)) continue;
            if (listener.generic != null && event instanceof Generic g && !listener.generic.isAssignableFrom(g.genericType())) continue;
            try {
                listener.call.accept(event);
            } catch (ClassCastException mismatch) {
                // A lambda's own parameter cast fails before its body runs: that listener takes
                // another event type. A cast failing inside a listener is a real error.
                if (listener.type != null || !mismatch.getStackTrace()[0].getClassName().equals(EventBus.class.getName())) {
                    Log.error("event " + event.getClass().getSimpleName() + " on the " + name + " bus", mismatch);
                }
            } catch (RuntimeException | LinkageError error) {
                Log.error("event " + event.getClass().getSimpleName() + " on the " + name + " bus", error);
            }
        }
        return event;
    }
}
