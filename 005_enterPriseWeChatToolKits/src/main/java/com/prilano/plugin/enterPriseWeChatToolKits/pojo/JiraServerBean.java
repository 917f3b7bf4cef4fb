package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 持久层实体对应
 * 版本号信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class JiraServerBean {
    /**
     * 标识
     *
     */
    private int id;

    /**
     * Jira服务器所在的IP地址
     */
    private String configInfo;
    /**
     * 最后一次修改该服务器下的常数的时间
     */
    private long lastTime;
    /**
     * 版本号
     */
    private String versionNumber;
}
