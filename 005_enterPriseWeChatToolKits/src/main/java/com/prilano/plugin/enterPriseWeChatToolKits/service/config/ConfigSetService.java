/*
 * Declares one no-argument action with no result, implemented by ConfigSetServiceImpl.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.config;

public interface ConfigSetService {
    void setConfigInfo();
}
