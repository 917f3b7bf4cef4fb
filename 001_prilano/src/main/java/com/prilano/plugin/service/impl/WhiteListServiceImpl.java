/*
 * Manages the whitelist of URLs kept as WhiteListEntity rows through Active Objects. It lists
 * every entry as a bean through WhiteListConverter, inserts an entry with a URL and a remark,
 * counts entries by exact URL and deletes by id. addWhiteList does not check for duplicates
 * itself, so a caller can use getWhiteListCountByUrl first to avoid them.
 */
package com.prilano.plugin.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.plugin.ao.WhiteListEntity;
import com.prilano.plugin.bean.WhiteListBean;
import com.prilano.plugin.service.WhiteListService;
import com.prilano.plugin.util.converter.WhiteListConverter;

import java.beans.ConstructorProperties;
import java.util.List;

import net.java.ao.Query;

public class WhiteListServiceImpl implements WhiteListService {

    //region Service

    private final ActiveObjects ao;

    //endregion

    //region Constructors

    @ConstructorProperties("ao")
    public WhiteListServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    //endregion

    //region PublicMethods

    @Override
    public List<WhiteListBean> getAllWhiteListBean() {
        Query query = Query.select();
        WhiteListEntity[] whiteListEntities = ao.find(WhiteListEntity.class, query);
        // A select with no where clause loads the whole table each call.
        return WhiteListConverter.convert2BeanList(whiteListEntities);
    }

    @Override
    public void addWhiteList(WhiteListBean whiteListBean) {
        WhiteListEntity whiteListEntity = ao.create(WhiteListEntity.class);
        whiteListEntity.setUrl(whiteListBean.getUrl());
        whiteListEntity.setRemark(whiteListBean.getRemark());
        whiteListEntity.save();
    }

    @Override
    public int getWhiteListCountByUrl(String url) {
        // Equality is exact, so a URL with and without a trailing slash are counted as different
        // entries.
        Query query = Query.select().where(String.format("%s = ?", WhiteListEntity.COLUMN.URL), url);
        return ao.count(WhiteListEntity.class, query);
    }

    @Override
    public void deleteWhiteListById(int id) {
        Query query = Query.select().where(String.format("%s = ?", WhiteListEntity.COLUMN.ID), id);
        WhiteListEntity[] whiteListEntities = ao.find(WhiteListEntity.class, query);
        // When no row has this id the array is empty, and there is nothing to delete.
        ao.delete(whiteListEntities);
    }

    //endregion
}
