/*
 * Stores requirement beans in REQUIREMENT_ENTITY keyed by business number and reads them back.
 * Data moves between bean and entity by property copy in both directions.
 */
package com.prilano.plugin.doubletools.ao.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.prilano.plugin.doubletools.ao.entity.RequirementEntity;
import com.prilano.plugin.doubletools.ao.service.RequirementService;
import com.prilano.plugin.doubletools.rest.bean.RequirementBean;

import java.beans.ConstructorProperties;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.BeanUtils;

public class RequirementServiceImpl implements RequirementService {
    //    Active Object
    private final ActiveObjects ao;

    @Override
    public void create(RequirementBean requirementBean) {
        // A business number that is already present makes the call a no-op, and the existing row
        // is not updated.
        if (exited(requirementBean.getBusNo())) {
            return;
        }
        // BUS_NO is set at insert so the unique column is filled before the other properties are
        // copied.
        DBParam param = new DBParam("BUS_NO", requirementBean.getBusNo());
        final RequirementEntity requirementEntity = ao.create(RequirementEntity.class, param);

        BeanUtils.copyProperties(requirementBean, requirementEntity);
        requirementEntity.save();

    }

    /**
     * Queries rows with the given business number and returns true when at least one exists.
     */
    private boolean exited(String uniqueId) {
        RequirementEntity[] requirementEntities = ao.find(RequirementEntity.class, Query.select().where(
                "BUS_NO = ?", uniqueId
        ));

        return requirementEntities.length > 0;
    }

    @Override
    public RequirementBean getByBusNo(String busNo) {
        RequirementEntity[] requirementEntities = ao.find(RequirementEntity.class, Query.select().where(
                "BUS_NO = ?", busNo
        ));

        // The first match is copied into a new bean, and no match returns null.
        if (requirementEntities.length > 0) {
            RequirementBean target = new RequirementBean();
            BeanUtils.copyProperties(requirementEntities[0], target);

            return target;
        }
        return null;
    }

    @ConstructorProperties("ao")
    public RequirementServiceImpl(ActiveObjects ao) {
        this.ao = ao;
    }
}
