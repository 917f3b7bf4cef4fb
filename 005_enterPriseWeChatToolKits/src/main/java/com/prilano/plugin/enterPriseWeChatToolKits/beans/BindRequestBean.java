/*
 * Lombok-generated data holder linking a WeChat user id to a Jira user's key, name and email, plus
 * a Boolean flag.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BindRequestBean {
    private String  weChatUserId;
    private String  jiraUserKey;
    private String  jiraUserName;
    private String  jiraUserEmail;
    private Boolean userType;
}
