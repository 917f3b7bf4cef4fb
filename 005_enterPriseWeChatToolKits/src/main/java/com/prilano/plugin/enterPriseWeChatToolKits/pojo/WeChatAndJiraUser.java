/*
 * Links a WeChat member to a Jira account, with a binding flag and an approval state, and renders
 * itself as JSON text through toString. Lombok supplies getters, setters and the empty and
 * all-fields constructors, the latter taking arguments in field declaration order.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 描述：企业微信和jira用户结构对应的Bean实体
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class WeChatAndJiraUser {
    private String weChatUserId;
    private String weChatUserName;
    private String weChatMobile;
    private String weChatEmail;
    private List<WeChatDepartment> depts;
    private String userType;
    private int isBind;
    private String jiraUserKey;
    private String jiraUserName;
    private String jiraUserEmail;
    private String jiraAccessToken;
    private Boolean approveState;

    @Override
    public String toString() {
        try {
            // Each department becomes an object holding only its id and name; a null list yields
            // an empty array rather than a missing key.
            JSONArray deptJA = new JSONArray();
            if (this.depts != null) {
                for (WeChatDepartment d : this.depts) {
                    JSONObject deptJO = new JSONObject()
                    .put("id", d.getId())
                    .put("name", d.getName());
                    deptJA.put(deptJO);
                }
            }

            // Null strings are written as empty strings and a null approveState as false, so every
            // key is present in the output. The department list appears under the key weChatDepts,
            // not depts.
            JSONObject jo = new JSONObject()
                    .put("weChatUserId", (this.weChatUserId != null) ? this.weChatUserId : "")
                    .put("weChatUserName", (this.weChatUserName != null) ? this.weChatUserName : "")
                    .put("weChatMobile", (this.weChatMobile != null) ? this.weChatMobile : "")
                    .put("weChatEmail", (this.weChatEmail != null) ? this.weChatEmail : "")
                    .put("weChatDepts", deptJA)
                    .put("userType", (this.userType != null) ? this.userType : "")
                    .put("isBind", this.isBind)
                    .put("jiraUserKey", (this.jiraUserKey != null) ? this.jiraUserKey : "")
                    .put("jiraUserName", (this.jiraUserName != null) ? this.jiraUserName : "")
                    .put("jiraUserEmail", (this.jiraUserEmail != null) ? this.jiraUserEmail : "")
                    .put("jiraAccessToken", (this.jiraAccessToken != null) ? this.jiraAccessToken : "")
                    .put("approveState", (this.approveState != null) ? this.approveState.booleanValue() : false);
            // The org.json library writes compact JSON and does not guarantee key order, so
            // callers should not rely on field order in this text.
            return jo.toString();
        } catch (Throwable ex) {
            throw ex;
        }
    }
}
