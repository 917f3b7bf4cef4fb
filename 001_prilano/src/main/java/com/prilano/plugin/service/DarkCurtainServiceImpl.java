/*
 * Stores and reads key and salt records in the DARK_CURTAIN table through Active Objects.
 * addDarkCurtain copies a bean's key, salt and creation date into a new row. getDarkCurtain
 * returns the first row whose key matches, or null when none does. deleteDarkCurtain removes rows
 * by age, using their CREATE_DATE values.
 */
package com.prilano.plugin.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.plugin.ao.DarkCurtain;
import com.prilano.plugin.bean.DarkCurtainBean;

import java.beans.ConstructorProperties;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import net.java.ao.Query;

@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties({"ao","transactionTemplate"})}))
public class DarkCurtainServiceImpl implements DarkCurtainService {

    private final ActiveObjects ao;
    private final TransactionTemplate transactionTemplate;


    @Override
    public void addDarkCurtain(DarkCurtainBean darkCurtainBean) {
        // ao.create inserts the row; the setters that follow only take effect once save() is
        // called.
        final DarkCurtain darkCurtain = ao.create(DarkCurtain.class);
        darkCurtain.setKey(darkCurtainBean.getKey());
        darkCurtain.setSalt(darkCurtainBean.getSalt());
        darkCurtain.setCreateDate(darkCurtainBean.getCreateDate());
        darkCurtain.save();

    }

    @Override
    public void deleteDarkCurtain(String key) {
        // removes all entries created more than three minutes ago
        Date date = new Date();
        // 3*60*1000 = 180000 milliseconds, so a call at 10:05:00 gives a cutoff of 10:02:00.
        long d = 3*60*1000;

        date.setTime(date.getTime() - d);
        // The cutoff is formatted as text in the JVM's default time zone and placed inside the
        // clause, so the database compares CREATE_DATE with this string.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Query query = Query.select()
                .where(String.format("%s < '%s'",
                                DarkCurtain.COLUMN.CREATE_DATE, df.format(date)));

        final DarkCurtain[] darkCurtains = this.ao.find(DarkCurtain.class, query);
        // All matched rows are deleted within one transaction, but the find that selects them runs
        // before it.
        transactionTemplate.execute(() -> {

            for (DarkCurtain d1 : darkCurtains) {
                ao.delete(d1);
            }

            return Boolean.TRUE;
        });

    }

    @Override
    public DarkCurtainBean getDarkCurtain(String key) {

        // The key is bound as a query parameter instead of being formatted into the clause text.
        Query query = Query.select()
                .where(String.format("%s = ?",
                        DarkCurtain.COLUMN.KEY), key);

        DarkCurtain[] darkCurtains = ao.find(DarkCurtain.class,query);
        if (null != darkCurtains && darkCurtains.length > 0) {
            // When several rows share the key, only the first one returned is used, and the query
            // sets no order.
            return new DarkCurtainBean(darkCurtains[0]);
        }
        return null;
    }


}
