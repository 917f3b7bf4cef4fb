/* Stand-in host (not the real wiki or tracker server): static access to the host's own services. */
package standin.host;

import org.springframework.context.ApplicationContext;

/**
 * The stand-in host's service context. Host services are Spring {@code @Component}s in
 * {@code standin.common} and, by mode, {@code standin.confluence} (wiki) or {@code standin.jira} (tracker).
 * Static host accessors ({@code ComponentAccessor}, {@code ComponentLocator}, {@code ContainerManager}) read from here.
 */
public final class HostContext {
    private static volatile ApplicationContext context;

    private HostContext() {
    }

    public static void set(ApplicationContext ctx) {
        context = ctx;
    }

    public static ApplicationContext get() {
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static Object getBean(String name) {
        return context.containsBean(name) ? context.getBean(name) : null;
    }
}
