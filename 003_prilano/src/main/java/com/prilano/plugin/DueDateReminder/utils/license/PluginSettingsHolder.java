/*
 * A Spring component whose constructor copies the injected settings factory and license manager
 * into static fields, letting static utilities reach them. Lombok's @Getter generates static
 * getters that return null until construction.
 */
package com.prilano.plugin.DueDateReminder.utils.license;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PluginSettingsHolder {

    @Getter
    private static PluginSettingsFactory factory;
    @Getter
    private static PluginLicenseManager pluginLicenseManager;

    /**
     * Each construction overwrites the shared static fields with the newly injected services.
     */
    @Autowired
    public PluginSettingsHolder(PluginSettingsFactory factory, PluginLicenseManager pluginLicenseManager) {
        PluginSettingsHolder.factory = factory;
        PluginSettingsHolder.pluginLicenseManager = pluginLicenseManager;
    }

}
