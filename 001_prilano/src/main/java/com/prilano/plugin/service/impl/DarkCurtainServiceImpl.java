/*
 * Stores, looks up and purges DarkCurtain rows through Active Objects, each row holding a key, a
 * salt and a creation date copied from a DarkCurtainBean. addDarkCurtain writes a new row, and
 * getDarkCurtain returns the first row with a matching key as a bean, or null. deleteDarkCurtain
 * removes rows created more than three minutes ago. All three methods share the injected
 * ActiveObjects handle, while the TransactionTemplate is used only by the purge.
 */
package com.prilano.plugin.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.plugin.ao.DarkCurtain;
import com.prilano.plugin.bean.DarkCurtainBean;
import com.prilano.plugin.service.DarkCurtainService;

import java.beans.ConstructorProperties;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.java.ao.Query;

public class DarkCurtainServiceImpl implements DarkCurtainService {

    //region Services

    private final ActiveObjects ao;

    private final TransactionTemplate transactionTemplate;

    //endregion

    //region Constructors

    @ConstructorProperties({"ao", "transactionTemplate"})
    public DarkCurtainServiceImpl(ActiveObjects ao, TransactionTemplate transactionTemplate) {
        this.ao = ao;
        this.transactionTemplate = transactionTemplate;
    }

    //endregion

    //region PublicMethods

    @Override
    public void addDarkCurtain(DarkCurtainBean darkCurtainBean) {
        // Creates the row first; the setters then fill it and save() writes their values, so
        // leaving out save() would leave these fields unwritten.
        DarkCurtain darkCurtain = ao.create(DarkCurtain.class);
        darkCurtain.setKey(darkCurtainBean.getKey());
        darkCurtain.setSalt(darkCurtainBean.getSalt());
        darkCurtain.setCreateDate(darkCurtainBean.getCreateDate());
        darkCurtain.save();
    }

    /**
     * The key argument is not part of the query, so every row older than the cutoff is removed,
     * whatever its key.
     */
    @Override
    public void deleteDarkCurtain(String key) {
        //取一个三分钟前的时间，删除小于这个时间的密钥
        Date limitDate = new Date();
        // 180000 ms is three minutes, so a call at 10:05:00 gives a cutoff of 10:02:00.
        limitDate.setTime(limitDate.getTime() - 180000);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The cutoff goes into the where clause as formatted text, and the database compares that
        // string with CREATE_DATE.
        Query query = Query.select().where(String.format("%s < '%s'", DarkCurtain.COLUMN.CREATE_DATE, df.format(limitDate)));
        DarkCurtain[] darkCurtains = ao.find(DarkCurtain.class, query);
        // The lookup above runs before this callback, and only the deletes share the one
        // transaction; TRUE is returned just to satisfy the callback's return type.
        transactionTemplate.execute(() -> {
            for (DarkCurtain d:darkCurtains) {
                ao.delete(d);
            }
            return Boolean.TRUE;
        });
    }

    @Override
    public DarkCurtainBean getDarkCurtain(String key) {
        // The key is bound as a parameter; if several rows share it, the result is whichever row
        // the database returns first.
        Query query = Query.select().where(String.format("%s = ?", DarkCurtain.COLUMN.KEY), key);
        DarkCurtain[] darkCurtains = ao.find(DarkCurtain.class, query);
        // Null is returned when no row matches, so callers must check for it.
        if (darkCurtains != null && darkCurtains.length > 0){
            return new DarkCurtainBean(darkCurtains[0]);
        }
        return null;
    }

    //endregion
}
