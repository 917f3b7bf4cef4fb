/*
 * Runs three single-row Active Objects lookups, each inside the given TransactionTemplate. Two
 * read GlobalConfigEntity rows by config type, using the email-template and enterprise-content
 * keys, and one reads a ContentConfigEntity by ID. Each builds a Query with a "column = ?" clause,
 * takes the first match and returns null when nothing matches, so callers must handle null.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.constants.GlobalConfigEnum;

import net.java.ao.Query;

public class ContentConfigUtils {

    public static GlobalConfigEntity getGlobalConfigTemplate(TransactionTemplate transactionTemplate,
                                                             ActiveObjects ao) {

        return transactionTemplate.execute(() -> {
            // The column name is formatted into the clause text and the config key is bound as the
            // parameter. If several rows share this type, only the first element returned by find
            // is used.
            Query query = Query.select().where(String.format("%s = ?", GlobalConfigEntity.COLUMN.CONFIG_TYPE),
                    GlobalConfigEnum.EMAIL_TEMPLATE.getConfigKey());
            GlobalConfigEntity[] globalConfigEntities = ao.find(GlobalConfigEntity.class, query);
            if (globalConfigEntities.length > 0) {
                return globalConfigEntities[0];
            }
            return null;
        });
    }

    public static ContentConfigEntity getContentConfigById(TransactionTemplate transactionTemplate,
                                                           ActiveObjects ao,
                                                           Long id) {

        return transactionTemplate.execute(() -> {
            // Matching on the ID column means at most one row is expected; an empty result array
            // yields null.
            Query query = Query.select().where(String.format("%s = ?", ContentConfigEntity.COLUMN.ID),
                    id);
            ContentConfigEntity[] contentConfigEntities = ao.find(ContentConfigEntity.class, query);
            if (contentConfigEntities.length > 0) {
                return contentConfigEntities[0];
            }
            return null;
        });
    }

    public static GlobalConfigEntity getGlobalConfigEnterRiseWeChatTemplate(TransactionTemplate transactionTemplate,
                                                             ActiveObjects ao) {

        return transactionTemplate.execute(() -> {
            Query query = Query.select().where(String.format("%s = ?", GlobalConfigEntity.COLUMN.CONFIG_TYPE),
                    GlobalConfigEnum.ENTERPRISE_CONTENT.getConfigKey());
            GlobalConfigEntity[] globalConfigEntities = ao.find(GlobalConfigEntity.class, query);
            if (globalConfigEntities.length > 0) {
                return globalConfigEntities[0];
            }
            return null;
        });
    }

}
