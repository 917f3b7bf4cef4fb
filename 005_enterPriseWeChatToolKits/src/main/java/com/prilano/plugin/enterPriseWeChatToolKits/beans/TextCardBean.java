package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import lombok.Data;

/**
 * 企业微信文本卡片消息
 */
@Data
public class TextCardBean {
    private String title;
    private String description;
    private String url;
    private String btntxt;
}
