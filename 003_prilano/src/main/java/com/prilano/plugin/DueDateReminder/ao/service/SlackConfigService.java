/*
 * Reads, creates and updates the Slack configuration entity from a SlackConfigBean.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.SlackConfigBean;

public interface SlackConfigService {

    public SlackConfigEntity getSlackConfig();

    public SlackConfigEntity addSlackConfig(SlackConfigBean bean);

    public SlackConfigEntity updateSlackConfig(SlackConfigBean bean);
}
