/* Stand-in host (not the real wiki or tracker server): what it reads from a plug-in's atlassian-plugin.xml. */
package standin.host;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The modules of one {@code atlassian-plugin.xml} that the stand-in host serves. */
public class PluginDescriptor {
    public final URL url;
    public final Element root;
    public final String key;
    public final String name;
    public final String version;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final List<String> i18n = new ArrayList<>();
    public final List<String> entities = new ArrayList<>();
    /** {@code <component>}, {@code <component-import>}, {@code <rest>}, {@code <servlet>}, ... elements. */
    public final List<Element> components;
    public final List<Element> imports;
    public final List<Element> rests;
    public final List<Element> servlets;
    public final List<Element> filters;
    public final List<Element> webwork;
    public final List<Element> xwork;
    /** Download resources of the {@code <web-resource>} modules: complete key -> file name -> classpath location. */
    public final Map<String, Map<String, String>> downloads = new LinkedHashMap<>();

    public PluginDescriptor(URL url) throws Exception {
        this.url = url;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = f.newDocumentBuilder().parse(in);
        }
        root = doc.getDocumentElement();
        key = root.getAttribute("key");
        name = root.getAttribute("name");
        Element info = first(root, "plugin-info");
        version = info == null ? null : text(first(info, "version"));
        if (info != null) {
            for (Element p : children(info, "param")) {
                params.put(p.getAttribute("name"), text(p));
            }
        }
        for (Element r : children(root, "resource")) {
            if ("i18n".equals(r.getAttribute("type"))) {
                i18n.add(r.getAttribute("location"));
            }
        }
        for (Element ao : children(root, "ao")) {
            for (Element e : children(ao, "entity")) {
                entities.add(text(e));
            }
        }
        // A component's interface and public attributes are not read here, so its interfaces are
        // not offered to other plug-ins as services, unlike the plug-in framework.
        components = children(root, "component");
        imports = children(root, "component-import");
        rests = children(root, "rest");
        servlets = children(root, "servlet");
        filters = children(root, "servlet-filter");
        webwork = children(root, "webwork1");
        xwork = children(root, "xwork");
        // Only download resources are kept; a web resource's dependency, context and condition
        // elements are not read, unlike the plug-in framework, which resolves dependencies and
        // honours conditions.
        for (Element wr : children(root, "web-resource")) {
            Map<String, String> files = new LinkedHashMap<>();
            for (Element r : children(wr, "resource")) {
                if ("download".equals(r.getAttribute("type"))) {
                    files.put(r.getAttribute("name"), r.getAttribute("location"));
                }
            }
            downloads.put(key + ":" + wr.getAttribute("key"), files);
        }
    }

    public static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    public static Element first(Element parent, String tag) {
        List<Element> list = children(parent, tag);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    /** The attribute, else the texts of the child elements of that name. */
    public static List<String> values(Element e, String name) {
        List<String> list = new ArrayList<>();
        if (!e.getAttribute(name).isEmpty()) {
            list.add(e.getAttribute(name));
        }
        for (Element c : children(e, name)) {
            list.add(text(c));
        }
        return list;
    }
}
