/*
 * Maps each page of the plugin to the view name returned by getName; for example, BINDPAGE gives
 * "bindPage" and AUDITING gives "userAuditing".
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

public enum PageEnum {
    MAININDEX("mainIndex"),
    BINDPAGE("bindPage"),
    LOGIN("login"),
    MAINPAGE("mainPage"),
    ERROR("error"),
    APPLYING("applying"),
    AUDITING("userAuditing"),
    WARNING("warning");
    private final String pageName;

    PageEnum(String pageName) {
        this.pageName = pageName;
    }

    public String getName() {
        return pageName;
    }

}
