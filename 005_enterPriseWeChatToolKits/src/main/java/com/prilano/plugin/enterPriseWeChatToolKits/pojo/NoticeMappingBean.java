/*
 * One issue-and-user notification switch with Lombok accessors; status is boxed, so it may be
 * null.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import lombok.Data;

/**
 * 描述：请求的通知开关（工单、用户、状态 1-打开）
 */
@Data
public class NoticeMappingBean {
    private String issueId;
    private String userKey;
    private Integer status;
}
