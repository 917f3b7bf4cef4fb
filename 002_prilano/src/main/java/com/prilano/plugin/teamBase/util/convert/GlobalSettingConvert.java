/*
 * Converts between stored global setting records and their REST beans in both directions.
 * convert2Bean copies every field out for display. convert2Entity applies a bean back onto an
 * existing entity as a partial update and stamps the current user and time as modifier data.
 */
package com.prilano.plugin.teamBase.util.convert;

import com.prilano.plugin.teamBase.ao.entity.GlobalSettingEntity;
import com.prilano.plugin.teamBase.rest.vo.GlobalSettingBean;
import com.prilano.plugin.teamBase.util.DsdApp;
import com.prilano.plugin.teamBase.util.DsdHelper;

import java.util.Date;
import java.util.Objects;

public class GlobalSettingConvert {

    public static GlobalSettingBean convert2Bean(GlobalSettingEntity entity) {
        GlobalSettingBean bean = new GlobalSettingBean();
        bean.setId(entity.getID());
        bean.setKey(entity.getKey());
        bean.setDisabled(entity.getDisabled());
        bean.setValue(entity.getValue());
        bean.setParentKey(entity.getParentKey());

        // A missing creator becomes an empty string instead of going through the user name lookup.
        bean.setCreater(entity.getCreator() == null ? "" : DsdHelper.getUserName(entity.getCreator()));
        // Unlike the creator, the modifier is passed through as stored, with no name lookup.
        bean.setModifier(entity.getModifier());
        bean.setModifyTime(entity.getModifyTime());

        return bean;
    }


    public static void convert2Entity(GlobalSettingEntity entity, GlobalSettingBean globalSettingBean){
        // If either argument is null, nothing is written, not even the modifier stamp.
        if(Objects.nonNull(entity) && Objects.nonNull(globalSettingBean)){
            // A null field in the bean means "leave unchanged", so callers can send only the
            // fields they edit.
            if(Objects.nonNull(globalSettingBean.getValue())){
                entity.setValue(globalSettingBean.getValue());
            }

            if(Objects.nonNull(globalSettingBean.getDisabled())){
                entity.setDisabled(globalSettingBean.getDisabled());
            }

            // The modifier key and time are updated even when neither value nor disabled was
            // supplied.
            entity.setModifier(DsdApp.getLoggedInUser().getKey());
            entity.setModifyTime(new Date());
        }
    }
}
