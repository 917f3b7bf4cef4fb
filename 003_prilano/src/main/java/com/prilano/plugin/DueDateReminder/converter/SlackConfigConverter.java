/*
 * Copies a SlackConfigEntity's ID (widened from int to long), switch state and token unchanged
 * into a new SlackConfigBean.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.SlackConfigBean;

public class SlackConfigConverter {

    public static SlackConfigBean convertBean(SlackConfigEntity slackConfigEntity) {
        SlackConfigBean slackConfigBean = new SlackConfigBean();
        slackConfigBean.setId((long) slackConfigEntity.getID());
        slackConfigBean.setSwitchState(slackConfigEntity.getSwitchState());
        slackConfigBean.setToken(slackConfigEntity.getToken());
        return slackConfigBean;
    }
}
