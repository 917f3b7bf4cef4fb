package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 企业微信群聊（appchat/create 的请求体）
 */
@Data
@AllArgsConstructor
public class WeChatGroupChatBean {
    private String name;
    private String owner;
    private List<String> userlist;
}
