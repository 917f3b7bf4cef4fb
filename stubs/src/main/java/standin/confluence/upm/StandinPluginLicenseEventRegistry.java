/* Stand-in wiki host (not the real marketplace licensing): hands the plug-in's licence events to the listeners
   registered for them. */
package standin.confluence.upm;

import com.atlassian.event.api.EventListener;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseEvent;
import org.springframework.stereotype.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Component
public class StandinPluginLicenseEventRegistry implements PluginLicenseEventRegistry {
    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Calls each listener's {@link EventListener} methods that take this event. */
    public void publish(PluginLicenseEvent event) {
        for (Object listener : listeners) {
            for (Method m : listener.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    // A failing listener here aborts publish and skips every listener after it.
                    // The Atlassian event publisher instead logs the listener's exception and goes
                    // on.
                    try {
                        m.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("licence listener " + m + " failed", e);
                    }
                }
            }
        }
    }
}
