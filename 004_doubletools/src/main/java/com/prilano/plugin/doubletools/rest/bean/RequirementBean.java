/*
 * Holds one requirement ticket as a flat set of String fields, with dates and the file JSON kept
 * as raw text rather than parsed values. Lombok generates accessors, equals, hashCode, toString
 * and both constructors. JAXB field access binds each field directly by its declared name, so
 * renaming a field changes the serialized element name.
 */
package com.prilano.plugin.doubletools.rest.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 需求单 bean
 */
@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RequirementBean {
    /* 单据号 */
    private String busNo;
    /* 来源单号 */
    private String sourceBusNo;
    /* 需求描述 */
    private String description;
    /* 申请人公司 */
    private String companyCode;
    /* 申请人公司 */
    private String companyName;
    /* 申请人部门 */
    private String departmentCode;
    /* 申请人部门 */
    private String departmentName;
    /* 录入人 */
    private String recorderDisplayName;
    /* 申请时间 */
    private String applyDate;
    /* 应用名称 */
    private String applicationName;
    /* 应用编码 */
    private String applicationCode;
    /* 问题类型 */
    private String systemType;
    /* 需求类型 */
    private String needType;
    /* 需求子类 */
    private String subClass;
    /* 需求紧急程度 */
    private String needLevel;
    /* 申请理由 */
    private String submitterReason;
    /* 功能详述 */
    private String notes;
    /* 其他系统交互说明 */
    private String systemDescribe;
    /* 系统菜单路径 */
    private String menuPath;
    /* 期望解决时间 */
    private String targetDate;
    /* 平台现状 */
    private String platStatus;
    /* 单据当前所在部门 */
    private String currentDeptCode;
    /* 提交人用户名 */
    private String submitterUserName;

    // 文件相关json
    private String fileJson;

    //分派
    private String targetBusNo;
    //  分派情况下为 拆分后 递增编码
    private String reservedCode;

    /**
     * Last declared field, so it is the last argument of the Lombok all-args constructor; adding
     * or reordering fields changes that constructor's parameter order for every caller.
     */
    private String applyDisplayName;

}
