/*
 * Keeps one notification token in the global plugin settings and creates it on first use, so every
 * later call returns the same stored value.
 */
package com.prilano.plugin.DueDateReminder.manager;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * 调用企业微信插件（WeChat Work for Confluence）接口时使用的 weChatNotiToken。
 * 两个插件通过全局 PluginSettings 共用同一个值：没有时生成一个并保存，企业微信插件按此值校验请求头。
 */
public class DsdTokenManager {

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /** 全局设置中 token 的键 */
    public static final String TOKEN_KEY = "com.prilano.confluence.plugin.weChat-CF.weChatNotiToken";

    private final PluginSettingsFactory pluginSettingsFactory;

    public DsdTokenManager(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * The method is synchronized so that two first calls on this instance cannot each generate and
     * store a different token, with the later put replacing a token the first caller already
     * handed out.
     */
    public synchronized String getToken() {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        Object token = pluginSettings.get(TOKEN_KEY);
        if (token == null || token.toString().isEmpty()) {
            // A random UUID with its dashes removed, which leaves 32 hex characters.
            token = UUID.randomUUID().toString().replace("-", "");
            pluginSettings.put(TOKEN_KEY, token);
            LOGGER.info("weChatNotiToken 已生成");
        }
        return token.toString();
    }
}
