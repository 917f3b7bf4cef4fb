/*
 * Holds plugin metadata (version, artifactId, release date, name) in static fields that start with
 * defaults. setPluginInfoByAtlassianPlugin overwrites these fields from pom-info elements in the
 * bundled atlassian-plugin.xml. The key builders combine groupIdStr and artifactId, and the
 * versioned one also appends versionStr. Until the loader has run, every getter and key builder
 * works from the default values.
 */
package com.prilano.plugin.DueDateReminder.utils;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@Slf4j
public class PluginParseUtil {

    private static final String CONNECTOR = "connector-CF";
    private static final String DING_DING = "dingding-conf";

    public static final String CONNECTOR_APP = "connector";

    /**
     * versionStr is the version with its dots removed and is used as a module key suffix;
     * versionDotStr keeps the dotted form. Both stay empty until a version entry is loaded.
     */
    private static String versionStr = "";
    private static String versionDotStr = "";
    private static String artifactId = "weChat-CF";
    private static String groupIdStr = "com.prilano.confluence.plugin";
    private static String pluginReleaseDate = "2020-01-01";
    private static String pluginName = "";

    public static String getPluginName() {
        return pluginName;
    }

    public static String getVersionDotStr() {
        return versionDotStr;
    }

    public static String getVersionStr() {
        return versionStr;
    }

    public static String getArtifactId() {
        return artifactId;
    }

    public static String getPluginReleaseDate() {return pluginReleaseDate;}

    /**
     * 获得当前插件key
     */
    public static String getPluginKey() {
        // Example: with the defaults this gives "com.prilano.confluence.plugin.weChat-CF".
        return String.format("%s.%s", groupIdStr, artifactId);
    }

    /**
     * 获得当前插件下某一个模块的带版本号的完成key
     */
    public static String geModuleCompleteKey(String key) {
        // With the default group and artifact, key "reminder" and version "1.2.3" give versionStr
        // "123". The result is "com.prilano.confluence.plugin.weChat-CF:reminder123".
        return String.format("%s.%s:%s%s", groupIdStr, artifactId, key, versionStr);
    }

    /**
     * 获取同一个插件下的资源key（js, css, soy资源）
     */
    public static String geModuleCompleteResource(String key) {
        // This is the same as the versioned key but without a version suffix, e.g.
        // "com.prilano.confluence.plugin.weChat-CF:key".
        return String.format("%s.%s:%s", groupIdStr, artifactId, key);
    }

    /**
     * 从atlassian-plugin.xml获取插件信息
     */
    public static void setPluginInfoByAtlassianPlugin() {
        log.info(">>>>> setPluginInfoByAtlassianPlugin...");
        try {
            // The file is read from the root of the plugin's own classpath.
            InputStream is = PluginParseUtil.class.getResourceAsStream("/atlassian-plugin.xml");
            if (null != is) {
                // Jsoup parses the XML as HTML with an empty base URI, and the select matches
                // pom-info elements by tag name anywhere in the document.
                Document doc = Jsoup.parse(is, "UTF-8", "");
                Elements pomInfoElements = doc.select("pom-info");
                if (pomInfoElements != null) {
                    for (Element element: pomInfoElements) {
                        if (element != null) {
                            String name = element.attr("name");
                            String value = element.text().trim();
                            // An entry is skipped when its name is empty or its trimmed text is
                            // empty, so whitespace-only values never overwrite a default.
                            if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value)) {
                                setPluginAttribute(name, value);
                            }
                        }
                    }
                }
            } else {
                // When the file is missing, the error is logged and every field keeps its default.
                log.error("String parsed from atlassian-plugin.xml is empty!!!");
            }
        } catch (IOException e) {
            // An IOException from reading is rethrown unchecked, so it propagates to the caller.
            throw new RuntimeException(e);
        }
    }

    private static void setPluginAttribute(String key, String value) {
        // Names other than these four are ignored. groupIdStr has no case, so it always stays at
        // its default.
        switch(key) {
            case "version":
                PluginParseUtil.versionDotStr = value;
                // For example, "2.10.1" becomes "2101", while versionDotStr keeps "2.10.1".
                PluginParseUtil.versionStr = value.replace(".", "");
                break;
            case "artifactId":
                PluginParseUtil.artifactId = value;
                break;
            case "pluginReleaseDate":
                PluginParseUtil.pluginReleaseDate = value;
                break;
            case "pluginName":
                PluginParseUtil.pluginName = value;
                break;
        }
    }
}
