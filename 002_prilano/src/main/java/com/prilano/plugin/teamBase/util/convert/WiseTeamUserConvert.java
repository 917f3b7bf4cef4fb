/*
 * Copies a stored team membership record into its REST bean, covering the team id, view and
 * manager flags, type and value, and audit fields.
 */
package com.prilano.plugin.teamBase.util.convert;

import com.prilano.plugin.teamBase.ao.entity.WiseTeamUserEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamUserBean;

public class WiseTeamUserConvert {
    /**
     * The private constructor means the class is only used through its static method.
     */
    private WiseTeamUserConvert() {

    }

    public static WiseTeamUserBean convert2Bean(WiseTeamUserEntity wiseTeamUserEntity) {
        WiseTeamUserBean wiseTeamUserBean = new WiseTeamUserBean();
        wiseTeamUserBean.setTeamId(wiseTeamUserEntity.getTeamId());
        wiseTeamUserBean.setAuthView(wiseTeamUserEntity.getAuthView());
        wiseTeamUserBean.setAuthManager(wiseTeamUserEntity.getAuthManager());

        // Type and value are copied as stored, with no interpretation here.
        wiseTeamUserBean.setType(wiseTeamUserEntity.getType());
        wiseTeamUserBean.setValue(wiseTeamUserEntity.getValue());

        // Audit users and times are passed through without any name lookup.
        wiseTeamUserBean.setModifiedTime(wiseTeamUserEntity.getModifyTime());
        wiseTeamUserBean.setModifier(wiseTeamUserEntity.getModifier());
        wiseTeamUserBean.setCreator(wiseTeamUserEntity.getCreator());
        wiseTeamUserBean.setCreatedTime(wiseTeamUserEntity.getCreateTime());

        return wiseTeamUserBean;
    }
}
