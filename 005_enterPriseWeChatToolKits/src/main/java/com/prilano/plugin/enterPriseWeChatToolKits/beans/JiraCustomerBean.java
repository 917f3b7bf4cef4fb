package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import com.alibaba.fastjson.JSON;

import lombok.Data;

/**
 * 服务台客户：toString 为 servicedeskapi/customer 的请求体
 */
@Data
public class JiraCustomerBean {
    private String email;
    private String displayName;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
