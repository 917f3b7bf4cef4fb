/*
 * Holds seven collaborators passed to its constructor and returns the same references through
 * getters. Code given one BeanFactory can reach the license, Slack config, black-reminder,
 * remind-rule, WeChat-description, plugin-license and secret-key objects without wiring each one
 * itself.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prilano.plugin.DueDateReminder.ao.service.BlackReminderService;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.ao.service.WeChatDescService;
import com.prilano.plugin.DueDateReminder.ao.service.impl.SlackConfigServiceImpl;
import com.prilano.plugin.DueDateReminder.license.LicenseService;
import com.prilano.plugin.DueDateReminder.license.SecretKeyManager;

/**
 * Builds none of these objects; whoever calls the constructor creates them and controls their
 * lifecycle.
 */
public class BeanFactory {


    private final LicenseService licenseService;

    private final SlackConfigServiceImpl slackConfigService;

    private final BlackReminderService blackReminderService;

    private final RemindRuleService remindRuleService;

    private final WeChatDescService weChatDescService;

    /**
     * This license manager comes from the plugin framework library and sits beside the plugin's
     * own LicenseService; both are only stored and returned here.
     */
    private final PluginLicenseManager pluginLicenseManager;

    private final SecretKeyManager secretKeyManager;

    /**
     * No argument is checked, so a null passed here is stored and later returned by its getter.
     * Every field is final, so the set of references cannot change after construction.
     */
    public BeanFactory(LicenseService licenseService,
                       SlackConfigServiceImpl slackConfigService,
                       BlackReminderService blackReminderService,
                       RemindRuleService remindRuleService,
                       WeChatDescService weChatDescService,
                       PluginLicenseManager pluginLicenseManager,
                       SecretKeyManager secretKeyManager) {

        this.licenseService = licenseService;
        this.slackConfigService = slackConfigService;
        this.blackReminderService = blackReminderService;
        this.remindRuleService = remindRuleService;
        this.weChatDescService = weChatDescService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.secretKeyManager = secretKeyManager;
    }

    public LicenseService getLicenseService() {
        return licenseService;
    }

    public SlackConfigServiceImpl getSlackConfigService() {
        return slackConfigService;
    }

    public BlackReminderService getBlackReminderService() {
        return blackReminderService;
    }

    public RemindRuleService getRemindRuleService() {
        return remindRuleService;
    }

    public WeChatDescService getWeChatDescService() {
        return weChatDescService;
    }

    public PluginLicenseManager getPluginLicenseManager() {
        return pluginLicenseManager;
    }

    public SecretKeyManager getSecretKeyManager() {
        return secretKeyManager;
    }
}
