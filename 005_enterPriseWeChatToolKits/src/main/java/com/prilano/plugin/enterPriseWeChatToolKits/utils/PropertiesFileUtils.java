/*
 * Reads and writes two properties files kept in one directory: the main settings and the tokens.
 * Each read reloads its file from disk. Each write reloads the file, sets one key and rewrites the
 * whole file. load and store are synchronized on the class, so writers in this JVM never
 * interleave. The other classes here read secret, sCorpID, weChatApiBaseUrl and sqliteDbPath
 * through getValueByKey.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 读写配置文件 weChatToolKits.properties（与 Spring 的 ${...} 占位符读取的是同一个文件）。
 * 文件位置：系统属性 weChatToolKits.settings，否则为 classpath 下的 weChatToolKits.properties。
 * Token 另存于同目录下的 weChatToolKitsToken.properties。
 */
public class PropertiesFileUtils {

    private static final Logger log = Logger.getLogger(PropertiesFileUtils.class);

    public static final String SETTINGS_NAME = "weChatToolKits.properties";

    private static final String TOKEN_NAME = "weChatToolKitsToken.properties";

    /**
     * 配置文件
     */
    public static File getSettingsFile() {
        // A non-empty system property takes precedence over the classpath lookup.
        String path = System.getProperty("weChatToolKits.settings");
        if (path != null && !path.isEmpty()) {
            return new File(path);
        }
        // When the resource is absent, url is null and the resulting NullPointerException is
        // reported as IllegalStateException.
        URL url = PropertiesFileUtils.class.getClassLoader().getResource(SETTINGS_NAME);
        try {
            return new File(url.toURI());
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalStateException("settings file " + SETTINGS_NAME + " not found", e);
        }
    }

    private static File getTokenFile() {
        // The token file always sits next to the settings file, wherever that was resolved.
        return new File(getSettingsFile().getParentFile(), TOKEN_NAME);
    }

    public static String getValueByKey(String key) {
        return load(getSettingsFile()).getProperty(key);
    }

    public static boolean createOrUpdate(String key, String value) {
        return store(getSettingsFile(), key, value);
    }

    public static String getValueByKeyToken(String key) {
        return load(getTokenFile()).getProperty(key);
    }

    public static boolean createOrUpdateToken(String key, String value) {
        return store(getTokenFile(), key, value);
    }

    public static Map<String, Object> getProperties2map() {
        Map<String, Object> map = new HashMap<>();
        // Values are copied as loaded, so every entry is a String.
        load(getSettingsFile()).forEach((k, v) -> map.put(k.toString(), v));
        return map;
    }

    private static synchronized Properties load(File file) {
        Properties properties = new Properties();
        // A missing file yields empty Properties, so lookups return null instead of failing; a
        // read error is logged and returns what was loaded.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                log.error("read " + file + " failed", e);
            }
        }
        return properties;
    }

    private static synchronized boolean store(File file, String key, String value) {
        // Reloading first keeps all other keys; a null value is stored as an empty string.
        Properties properties = load(file);
        properties.setProperty(key, value == null ? "" : value);
        try (OutputStream out = new FileOutputStream(file)) {
            // The rewrite drops the file's own comments and key order and adds a date comment
            // line.
            properties.store(out, null);
            return true;
        } catch (IOException e) {
            log.error("write " + file + " failed", e);
            return false;
        }
    }
}
