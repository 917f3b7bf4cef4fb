package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * jira webhook
 */
@Data
public class WebHookBean {
    private String id;
    private String name;
    private String url;
    private List<String> events;
    private Map<String, Object> filters;
    private Boolean excludeBody;
}
