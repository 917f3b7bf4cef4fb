/*
 * Persists defect beans through Active Objects, inserting a row only when no row with the same
 * request ID exists. Otherwise the call returns without changing anything.
 */
package com.prilano.plugin.doubletools.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.plugin.doubletools.ao.entity.DefectEntity;
import com.prilano.plugin.doubletools.ao.service.DefectService;
import com.prilano.plugin.doubletools.rest.bean.DefectBean;

import java.beans.ConstructorProperties;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.BeanUtils;

public class DefectServiceImpl implements DefectService {
//    Active Object
    private final ActiveObjects ao;

    @Override
    public void create(DefectBean defectBean) {
        if (exists(defectBean.getRequestId())) {
            return;
        }
        // Setting REQUEST_ID at insert fills the unique column before the bean properties are
        // copied over.
        DBParam param = new DBParam("REQUEST_ID", defectBean.getRequestId());
        final DefectEntity defectEntity = ao.create(DefectEntity.class, param);

        // Copies each property whose name and type match between bean and entity. The copied
        // values are stored only by the save() that follows.
        BeanUtils.copyProperties(defectBean, defectEntity);
        defectEntity.save();
    }

    private boolean exists(String unique) {
        DefectEntity[] defectEntities = ao.find(DefectEntity.class, Query.select().where(
                "REQUEST_ID = ?", unique
        ));
        return defectEntities.length > 0;
    }

    @ConstructorProperties("ao")
        public DefectServiceImpl(ActiveObjects ao) {
            this.ao = ao;
        }
}
