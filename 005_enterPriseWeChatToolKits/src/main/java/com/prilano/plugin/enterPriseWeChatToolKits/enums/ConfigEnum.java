package com.prilano.plugin.enterPriseWeChatToolKits.enums;

/**
 * 获取配置的枚举类
 */
public enum ConfigEnum {

    // 企业ID
    CROPID("sCorpID"),
    // 应用 id
    AGENTID("agentID"),
    // 应用密钥
    SECRET("secret"),
    // JIRA 的 base URL
    JIRABASEURL("jiraBaseUrl"),
    // CONF 的 base URL
    CONFLUENCEBASEURL("confluenceBaseUrl"),
    // jira CF AOUT 的 key
    COMSUMERKEY("consumerKey"),
    // jira CF AOUT 的私钥
    COMSUMERKEYPRIVATEKEY("consumerPrivateKey")
    ;

    private final String key;

    ConfigEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
