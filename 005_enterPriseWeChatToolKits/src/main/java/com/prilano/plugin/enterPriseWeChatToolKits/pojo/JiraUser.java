/*
 * Mutable record of one user's fields, with getters, setters, equals/hashCode, toString and both
 * constructors generated by Lombok.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 描述：jira用户实体Bean（插件 jiraUser 接口返回的数据）
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class JiraUser {
    private String userKey;
    private String avatar;
    private String userName;
    private String displayName;
    private String email;
    /**
     * Lombok drops the "is" prefix for this boolean, so its accessors are isCustomer() and
     * setCustomer().
     */
    private boolean isCustomer;
}
