/*
 * Shared text constants, each pairing a Chinese and an English workflow status label.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

/**
 * 项目常量
 *
 */

public interface Constants {

    // 字段 工作流状态
    String WORKFLOW_STATUS_CANCELED = "已取消,canceled";
    String WORKFLOW_STATUS_RESOLVED = "已解决,resolved";

}
