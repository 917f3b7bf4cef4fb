/*
 * Stores key/value global settings as GlobalSettingEntity rows through the ao helper inherited
 * from BaseService, reading them with its findLogical lookup. Reads select one key, a
 * comma-separated key list, all rows, or the children of a parent key. addGlobalSetting creates a
 * row inside a Jira transaction. updateGlobalSetting overwrites the first row with the bean's key
 * and falls back to addGlobalSetting when there is none. initializeGlobalSetting uses
 * getAllGlobalSetting and addGlobalSetting to insert a row for each GlobalSettingEnum key not yet
 * stored, filled from the enum's defaults.
 */
package com.prilano.plugin.teamBase.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.transaction.Transaction;
import com.atlassian.jira.transaction.Txn;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.prilano.jira.plugin.common.ao.DBParamBuilder;
import com.prilano.plugin.teamBase.ao.entity.GlobalSettingEntity;
import com.prilano.plugin.teamBase.constant.GlobalSettingEnum;
import com.prilano.plugin.teamBase.rest.vo.GlobalSettingBean;
import com.prilano.plugin.teamBase.service.GlobalSettingService;
import com.prilano.plugin.teamBase.service.base.BaseService;
import com.prilano.plugin.teamBase.util.convert.GlobalSettingConvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Service;

@Service
public class GlobalSettingServiceImpl extends BaseService<GlobalSettingEntity> implements GlobalSettingService {

    @Inject
    public GlobalSettingServiceImpl(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    @Override
    public GlobalSettingEntity getGlobalSettingByKey(String key) {
        Query query = Query.select().where(GlobalSettingEntity.COLUMN.KEY + " = ?", key);
        GlobalSettingEntity[] globalSetting = this.ao.findLogical(GlobalSettingEntity.class, query);
        // If several rows share the key, only the first returned is used; the query sets no order,
        // so which one that is depends on the database.
        if (globalSetting.length > 0) {
            return globalSetting[0];
        }
        return null;
    }

    @Override
    public GlobalSettingEntity[] getGlobalSettingsByKeys(String keys) {
        // The raw string is parsed here so that each key can be bound as its own parameter instead
        // of being pasted into the SQL.
        List<String> keyList = splitInList(keys);
        // Returning early avoids building "KEY in ()", which is not valid SQL.
        if (keyList.isEmpty()) {
            return new GlobalSettingEntity[0];
        }
        // One placeholder per key, e.g. three keys give "?, ?, ?" and the clause "KEY in (?, ?,
        // ?)" with the keys bound in list order.
        String placeholders = String.join(", ", Collections.nCopies(keyList.size(), "?"));
        Query query = Query.select().where(String.format("%s in (%s)", GlobalSettingEntity.COLUMN.KEY, placeholders), keyList.toArray());
        return this.ao.findLogical(GlobalSettingEntity.class, query);
    }

    /**
     * Splits a comma-separated list where single quotes group text, so commas and spaces inside
     * quotes are kept, a doubled quote inside quotes yields one literal quote, whitespace outside
     * quotes is dropped and empty items are skipped. Example: "a, 'b,c', 'it''s'" gives [a, b,c,
     * it's]: "a" is closed by the first comma, the space is skipped, the quoted "b,c" keeps its
     * comma, and "''" inside the last quotes adds a single quote. An unclosed quote keeps
     * everything after it, commas included, in the last item.
     */
    private static List<String> splitInList(String values) {
        List<String> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < values.length(); i++) {
            char c = values.charAt(i);
            if (c == '\'') {
                // A doubled quote is only an escape while quoted; outside quotes, "''" opens and
                // closes at once and adds nothing.
                if (quoted && i + 1 < values.length() && values.charAt(i + 1) == '\'') {
                    current.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                // Empty items are dropped, so "a,,b" yields two keys and a quoted empty item ''
                // yields none.
                if (current.length() > 0) {
                    result.add(current.toString());
                }
                current.setLength(0);
            } else if (quoted || !Character.isWhitespace(c)) {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }

    @Override
    public GlobalSettingEntity addGlobalSetting(GlobalSettingBean globalSettingBean) {

        // Creation runs in its own transaction; if create throws before commit, the finally block
        // rolls it back.
        final Transaction txn = Txn.begin();
        try {
            // All four columns are written from the bean, so a null parent key or disabled flag is
            // passed on as it is.
            DBParam[] dbParams =  new DBParamBuilder()
                    .append(GlobalSettingEntity.COLUMN.KEY, globalSettingBean.getKey())
                    .append(GlobalSettingEntity.COLUMN.VALUE, globalSettingBean.getValue())
                    .append(GlobalSettingEntity.COLUMN.PARENT_KEY, globalSettingBean.getParentKey())
                    .append(GlobalSettingEntity.COLUMN.DISABLED, globalSettingBean.getDisabled())
                    .build();

            final GlobalSettingEntity globalSettingEntity = this.ao.create(GlobalSettingEntity.class, dbParams);
            txn.commit();
            return globalSettingEntity;
        } finally {
            txn.finallyRollbackIfNotCommitted();
        }
    }

    @Override
    public GlobalSettingEntity updateGlobalSetting(GlobalSettingBean globalSettingBean) {
        Query query = Query.select().where(String.format("%s = ?", GlobalSettingEntity.COLUMN.KEY), globalSettingBean.getKey());
        GlobalSettingEntity[] globalSettings = this.ao.findLogical(GlobalSettingEntity.class, query);
        if (globalSettings.length > 0) {
            GlobalSettingEntity globalSetting = globalSettings[0];
            // The bean is applied to the first row found for the key and then saved, so other rows
            // with the same key stay unchanged.
            globalSettingBean.setValue(globalSettingBean.getValue());
            GlobalSettingConvert.convert2Entity(globalSetting, globalSettingBean);
            globalSetting.save();
            return globalSetting;
        } else {
            // When no row exists the setting is created instead; only key, value and disabled are
            // carried over, not the parent key.
            GlobalSettingBean bean = new GlobalSettingBean();
            bean.setKey(globalSettingBean.getKey());
            bean.setValue(globalSettingBean.getValue());
            bean.setDisabled(globalSettingBean.getDisabled());
            return addGlobalSetting(bean);
        }
    }

    @Override
    public GlobalSettingEntity[] getAllGlobalSetting() {

        // An empty select has no filter, so this returns every row findLogical yields.
        return this.ao.findLogical(GlobalSettingEntity.class, Query.select());
    }

    @Override
    public void initializeGlobalSetting() {
        GlobalSettingEntity[] allGlobalSetting = getAllGlobalSetting();
        Map<String, GlobalSettingEntity> allGlobalSettingKey = new HashMap<>();
        // Rows are indexed by key only to test presence; if two rows share a key, the later one
        // replaces the earlier in the map.
        for (GlobalSettingEntity globalSettingEntity : allGlobalSetting) {
            allGlobalSettingKey.put(globalSettingEntity.getKey(), globalSettingEntity);
        }

        GlobalSettingEnum[] globalSettingKeys = GlobalSettingEnum.values();

        for (GlobalSettingEnum globalSettingEnum : globalSettingKeys) {

            // Only keys with no stored row are inserted, so calling this again adds no duplicates
            // and leaves existing values as they are; each insert commits on its own.
            if (allGlobalSettingKey.get(globalSettingEnum.getKey()) == null) {
                GlobalSettingBean globalSettingBean = new GlobalSettingBean();
                globalSettingBean.setDisabled(GlobalSettingEnum.getDisableByKey(globalSettingEnum.getKey()));
                globalSettingBean.setValue(GlobalSettingEnum.getValueByKey(globalSettingEnum.getKey()));
                globalSettingBean.setKey(globalSettingEnum.getKey());
                globalSettingBean.setParentKey(GlobalSettingEnum.getParentKey(globalSettingEnum.getKey()));
                addGlobalSetting(globalSettingBean);
            }
        }

    }

    @Override
    public GlobalSettingEntity[] getChildGlobalSettingByParentKey(String parentKey) {
        // Returns every row whose parent-key column equals the argument; an empty array when there
        // is none.
        Query query = Query.select().where(String.format("%s = ?", GlobalSettingEntity.COLUMN.PARENT_KEY), parentKey);
        GlobalSettingEntity[] globalSettings = this.ao.findLogical(GlobalSettingEntity.class, query);
        return globalSettings;
    }

    @Override
    public GlobalSettingEntity getParentGlobalSettingByChildKey(String childKey) {
       // The parent key comes from GlobalSettingEnum, not from the PARENT_KEY column of the stored
       // child row.
       return getGlobalSettingByKey(GlobalSettingEnum.getParentKey(childKey));
    }
}
