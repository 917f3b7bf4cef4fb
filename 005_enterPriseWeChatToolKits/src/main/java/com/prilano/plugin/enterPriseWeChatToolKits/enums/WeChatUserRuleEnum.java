package com.prilano.plugin.enterPriseWeChatToolKits.enums;

/**
 * 对应两边 USER 的规则
 *
 */
public enum WeChatUserRuleEnum {
    NAME,
    EMAIL
}
