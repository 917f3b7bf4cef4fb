/*
 * Keeps Slack settings, a token and an on/off switch state, as a single Active Objects row.
 * getSlackConfig treats the first row found as the configuration, and addSlackConfig uses it to
 * choose between creating that row and overwriting it, so repeated adds keep one row.
 * updateSlackConfig instead targets a row by the bean's id.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.SlackConfigService;
import com.prilano.plugin.DueDateReminder.bean.SlackConfigBean;

import lombok.RequiredArgsConstructor;

import net.java.ao.Query;

@RequiredArgsConstructor
public class SlackConfigServiceImpl implements SlackConfigService {

    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    @Override
    public SlackConfigEntity getSlackConfig() {
        return transactionTemplate.execute(() -> {
            // No filter is applied, so any row counts, and null means no configuration has been
            // saved yet.
            Query query = Query.select();
            SlackConfigEntity[] slackConfigEntities = ao.find(SlackConfigEntity.class, query);
            if (slackConfigEntities.length > 0) {
                return slackConfigEntities[0];
            }
            return null;
        });

    }

    @Override
    public SlackConfigEntity addSlackConfig(SlackConfigBean slackConfigBean) {
        SlackConfigEntity slackConfig = getSlackConfig();
        if (slackConfig == null) {
            SlackConfigEntity slackConfigEntity = ao.create(SlackConfigEntity.class);
            slackConfigEntity.setToken(slackConfigBean.getToken());
            // A new configuration always starts switched on with state 1, ignoring the bean's
            // switch state.
            slackConfigEntity.setSwitchState(1);
            slackConfigEntity.save();
            return slackConfigEntity;
        } else {
            // An existing row takes both the bean's switch state and its token.
            slackConfig.setSwitchState(slackConfigBean.getSwitchState());
            slackConfig.setToken(slackConfigBean.getToken());
            slackConfig.save();
            return slackConfig;
        }
    }

    @Override
    public SlackConfigEntity updateSlackConfig(SlackConfigBean slackConfigBean) {
        // Returns null for a null bean or for an id that matches no row, without creating
        // anything.
        if (slackConfigBean != null) {
            Query query = Query.select().where(String.format("%s = ?", SlackConfigEntity.COLUMN.ID), slackConfigBean.getId());
            SlackConfigEntity[] slackConfigEntities = ao.find(SlackConfigEntity.class, query);
            if (slackConfigEntities.length > 0) {
                SlackConfigEntity slackConfigEntity = slackConfigEntities[0];
                slackConfigEntity.setToken(slackConfigBean.getToken());
                slackConfigEntity.setSwitchState(slackConfigBean.getSwitchState());
                slackConfigEntity.save();
                return slackConfigEntity;
            }
        }
        return null;
    }
}
