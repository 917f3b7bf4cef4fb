/*
 * Reads the version element from the pom.xml that Maven packages under META-INF, strips its dots
 * and keeps the result in a static field, e.g. "1.2.3" becomes "123".
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads this application's version from the bundled pom.xml and caches it with the dots removed.
 */
public class PomParse {

    private static final Logger log = Logger.getLogger(PomParse.class);

    private static String versionStr = null;

    public static String parseVer() {
        // The value is cached only after a successful parse; a missing resource or parse error
        // returns null, and the next call tries again.
        if (versionStr == null) {
            try (InputStream is = PomParse.class.getResourceAsStream("/META-INF/maven/com.prilano.plugin/weChatToolKits/pom.xml")) {
                if (is == null) {
                    log.error("pom.xml not found on the classpath");
                    return null;
                }
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
                // Only direct children of the root are checked, so versions under parent or
                // dependencies are not read; if several matched, the last would win.
                for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if ("version".equals(node.getNodeName())) {
                        versionStr = node.getTextContent().trim().replace(".", "");
                    }
                }
            } catch (Exception e) {
                log.error("parse pom.xml failed", e);
            }
        }
        return versionStr;
    }
}
