/*
 * Reads the plugin's version and licensing flag once, when the class is first loaded, from the
 * plugin registered under PLUGIN_KEY, and exposes them as constants.
 */
package com.prilano.plugin.teamBase.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取插件的一些基本信息的工具类
 */
public class PluginInfo {

    public static final String PLUGIN_KEY = "com.prilano.plugin.teamBase";
    public static final String versionStr;
    public static final boolean isOffline;
    static{
        Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin(PLUGIN_KEY);
        String artifactName = plugin.getPluginArtifact().getName();
        int versionIndexStart = artifactName.lastIndexOf('-');
        int versionIndexEnd = artifactName.lastIndexOf('.');
        // The version is the text between the last '-' and the last '.' of the artifact name, with
        // dots then removed. An artifact named "x-1.2.3.jar" gives "1.2.3" and then "123".
        String version = artifactName.substring(versionIndexStart + 1, versionIndexEnd);
        versionStr = version.replaceAll("\\.", "");
        Map<String, String> parameters = plugin.getPluginInformation().getParameters();
        String licensingEnabled = parameters.get("atlassian-licensing-enabled");
        // isOffline is true unless the parameter is exactly "true", which includes the case where
        // it is absent.
        isOffline = !StringUtils.equals(licensingEnabled, "true");
        if(!isOffline){
        }
    }
    private PluginInfo(){}

}
