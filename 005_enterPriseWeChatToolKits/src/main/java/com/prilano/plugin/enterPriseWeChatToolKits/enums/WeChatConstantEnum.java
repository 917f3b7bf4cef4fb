/*
 * Named string constants for the WeChat handling code: message fields, step and page names,
 * request, field and project keys, status values and two separator characters. Each constant keeps
 * its literal in value, read through getValue, so callers compare and build keys against
 * getValue() rather than the constant name. Several literals differ from their names in case or
 * spelling, so the value, not the name, is what appears in the data.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.enums;

import java.nio.charset.StandardCharsets;

public enum WeChatConstantEnum {
    CONTENT("Content"),
    FROM_USER_NAME("FromUserName"),
    STEP("step"),
    HOME_PAGE("homePage"),
    PROMPTING("prompting"),
    REQUEST_TYPE_LIST("requestTypeList"),
    REQUEST_TYPE("requestType"),
    FIELD_VALUES("fieldValues"),
    CHARACTER_("#"),
    CHARACTER_RETURN("*"),
    JIRA_FIELD("jiraField"),
    TYPE("type"),
    PORTAL_ID("portalId"),
    REQUEST_TYPE_ID("requestTypeId"),
    PRIORITY("priority"),
    USER_NAME("userName"),
    FIELD_TYPE("fieldType"),
    ID("id"),
    STATUS("status"),
    /**
     * The status is held as the string "200", so compare it with string equality, not as a number.
     */
    STATUS_200("200"),
    VALUES("values"),
    MSG("msg"),
    REQUEST_ID("requestId"),
    KNOWLEDGE_BASE("knowledgebase"),
    TITLE("title"),
    APP_LINK_URL("appLinkUrl"),
    DETAIL_NAME("detailname"),
    QUICK_TYPE("quickType"),
    RESULTS("results"),
    TITLE_NAME("titleName"),
    /**
     * Lower-case counterpart of CONTENT; the two differ only in the case of the first letter.
     */
    L_CONTENT("content"),
    SERVICE_DESK_ID("serviceDeskId"),
    ISSUE_TYPE_ID("issueTypeId"),
    PROJECT_ID("projectId"),
    FIELD_NAME("fieldName"),
    TARGET_PROJECT("targetProject"),
    PROJECT("project"),
    NAME("name"),
    REQUEST_TYPE_BEANS("requestTypeBeans"),
    REQUIRED("required"),
    JIRA_SCHEMA("jiraSchema"),
    CUSTOM("custom"),
    TEXT_FIELD("textfield"),
    TEXT_AREA("textarea"),
    PORTALS("portals"),
    IS_PORTAL("isPortal"),
    GROUP_AND_TYPE("groupAndType"),
    GROUP("group"),
    QUICK_CREATE("quickCreate"),
    TEXT("text"),
            ;

    private String value;

    WeChatConstantEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Standalone entry point that prints the name of the UTF-8 charset.
     */
    public static void main(String [] args){
        String s = KNOWLEDGE_BASE.getValue();
        System.out.println(StandardCharsets.UTF_8.toString());
    }
}
