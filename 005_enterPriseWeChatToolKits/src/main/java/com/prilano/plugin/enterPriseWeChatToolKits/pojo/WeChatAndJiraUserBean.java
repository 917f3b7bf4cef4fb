/*
 * Mapping of a stored WeChat and Jira user pairing; unlike WeChatAndJiraUser it keeps approveState
 * as an int and adds id, deptId, displayName and jiraDelTag. Lombok generates accessors, toString
 * and both constructors, the full one following field order.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 描述：企业微信和Jira实体与数据库映射实体
 */
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class WeChatAndJiraUserBean {
    private String weChatUserId;
    private String weChatUserName;
    private String weChatMobile;
    private String weChatEmail;
    private String userType;
    private int isBind;
    private String jiraUserKey;
    private String jiraUserName;
    private String jiraUserEmail;
    private String jiraAccessToken;
    private int approveState;
    private int id;
    private String deptId;
    private String displayName;
    private int jiraDelTag;
    private List<WeChatDepartment> depts;

}
