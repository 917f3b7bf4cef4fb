/* Stand-in host (not the real wiki or tracker server): a plug-in's web actions rendered with Velocity. */
package standin.host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import standin.common.I18nTexts;
import standin.common.StandinPageBuilderService;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import static standin.host.PluginDescriptor.children;
import static standin.host.PluginDescriptor.first;
import static standin.host.PluginDescriptor.text;

/**
 * {@code <webwork1>} actions at {@code .../<Alias>[!command].jspa} and {@code <xwork>} actions at
 * {@code /<namespace>/<name>.action}: makes the action with Spring (constructor, then setters by bean name),
 * sets the request parameters through its setters, calls {@code execute()} (or the named method) and renders
 * the result's Velocity template from the classpath with {@code $action}, {@code $i18n} and {@code $req}. The web
 * resources that the action required go into the page's head, as {@link DownloadServlet} serves them.
 */
class ActionServlet extends HttpServlet {
    private final Map<String, Element> actions = new HashMap<>();
    private final Map<String, String> methods = new HashMap<>();
    private final ApplicationContext context;
    private final ClassLoader loader;
    private final Map<String, Map<String, String>> downloads;
    private final VelocityEngine velocity = new VelocityEngine();

    ActionServlet(PluginDescriptor d, ApplicationContext context, ClassLoader loader) {
        this.context = context;
        this.loader = loader;
        this.downloads = d.downloads;
        for (Element ww : d.webwork) {
            for (Element list : children(ww, "actions")) {
                for (Element a : children(list, "action")) {
                    actions.put(a.getAttribute("alias") + ".jspa", a);
                }
            }
        }
        for (Element xw : d.xwork) {
            for (Element p : children(xw, "package")) {
                String ns = p.getAttribute("namespace");
                for (Element a : children(p, "action")) {
                    String path = (ns.endsWith("/") ? ns : ns + "/") + a.getAttribute("name") + ".action";
                    actions.put(path.startsWith("/") ? path : "/" + path, a);
                    methods.put(path, a.getAttribute("method"));
                }
            }
        }
        Properties p = new Properties();
        p.setProperty("resource.loader", "class");
        p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        p.setProperty("input.encoding", "UTF-8");
        p.setProperty("output.encoding", "UTF-8");
        velocity.init(p);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getServletPath();
        String command = null;
        Element action = actions.get(path);
        if (action == null && path.endsWith(".jspa")) {
            String alias = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
            if (alias.contains("!")) {
                command = alias.substring(alias.indexOf('!') + 1);
                alias = alias.substring(0, alias.indexOf('!'));
            }
            action = actions.get(alias + ".jspa");
        }
        if (action == null) {
            resp.sendError(404);
            return;
        }
        String method = command != null ? command : methods.get(path);
        try {
            Thread.currentThread().setContextClassLoader(loader);
            AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
            Object instance = factory.createBean(loader.loadClass(action.getAttribute("class").isEmpty()
                    ? action.getAttribute("name") : action.getAttribute("class")),
                    AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            factory.autowireBeanProperties(instance, AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
            BeanWrapperImpl bean = new BeanWrapperImpl(instance);
            for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
                if (bean.isWritableProperty(e.getKey())) {
                    try {
                        bean.setPropertyValue(e.getKey(), e.getValue().length == 1 ? e.getValue()[0] : e.getValue());
                    } catch (RuntimeException ignored) {
                        // a value the setter cannot take is left unset, as the host's parameter interceptor does
                    }
                }
            }
            ConfluenceActionSupport.setCurrentRequest(req);
            StandinPageBuilderService.drain();
            String result = String.valueOf(call(instance, method == null || method.isEmpty() ? "execute" : method));
            String template = null;
            // A view's or result's type is not read: a template ending in .vm is rendered and any
            // other text is sent as a redirect, whereas XWork picks rendering or redirect from the
            // result's type attribute.
            for (Element view : children(action, "view")) {
                template = result.equals(view.getAttribute("name")) ? text(view) : template;
            }
            for (Element r : children(action, "result")) {
                template = result.equals(r.getAttribute("name")) ? text(r) : template;
            }
            if (template == null) {
                resp.sendError(404, "no view for result " + result);
                return;
            }
            if (!template.endsWith(".vm")) {
                resp.sendRedirect(template);
                return;
            }
            // Templates get only these three objects and the page is sent without the host's
            // layout, whereas the real host adds many more helpers and decorates action pages.
            VelocityContext vc = new VelocityContext();
            vc.put("action", instance);
            vc.put("i18n", new Texts(context.getBean(I18nTexts.class)));
            vc.put("req", req);
            Template t = velocity.getTemplate(template.startsWith("/") ? template.substring(1) : template, "UTF-8");
            StringWriter page = new StringWriter();
            t.merge(vc, page);
            StringBuilder tags = new StringBuilder();
            // Tags come only from this plug-in's own web resources, one per file; dependencies and
            // other plug-ins' keys add nothing, unlike the host's web resource manager, which
            // includes what a resource depends on.
            for (String key : StandinPageBuilderService.drain()) {
                for (String name : downloads.getOrDefault(key, Collections.emptyMap()).keySet()) {
                    String url = req.getContextPath() + DownloadServlet.PATH + "/" + key + "/" + name;
                    tags.append(name.endsWith(".css") ? "<link rel=\"stylesheet\" href=\"" + url + "\">\n"
                            : name.endsWith(".js") ? "<script src=\"" + url + "\"></script>\n" : "");
                }
            }
            String html = page.toString();
            int head = html.indexOf("</head>");
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write(head < 0 ? tags + html : html.substring(0, head) + tags + html.substring(head));
        } catch (InvocationTargetException e) {
            throw new IOException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        } finally {
            ConfluenceActionSupport.setCurrentRequest(null);
        }
    }

    private static Object call(Object action, String name) throws ReflectiveOperationException {
        String other = "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> c = action.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getParameterCount() == 0 && (m.getName().equals(name) || m.getName().equals(other))) {
                    m.setAccessible(true);
                    return m.invoke(action);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** {@code $i18n} in templates. */
    public static class Texts {
        private final I18nTexts texts;

        Texts(I18nTexts texts) {
            this.texts = texts;
        }

        public String getText(String key) {
            // Texts use the JVM's default locale, not the logged-in user's locale as the host
            // gives them.
            return texts.getText(Locale.getDefault(), key);
        }

        public String getText(String key, Object... args) {
            return texts.getText(Locale.getDefault(), key, args);
        }
    }
}
