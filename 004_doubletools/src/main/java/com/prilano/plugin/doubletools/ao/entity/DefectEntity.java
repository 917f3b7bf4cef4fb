/*
 * Active Objects table DEFECT_ENTITY, holding one defect per row with every field stored as a
 * string. DefectServiceImpl creates the rows and fills them from a bean, keyed by request ID.
 */
package com.prilano.plugin.doubletools.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("DEFECT_ENTITY")
public interface DefectEntity extends Entity {
    void setBmcUser(String bmcUser);
    String getBmcUser();


    void setDescription(String description);
    String getDescription();


    void setDetailedDescription(String detailedDescription);
    String getDetailedDescription();


    /**
     * REQUEST_ID is a unique column. The service looks for an existing row before inserting, and
     * the database rejects a second row with the same value.
     */
    @Unique
    void setRequestID(String requestID);
    String getRequestID();


    void setPriority(String priority);
    String getPriority();


    void setInvestigationDriver(String investigationDriver);
    String getInvestigationDriver();


    void setRootCause(String rootCause);
    String getRootCause();


    void setImplementedSolution(String implementedSolution);
    String getImplementedSolution();


    void setAssociationsId(String associationsId);
    String getAssociationsId();


    void setImpact(String impact);
    String getImpact();


    void setAppNumber(String appNumber);
    String getAppNumber();


    void setAppName(String appName);
    String getAppName();


    void setAssignee(String assignee);
    String getAssignee();

}
