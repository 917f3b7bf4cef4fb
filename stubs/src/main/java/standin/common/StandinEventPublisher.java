/* Stand-in host (not the real wiki or tracker server): the host's event bus. */
package standin.common;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import org.springframework.stereotype.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Calls the {@link EventListener} methods of registered objects whose one parameter accepts the event. */
@Component
public class StandinEventPublisher implements EventPublisher {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void publish(Object event) {
        // Each matching listener runs at once on the publishing thread, one after another, unlike
        // the real EventPublisher, which can deliver events marked for asynchronous handling on
        // other threads.
        for (Object listener : listeners) {
            Set<String> called = new HashSet<>();
            for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(event)
                            && called.add(m.getName() + m.getParameterTypes()[0].getName())) {
                        invoke(listener, m, event);
                    }
                }
            }
        }
    }

    private static void invoke(Object listener, Method m, Object event) {
        try {
            m.setAccessible(true);
            m.invoke(listener, event);
        } catch (InvocationTargetException e) {
            System.err.println("[standin] listener " + m + " failed: " + e.getCause());
            e.getCause().printStackTrace();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
