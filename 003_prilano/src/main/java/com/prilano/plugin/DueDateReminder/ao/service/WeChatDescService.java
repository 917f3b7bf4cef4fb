/*
 * Stores a WeChat description from a bean and fetches one by id.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.prilano.plugin.DueDateReminder.ao.WeChatDescEntity;
import com.prilano.plugin.DueDateReminder.bean.WeChatDescBean;

public interface WeChatDescService {

    public WeChatDescEntity addWeChatDesc(WeChatDescBean bean);

    public WeChatDescEntity getWeChatDescEntityById(Long id);
}
