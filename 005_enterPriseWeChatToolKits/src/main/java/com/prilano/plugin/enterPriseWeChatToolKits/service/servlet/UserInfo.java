/*
 * Contract for a user-information refresh task that WeChatUserStart runs on a schedule.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.servlet;

public interface UserInfo {

    void setUserInfo();
}
