/* Stand-in host (not the real wiki or tracker server): loads one plug-in and serves it over HTTP. */
package standin.host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginState;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import net.java.ao.RawEntity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.AnnotationConfigUtils;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.util.ClassUtils;
import org.springframework.util.StreamUtils;
import org.w3c.dom.Element;
import standin.ao.H2ActiveObjects;
import standin.common.HostSettings;
import standin.common.I18nTexts;
import standin.common.UserStore;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static standin.host.PluginDescriptor.values;

/**
 * The stand-in host. It reads the one {@code atlassian-plugin.xml} on the classpath (setting {@code standin.plugin}
 * = a plug-in key picks one when several are there; else the first), makes the host services (Spring context of
 * {@code standin.common} + {@code standin.confluence} (wiki) or {@code standin.jira} (tracker), see {@link HostContext}),
 * the plug-in's ActiveObjects tables (H2 under the home folder), its components (a child Spring context, constructor
 * injection), and serves on Jetty: {@code /rest/<path>/<version>/*}, {@code /plugins/servlet/...}, web actions
 * ({@code /secure/<Alias>.jspa}, {@code /<namespace>/<name>.action}) and the host's admin REST {@code /rest/standin/1.0/*}.
 * <p>Settings (system properties): {@code standin.mode} (wiki|tracker), {@code standin.port} (default 1990 wiki,
 * 2990 tracker), {@code standin.baseUrl} (default {@code http://localhost:<port>}), {@code standin.home}.
 */
public class StandinHost {
    private static final ClassLoader LOADER = StandinHost.class.getClassLoader();
    private static final String WECHAT_CF_KEY = "com.prilano.confluence.plugin.weChat-CF";

    private final HostSettings settings;
    private final Server server;
    private final AnnotationConfigApplicationContext hostContext = new AnnotationConfigApplicationContext();
    private final GenericApplicationContext pluginContext = new GenericApplicationContext(hostContext);
    private StandinPlugin plugin;

    private StandinHost(HostSettings settings, Server server) {
        this.settings = settings;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : System.getProperty("standin.mode");
        if (mode == null) {
            mode = StreamUtils.copyToString(descriptorUrl().openStream(), StandardCharsets.UTF_8)
                    .contains("com.atlassian.jira") ? "tracker" : "wiki";
        }
        int port = Integer.parseInt(args.length > 1 ? args[1]
                : System.getProperty("standin.port", "wiki".equals(mode) ? "1990" : "2990"));
        String home = System.getProperty("standin.home", "target/standin-home/" + mode);
        StandinHost host = start(mode, port, new File(home));
        System.out.println("[standin] " + host.plugin.getKey() + " runs at " + host.getBaseUrl() + " (home " + home + ")");
        host.server.join();
    }

    /** Starts the host in this JVM with a fresh home folder under target/ (port 0 = a free port). */
    public static StandinHost start(String mode, int port) throws Exception {
        String home = System.getProperty("standin.home");
        return start(mode, port, home != null ? new File(home)
                : new File("target/standin-home/" + mode + "-" + System.currentTimeMillis() + "-" + System.nanoTime()));
    }

    public static StandinHost start(String mode, int port, File home) throws Exception {
        if (!"wiki".equals(mode) && !"tracker".equals(mode)) {
            throw new IllegalArgumentException("mode must be wiki or tracker: " + mode);
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        String baseUrl = System.getProperty("standin.baseUrl", "http://localhost:" + connector.getLocalPort());
        home.mkdirs();
        StandinHost host = new StandinHost(new HostSettings(mode, connector.getLocalPort(), baseUrl,
                home.getAbsoluteFile()), server);
        try {
            host.load(new PluginDescriptor(descriptorUrl()));
        } catch (Exception | Error e) {
            server.stop();
            connector.close();
            host.pluginContext.close();
            host.hostContext.close();
            throw e;
        }
        return host;
    }

    public String getBaseUrl() {
        return settings.getBaseUrl();
    }

    public int getPort() {
        return settings.getPort();
    }

    public HostSettings getSettings() {
        return settings;
    }

    /** The host services context (also {@link HostContext#get()}). */
    public AnnotationConfigApplicationContext getHostContext() {
        return hostContext;
    }

    /** The plug-in's own Spring context (its components). */
    public GenericApplicationContext getPluginContext() {
        return pluginContext;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void stop() throws Exception {
        for (LifecycleAware l : pluginContext.getBeansOfType(LifecycleAware.class).values()) {
            l.onStop();
        }
        plugin.setPluginState(PluginState.DISABLING);
        // Only the disabling event is published; the plug-in framework also publishes a disabled
        // event once the plug-in has stopped.
        hostContext.getBean(EventPublisher.class).publish(new PluginDisablingEvent(plugin));
        server.stop();
        pluginContext.close();
        hostContext.close();
        plugin.setPluginState(PluginState.DISABLED);
    }

    /**
     * Only one descriptor is ever loaded, the first or the one whose key matches standin.plugin,
     * whereas a real host loads every installed plug-in.
     */
    private static URL descriptorUrl() throws Exception {
        List<URL> urls = Collections.list(LOADER.getResources("atlassian-plugin.xml"));
        String wanted = System.getProperty("standin.plugin");
        for (URL url : urls) {
            if (wanted == null || wanted.equals(new PluginDescriptor(url).key)) {
                return url;
            }
        }
        throw new IllegalStateException("no atlassian-plugin.xml" + (wanted == null ? "" : " with key " + wanted)
                + " on the classpath");
    }

    @SuppressWarnings("unchecked")
    private void load(PluginDescriptor d) throws Exception {
        ClassLoader loader = LOADER;
        String artifact = d.url.getProtocol().equals("jar")
                ? new File(d.url.getPath().substring(0, d.url.getPath().indexOf("!/"))).getName()
                : d.key.substring(d.key.lastIndexOf('.') + 1) + "-" + d.version + ".jar";
        plugin = new StandinPlugin(d.key, d.name, d.version, artifact);
        d.params.forEach(plugin.getPluginInformation()::addParameter);

        // host services
        hostContext.setClassLoader(loader);
        hostContext.getBeanFactory().registerSingleton("hostSettings", settings);
        hostContext.getBeanFactory().registerSingleton("i18nTexts", new I18nTexts(loader, d.i18n));
        hostContext.getBeanFactory().registerSingleton("plugin", plugin);
        H2ActiveObjects ao = new H2ActiveObjects("jdbc:h2:" + new File(settings.getHome(), "data/ao").getPath());
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String e : d.entities) {
            entities.add((Class<? extends RawEntity<?>>) loader.loadClass(e));
        }
        ao.migrate(entities.toArray(new Class[0]));
        hostContext.getBeanFactory().registerSingleton("ao", ao);
        hostContext.registerAlias("ao", "activeObjects");
        JerseyServlet weChatCf = null;
        if (settings.isWiki()) {
            weChatCf = JerseyServlet.of(hostContext, "standin.confluence.wechatcf");
            if (weChatCf != null) {
                // This second plug-in is only a fixed, enabled record with REST from host classes;
                // no descriptor of it is read and none of its own code runs.
                StandinPlugin other = new StandinPlugin(WECHAT_CF_KEY, "weChat-CF (stand-in)", "2", "weChat-CF-2.jar");
                other.setPluginState(PluginState.ENABLED);
                hostContext.getBeanFactory().registerSingleton("weChatCfPlugin", other);
            }
        }
        hostContext.scan("standin.common", settings.isWiki() ? "standin.confluence" : "standin.jira");
        hostContext.refresh();
        registerInterfaceAliases();
        HostContext.set(hostContext);

        // the plug-in's components
        pluginContext.setClassLoader(loader);
        AnnotationConfigUtils.registerAnnotationConfigProcessors(pluginContext);
        for (Element e : d.imports) {
            String key = e.getAttribute("key");
            // Only the first interface whose class loads is bound, and a missing one is only
            // logged; the plug-in framework instead leaves a plug-in unenabled while a mandatory
            // imported service is unavailable.
            for (String type : values(e, "interface")) {
                Class<Object> iface;
                try {
                    iface = (Class<Object>) loader.loadClass(type);
                } catch (ClassNotFoundException ex) {
                    System.err.println("[standin] component-import " + key + ": no stand-in for " + type);
                    continue;
                }
                pluginContext.registerBean(key, iface, () -> hostContext.getBean(iface), bd -> {
                    bd.setPrimary(true);
                    bd.setLazyInit(true);
                });
                break;
            }
        }
        Set<String> declared = new HashSet<>();
        for (Element e : d.components) {
            RootBeanDefinition bd = new RootBeanDefinition(loader.loadClass(e.getAttribute("class")));
            bd.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
            pluginContext.registerBeanDefinition(e.getAttribute("key"), bd);
            declared.add(e.getAttribute("class"));
        }
        for (MetadataReader r : PluginScanner.scan(d.url)) {
            if (declared.add(r.getClassMetadata().getClassName())) {
                ScannedGenericBeanDefinition bd = new ScannedGenericBeanDefinition(r);
                bd.setAutowireMode(AbstractBeanDefinition.AUTOWIRE_CONSTRUCTOR);
                pluginContext.registerBeanDefinition(
                        AnnotationBeanNameGenerator.INSTANCE.generateBeanName(bd, pluginContext), bd);
            }
        }
        pluginContext.refresh();

        // the web
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
        web.setContextPath("/");
        web.addFilter(new FilterHolder(new AuthFilter(hostContext.getBean(UserStore.class))), "/*",
                EnumSet.of(DispatcherType.REQUEST));
        // A filter's location and weight attributes are not read: every plug-in filter runs after
        // AuthFilter, in descriptor order and on REQUEST dispatch only, whereas the host orders
        // filters by location and weight.
        for (Element e : d.filters) {
            FilterHolder holder = new FilterHolder((Filter) create(loader.loadClass(e.getAttribute("class"))));
            for (String pattern : values(e, "url-pattern")) {
                web.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element e : d.servlets) {
            ServletHolder holder = new ServletHolder(e.getAttribute("key"),
                    (Servlet) create(loader.loadClass(e.getAttribute("class"))));
            for (String pattern : values(e, "url-pattern")) {
                web.addServlet(holder, "/plugins/servlet" + (pattern.startsWith("/") ? "" : "/") + pattern);
            }
        }
        for (Element e : d.rests) {
            String path = e.getAttribute("path");
            // Only the declared version is mounted, so a latest path segment finds nothing here,
            // unlike the host's REST module, which also serves the newest version under latest.
            JerseyServlet rest = JerseyServlet.of(pluginContext, values(e, "package").toArray(new String[0]));
            if (rest != null) {
                web.addServlet(new ServletHolder(rest),
                        "/rest" + (path.startsWith("/") ? "" : "/") + path + "/" + e.getAttribute("version") + "/*");
            }
        }
        JerseyServlet admin = JerseyServlet.of(hostContext, "standin.rest",
                settings.isWiki() ? "standin.confluence.rest" : "standin.jira.rest");
        if (admin != null) {
            web.addServlet(new ServletHolder(admin), "/rest/standin/1.0/*");
        }
        if (weChatCf != null) {
            web.addServlet(new ServletHolder(weChatCf), "/rest/weChat-CF/2/*");
        }
        if (!d.webwork.isEmpty() || !d.xwork.isEmpty()) {
            ServletHolder actions = new ServletHolder(new ActionServlet(d, pluginContext, loader));
            web.addServlet(actions, "*.jspa");
            web.addServlet(actions, "*.action");
            web.addServlet(new ServletHolder(new DownloadServlet(d, loader)), DownloadServlet.PATH + "/*");
        }
        server.setHandler(web);
        server.start();

        // enabled
        plugin.setPluginState(PluginState.ENABLED);
        for (LifecycleAware l : pluginContext.getBeansOfType(LifecycleAware.class).values()) {
            try {
                l.onStart();
            } catch (RuntimeException ex) {
                System.err.println("[standin] onStart of " + l.getClass().getName() + " failed: " + ex);
                ex.printStackTrace();
            }
        }
        hostContext.getBean(EventPublisher.class).publish(new PluginEnabledEvent(plugin));
    }

    /** A plug-in object made by Spring with constructor injection (servlets, filters, actions, resources). */
    Object create(Class<?> type) {
        return pluginContext.getAutowireCapableBeanFactory()
                .createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    /** Each host service is also named after its interfaces, lower camel case (ContainerManager looks up by name). */
    private void registerInterfaceAliases() {
        for (String name : hostContext.getBeanDefinitionNames()) {
            Class<?> type = hostContext.getType(name);
            if (type == null || !type.getName().startsWith("standin.")) {
                continue;
            }
            for (Class<?> iface : ClassUtils.getAllInterfacesForClassAsSet(type)) {
                String alias = Character.toLowerCase(iface.getSimpleName().charAt(0)) + iface.getSimpleName().substring(1);
                if (!hostContext.containsBean(alias)) {
                    hostContext.registerAlias(name, alias);
                }
            }
        }
    }

}
