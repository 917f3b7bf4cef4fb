/*
 * Lists the placeholder tokens that message templates may contain, one constant per token.
 * getVariable returns the complete token, including the dollar sign and braces, so that code can
 * look for it as literal text. TemplateEnum's default bodies use the SPACE_NAME and PAGE_NAME
 * tokens.
 */
package com.prilano.plugin.DueDateReminder.constants;

import lombok.Getter;

public enum EmailReceiverEnum {

    // 接收人
    USER("${user}"),
    // 空间名
    SPACE_NAME("${spaceName}"),
    // 页面名
    PAGE_NAME("${pageName}"),
    // 块的URL
    URL("${url}"),
    // 提醒日期
    DATE("${date}"),
    // 空间名
    SPACE("${space}"),
    // 页面名
    PAGE("${page}"),
    // 消息标题
    SLACK_TITLE("${slackTitle}"),
    // 消息顶部文本
    TOP_TEXT("${topText}"),
    // 消息备注
    SLACK_REMARKS("${slackRemarks}"),
    // 消息提醒日期
    SLACK_DUE_DATE("${slackDueDate}"),
    // 消息备注标题
    REMARKS_TITLE("${remarksTitle}"),
    // 空间的URL
    SPACE_URL("${spaceUrl}"),
    // 页面的URL
    PAGE_URL("${pageUrl}"),
    // 块的URL
    BLOCK_URL("${blockUrl}"),
    // 消息提醒
    BLOCK_REMINDER("${blockReminder}"),
    // 不再接收消息
    DONT_REMIND("${dontRemind}");

    @Getter
    private String variable;

    EmailReceiverEnum(String variable) {
        this.variable = variable;
    }
}
