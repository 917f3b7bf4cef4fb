package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 持久层实体对应 middle_server
 * 中间服务器地址信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MiddleServerBean {
    /**
     * 标识
     */
    private int id;
    /**
     * 中间服务器地址
     */
    private String middleUrl;
    /**
     * 最后一次修改的时间
     */
    private long lastTime;
}
