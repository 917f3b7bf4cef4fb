/*
 * Gives Velocity templates one helper, which passes a message key and its arguments to
 * DsdUtil.i18n.
 */
package com.prilano.plugin.DueDateReminder.manager;

import com.prilano.plugin.DueDateReminder.utils.DsdUtil;

/**
 * 模板（.vm）中的 $dsdTempHelper：取国际化文字
 */
public class DsdTempHelper {

    /**
     * 当前用户语言的国际化文字
     */
    public String getText(String key, Object... params) {
        return DsdUtil.i18n(key, params);
    }
}
