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

/** Reads an XML descriptor: its top-level elements and its plugin-info. */
public class OsgiPluginXmlDescriptorParser {
    private final org.w3c.dom.Element root;

    public OsgiPluginXmlDescriptorParser(InputStream source, Set<String> applicationKeys) {
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot parse the descriptor", e);
        }
    }

    public List<Element> parseChildModulesFromSource() {
        return children(root);
    }

    public PluginInformation getPluginInformation() {
        PluginInformation info = new PluginInformation();
        for (Element e : parseChildModulesFromSource()) {
            if ("plugin-info".equals(e.getName())) {
                for (Node n = ((DomElement) e).node.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if ("version".equals(n.getNodeName())) {
                        info.setVersion(n.getTextContent().trim());
                    } else if ("param".equals(n.getNodeName())) {
                        info.addParameter(((org.w3c.dom.Element) n).getAttribute("name"), n.getTextContent().trim());
                    }
                }
            }
        }
        return info;
    }

    private static List<Element> children(org.w3c.dom.Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof org.w3c.dom.Element) {
                list.add(new DomElement((org.w3c.dom.Element) nodes.item(i)));
            }
        }
        return list;
    }

    private static final class DomElement implements Element {
        private final org.w3c.dom.Element node;

        DomElement(org.w3c.dom.Element node) {
            this.node = node;
        }

        @Override
        public String getName() {
            return node.getNodeName();
        }

        @Override
        public String getText() {
            return node.getTextContent();
        }

        @Override
        public Element element(String name) {
            return children(node).stream().filter(e -> name.equals(e.getName())).findFirst().orElse(null);
        }
    }
}
