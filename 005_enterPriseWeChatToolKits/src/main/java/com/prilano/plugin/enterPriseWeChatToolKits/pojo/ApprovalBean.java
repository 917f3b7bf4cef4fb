package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * jira 服务端通过的审批详情
 */
@NoArgsConstructor
@Data
@XmlAccessorType
public class ApprovalBean {
    /**
     * jira issue id
     */
    private Long issueId;
    /**
     * 审批人
     */
    private String userName;
    /**
     * 已通过,已拒绝,update
     */
    private String approvalType;

}
