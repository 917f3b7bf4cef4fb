package com.prilano.plugin.doubletools.rest.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public class DefectBean {

    /**
     * defect owner 's uid; 缺陷经理
     */
    private String BmcUser;

    /**
     * description 对应JIRA; BMC ONLY
     */
    private String Description;

    /**
     * 缺陷描述；bmc
     */
    private String DetailedDescription;

    /**
     * Request id;
     * <p>
     * 故障编码；bmc
     */
    private String RequestId;

    /**
     * Defects priority;
     * <p>
     * bmc
     */
    private String Priority;

    /**
     * 分析驱动；
     * <p>
     * 分析范围； bmc
     */
    private String InvestigationDriver;

    /**
     * 缺陷原因；
     * <p>
     * 缺陷原因  bmc
     */
    private String RootCause;

    /**
     * 解决方案；
     * <p>
     * 解决方案； bmc
     */
    private String ImplementedSolution;

    /**
     * 相同缺陷ID
     * <p>
     * 历史相似缺陷关联故障编号;
     */
    private String AssociationsId;

    /**
     * 影响范围；bmc
     * <p>
     * BMC缺陷影响范围，选择相同故障 缺陷单对应JIRA影响系统
     */
    private String Impact;

    /**
     * 影响应用号
     * <p>
     * 系统编号/变更编号; bmc
     */
    private String AppNumber;

    /**
     * 影响应用名称
     * <p>
     * 系统名称/变更名称; bmc
     */
    private String AppName;

    /**
     * Defect handler;
     * <p>
     * defect沟通和跟踪的handler
     */

    private String Assignee;



}
