/*
 * Stores and looks up WeChatDescEntity rows through Active Objects. addWeChatDesc copies a bean's
 * body and create date into a new row inside a transaction. getWeChatDescEntityById fetches a
 * single row by its ID column.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.plugin.DueDateReminder.ao.WeChatDescEntity;
import com.prilano.plugin.DueDateReminder.ao.service.WeChatDescService;
import com.prilano.plugin.DueDateReminder.bean.WeChatDescBean;

import lombok.AllArgsConstructor;

import net.java.ao.DBParam;
import net.java.ao.Query;

@AllArgsConstructor
public class WeChatDescServiceImpl implements WeChatDescService {
    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;

    @Override
    public WeChatDescEntity addWeChatDesc(WeChatDescBean weChatDescBean) {
        // Creation, both setters and save run inside one transaction callback, and the entity
        // built there is what the caller receives.
        return transactionTemplate.execute(() -> {
            WeChatDescEntity weChatDescEntity = ao.create(WeChatDescEntity.class, new DBParam[0]);
            weChatDescEntity.setBody(weChatDescBean.getBody());
            weChatDescEntity.setCreateDate(weChatDescBean.getCreateDate());
            weChatDescEntity.save();
            return weChatDescEntity;
        });
    }

    @Override
    public WeChatDescEntity getWeChatDescEntityById(Long id) {
        Query query = Query.select().where(String.format("%s = ?", WeChatDescEntity.COLUMN.ID), id);
        WeChatDescEntity[] weChatDescEntities = ao.find(WeChatDescEntity.class, query);
        // When no row has that id the result is null, not an exception, so callers must check for
        // null.
        if(weChatDescEntities.length > 0) {
            return weChatDescEntities[0];
        }
        return null;
    }


}
