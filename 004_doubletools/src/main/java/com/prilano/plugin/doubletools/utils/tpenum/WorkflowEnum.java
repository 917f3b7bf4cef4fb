/*
 * Each constant holds one OAWorkflow; getByJiraStatusName scans them in declaration order and
 * returns the first whose status name equals the given string.
 */
package com.prilano.plugin.doubletools.utils.tpenum;

import com.prilano.plugin.doubletools.utils.pojo.OAWorkflow;

import org.apache.commons.lang3.StringUtils;

/**
 * 用来表示jira状态流转应该走的哪条流程
 */
public enum WorkflowEnum {
    // 待发布 -> 已发布 = 点击发布
    R01(new OAWorkflow(WorkflowConstants.CR01, WorkflowConstants.CCD, WorkflowConstants.CR02)),
    // 已发布 -> 已发布 = 点击发布
    R02(new OAWorkflow(WorkflowConstants.CR02, "发布", WorkflowConstants.CR02)),
    ;

    private OAWorkflow oaWorkflow;

    WorkflowEnum(OAWorkflow OAWorkflow) {
        this.oaWorkflow = OAWorkflow;
    }

    public static WorkflowEnum getByJiraStatusName(String name) {
        for (WorkflowEnum byJiraStatusName : WorkflowEnum.values()) {
            OAWorkflow oaWorkflow = byJiraStatusName.getOaWorkflow();
            if (StringUtils.equals(oaWorkflow.getStatusName(), name)) {
                return byJiraStatusName;
            }
        }

        // Unmatched names, including null unless an entry's status name is null, end here, so
        // callers must check for null.
        return null;
    }
    public OAWorkflow getOaWorkflow() {
        return oaWorkflow;
    }
}
