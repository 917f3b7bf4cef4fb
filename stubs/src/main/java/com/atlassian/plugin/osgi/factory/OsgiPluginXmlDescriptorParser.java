/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.module.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads an XML descriptor (a plug-in descriptor or a pom): its plugin-info and its top-level elements. */
public class OsgiPluginXmlDescriptorParser {
    private final org.w3c.dom.Element root;

    /**
     * The applicationKeys argument is ignored in this stub, so parseChildModulesFromSource returns
     * every top-level element. The real parser uses the applications to leave out modules that are
     * restricted to other applications.
     */
    public OsgiPluginXmlDescriptorParser(InputStream source, Set<String> applicationKeys) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(source).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot parse descriptor: " + e.getMessage(), e);
        }
    }

    /** The plugin-info: version and params. */
    public PluginInformation getPluginInformation() {
        // This stub fills in only the version and the param entries of plugin-info. The real
        // parser also reads further plugin-info entries, such as the description and the vendor.
        PluginInformation information = new PluginInformation();
        Element info = new DomElement(root).element("plugin-info");
        if (info != null) {
            org.w3c.dom.Element dom = ((DomElement) info).dom;
            for (Node n = dom.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof org.w3c.dom.Element) {
                    org.w3c.dom.Element child = (org.w3c.dom.Element) n;
                    if ("version".equals(child.getTagName())) {
                        information.setVersion(child.getTextContent().trim());
                    } else if ("param".equals(child.getTagName())) {
                        information.addParameter(child.getAttribute("name"), child.getTextContent().trim());
                    }
                }
            }
        }
        return information;
    }

    /** The root's child elements. */
    public List<Element> parseChildModulesFromSource() {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = root.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof org.w3c.dom.Element) {
                elements.add(new DomElement((org.w3c.dom.Element) nodes.item(i)));
            }
        }
        return elements;
    }

    private static final class DomElement implements Element {
        private final org.w3c.dom.Element dom;

        DomElement(org.w3c.dom.Element dom) {
            this.dom = dom;
        }

        @Override
        public String getName() {
            return dom.getLocalName() != null ? dom.getLocalName() : dom.getTagName();
        }

        @Override
        public String getText() {
            return dom.getTextContent().trim();
        }

        @Override
        public Element element(String name) {
            for (Node n = dom.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof org.w3c.dom.Element && name.equals(new DomElement((org.w3c.dom.Element) n).getName())) {
                    return new DomElement((org.w3c.dom.Element) n);
                }
            }
            return null;
        }
    }
}
