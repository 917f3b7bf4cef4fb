/*
 * Reads this plugin's descriptor through the platform PluginAccessor to report whether licensing
 * is switched on or off and to give a compact version string.
 */
package com.prilano.plugin.DueDateReminder.utils.license;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.component.ComponentLocator;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PluginInfo {
    public static final String PLUGIN_KEY = "com.prilano.plugin.DueDateReminder";

    /**
     * Resolved once, when the class loads, through the static ComponentLocator.
     */
    private static final PluginAccessor pluginAccessor = ComponentLocator.getComponent(PluginAccessor.class);

    public static boolean isOffline() {
        Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
        Map<String, String> parameters = plugin.getPluginInformation().getParameters();
        String licenseEnabled = parameters.get("atlassian-licensing-enabled");
        // If the parameter is absent, both isOffline and isOnline return false.
        return StringUtils.equals(licenseEnabled, "false");
    }
    public static boolean isOnline() {
        Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
        Map<String, String> parameters = plugin.getPluginInformation().getParameters();
        String licenseEnabled = parameters.get("atlassian-licensing-enabled");
        return StringUtils.equals(licenseEnabled, "true");
    }

    public static String getVersionStr(){
        Plugin plugin = pluginAccessor.getPlugin(PLUGIN_KEY);
        // Removes every dot, so version "1.2.3" becomes "123".
        return plugin.getPluginInformation().getVersion().replaceAll("\\.","");
    }

}
