/*
 * Builds the reminder-settings bean that says which channels are on. Each of the two global
 * content templates counts as enabled when the "enable" entry of its config value is true. Slack
 * counts as enabled when its stored config exists and has switch state 1. A missing template or
 * Slack config reads as off instead of failing.
 */
package com.prilano.plugin.DueDateReminder.manager;

import com.atlassian.json.jsonorg.JSONObject;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.SlackConfigService;
import com.prilano.plugin.DueDateReminder.bean.ReminderConfigBean;
import com.prilano.plugin.DueDateReminder.converter.GlobalConfigConverter;
import com.prilano.plugin.DueDateReminder.utils.Utils;

import lombok.AllArgsConstructor;

/**
 * Which reminder channels are switched on: email (G2 template "enable"), chat (G3 template
 * "enable") and Slack (switch state 1).
 */
@AllArgsConstructor
public class DsdReminderManager {

    private final ContentConfigService contentConfigService;
    private final SlackConfigService slackConfigService;

    public ReminderConfigBean getReminderConfig() {
        ReminderConfigBean reminderConfigBean = new ReminderConfigBean();
        reminderConfigBean.setEmailEnabled(isEnabled(contentConfigService.getGlobalConfigTemplate()));
        reminderConfigBean.setWeChatEnabled(isEnabled(contentConfigService.getGlobalConfigEnterRiseWeChatTemplate()));
        SlackConfigEntity slackConfig = slackConfigService.getSlackConfig();
        // Integer.valueOf(1).equals avoids unboxing, so a null switch state reads as off instead
        // of throwing.
        reminderConfigBean.setSlackEnabled(slackConfig != null && Integer.valueOf(1).equals(slackConfig.getSwitchState()));
        return reminderConfigBean;
    }

    private boolean isEnabled(GlobalConfigEntity globalConfigEntity) {
        if (globalConfigEntity == null) {
            return false;
        }
        JSONObject configValue = Utils.getConfigValueProperty(GlobalConfigConverter.convert2Bean(globalConfigEntity));
        // Accepts either a boolean true or the text "true", so a value stored as a string also
        // counts as enabled.
        return Boolean.TRUE.equals(configValue.get("enable")) || "true".equals(String.valueOf(configValue.get("enable")));
    }
}
