/*
 * Department record whose equals and hashCode use only id, name and deptId, so two departments
 * that differ only in parentid or order compare equal.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 描述：企业微信部门实体Bean department/list返回的数据
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"id", "name", "deptId"})
public class WeChatDepartment {
    /**
     * 部门id
     */
    private int id;
    /**
     * 部门名称
     */
    private String name;
    /**
     * 企业微信中的部门id
     */
    private int deptId;
    /**
     * 父部门id
     */
    private int parentid;
    /**
     * 在父部门中的次序值
     */
    private long order;

    // Leaves parentid and order at 0; neither takes part in equality.
    public WeChatDepartment(int id, String name, int deptId) {
        this.id = id;
        this.name = name;
        this.deptId = deptId;
    }
}
