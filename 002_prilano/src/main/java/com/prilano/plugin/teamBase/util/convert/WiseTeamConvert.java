/*
 * Copies a stored team record into the REST team bean field by field, casting the ID to long.
 */
package com.prilano.plugin.teamBase.util.convert;

import com.prilano.plugin.teamBase.ao.entity.WiseTeamEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;

public class WiseTeamConvert {


    /**
     * There is no null check, so a null entity fails with a NullPointerException on the first
     * getter.
     */
    public static WiseTeamBean convert2Bean(WiseTeamEntity wiseTeamEntity) {
        WiseTeamBean wiseTeamBean = new WiseTeamBean();
        wiseTeamBean.setId((long) wiseTeamEntity.getID());
        wiseTeamBean.setName(wiseTeamEntity.getName());
        wiseTeamBean.setDesc(wiseTeamEntity.getDesc());

        wiseTeamBean.setActive(wiseTeamEntity.getActive());
        // Audit fields are copied unchanged, with creator and modifier left as stored.
        wiseTeamBean.setCreatedTime(wiseTeamEntity.getCreateTime());
        wiseTeamBean.setCreator(wiseTeamEntity.getCreator());
        wiseTeamBean.setModifiedTime(wiseTeamEntity.getModifyTime());
        wiseTeamBean.setModifier(wiseTeamEntity.getModifier());

        return wiseTeamBean;
    }

}
