/*
 * Pairs each global setting with a config type key and a default value. CUSTOMIZE_TIME_FORMAT,
 * under G1, defaults to an empty string, and GlobalConfigConverter adds a date preview only for
 * G1. The other defaults are i18n keys rather than text. The keys are not unique: both email
 * entries use G2 and both enterprise entries use G3.
 */
package com.prilano.plugin.DueDateReminder.constants;

import lombok.Getter;

public enum GlobalConfigEnum {

    // 自定义日期格式
    CUSTOMIZE_TIME_FORMAT("G1", ""),
    // 邮件模板
    EMAIL_TEMPLATE("G2", "com.prilano.plugin.dueDateReminder.globalConfig.defaultMailBody"),
    // 邮件主题
    EMAIL_SUBJECT("G2", "com.prilano.plugin.dueDateReminder.globalConfig.defaultMailSubject"),
    // 企业微信消息标题
    ENTERPRISE_TITLE("G3", "com.prilano.plugin.dueDateReminder.globalConfig.defaultWeChatTitle"),
    // 企业微信消息内容
    ENTERPRISE_CONTENT("G3", "com.prilano.plugin.dueDateReminder.globalConfig.defaultWeChatContent");

    @Getter
    private String configKey;

    @Getter
    private String configValue;

    GlobalConfigEnum(String configKey, String configValue) {
        this.configKey = configKey;
        this.configValue = configValue;
    }
}
