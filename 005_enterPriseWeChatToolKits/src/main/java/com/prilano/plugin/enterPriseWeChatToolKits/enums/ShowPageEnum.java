/*
 * Identifies the two configurable pages, the bottom menu (0) and the detail window (1), by index.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.enums;

/**
 * 配置页面的标识
 */
public enum ShowPageEnum {

    // 客户底部菜单
    MAINPAGE(0),
    // 创建详情窗口
    DETIALPAGE(1)
    ;

    private final Integer index;

    ShowPageEnum(Integer index) {
        this.index = index;
    }

    public Integer getIndex() {
        return index;
    }
}
