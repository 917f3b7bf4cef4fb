/*
 * Holds the default titles and bodies for email and enterprise WeChat messages in English, Chinese
 * and Japanese, read through getConfigValue. The language and channel of each text show only in
 * its constant's name. In each language the title repeats the first line of the body, and each
 * body ends with the space and page placeholder tokens listed in EmailReceiverEnum.
 */
package com.prilano.plugin.DueDateReminder.constants;

import lombok.Getter;

public enum TemplateEnum {

    // 默认国际化邮件模板标题
    DEFAULT_EMAIL_TITLE("Your work will be due soon"),
    // 默认国际化邮件模板内容
    DEFAULT_EMAIL_CONTENT("Your work will be due soon\\n\\nConfluence space: ${spaceName}\\nConfluence page: ${pageName}"),
    // 默认国际化企业微信模板标题
    DEFAULT_ENTERPRISE_TITLE("Your work will be due soon"),
    // 默认国际化企业微信模板内容
    DEFAULT_ENTERPRISE_CONTENT("Your work will be due soon\\n\\nConfluence space: ${spaceName}\\nConfluence page: ${pageName}"),
    // 默认中文邮件模板标题
    ZH_EMAIL_TITLE("您有即将到期的待办事项"),
    // 默认中文邮件模板内容
    ZH_EMAIL_CONTENT("您有即将到期的待办事项\\n\\nConfluence 空间：${spaceName}\\nConfluence 页面：${pageName}"),
    // 默认中文企业微信模板标题
    ZH_ENTERPRISE_TITLE("您有即将到期的待办事项"),
    // 默认中文企业微信模板内容
    ZH_ENTERPRISE_CONTENT("您有即将到期的待办事项\\n\\nConfluence 空间：${spaceName}\\nConfluence 页面：${pageName}"),
    // 默认日文邮件模板标题
    JP_EMAIL_TITLE("期限切れが近づいているやることアイテムがあります"),
    // 默认日文邮件模板内容
    JP_EMAIL_CONTENT("期限切れが近づいているやることアイテムがあります\\n\\nConfluence space：${spaceName}\\nConfluence page：${pageName}"),
    // 默认日文企业微信模板标题
    JP_ENTERPRISE_TITLE("期限切れが近づいているやることアイテムがあります"),
    // 默认日文企业微信模板内容
    JP_ENTERPRISE_CONTENT("期限切れが近づいているやることアイテムがあります\\n\\nConfluence space：${spaceName}\\nConfluence page：${pageName}");

    @Getter
    private final String configValue;

    TemplateEnum(String configValue) {
        this.configValue = configValue;
    }
}
