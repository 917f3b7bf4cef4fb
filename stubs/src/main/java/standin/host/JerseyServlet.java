/* Stand-in host (not the real wiki or tracker server): the REST layer (Jersey 1, JSON through Jackson 1). */
package standin.host;

import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * Serves the root resource classes of some packages. Each request gets a resource instance made by Spring
 * (constructor injection from the given context), as the host does for a plug-in's REST module.
 */
public class JerseyServlet extends ServletContainer {
    static {
        // the JAXB 2.2 runtime under jersey-json cannot define its accessor classes on Java 9+: use reflection
        System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
    }

    private final ResourceConfig config;
    private final ApplicationContext context;

    private JerseyServlet(ResourceConfig config, ApplicationContext context) {
        super(config);
        this.config = config;
        this.context = context;
    }

    /** The servlet for these packages, or null when they hold no resource class. */
    public static JerseyServlet of(ApplicationContext context, String... packages) {
        PackagesResourceConfig config = new PackagesResourceConfig(packages);
        if (config.getRootResourceClasses().isEmpty()) {
            return null;
        }
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        return new JerseyServlet(config, context);
    }

    @Override
    protected void initiate(ResourceConfig rc, WebApplication wa) {
        wa.initiate(rc, new IoCComponentProviderFactory() {
            @Override
            public IoCComponentProvider getComponentProvider(Class<?> c) {
                return getComponentProvider(null, c);
            }

            @Override
            public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
                if (!config.getRootResourceClasses().contains(c)) {
                    return null;
                }
                AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
                return new IoCManagedComponentProvider() {
                    @Override
                    public ComponentScope getScope() {
                        return ComponentScope.PerRequest;
                    }

                    @Override
                    public Object getInstance() {
                        return factory.createBean(c, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                    }

                    @Override
                    public Object getInjectableInstance(Object o) {
                        return o;
                    }
                };
            }
        });
    }
}
