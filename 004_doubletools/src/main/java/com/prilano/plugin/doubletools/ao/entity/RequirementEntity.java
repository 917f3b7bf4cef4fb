/*
 * Table REQUIREMENT_ENTITY stores one requirement per row, keyed by a unique business number. The
 * requirement service fills rows from a bean and reads them back by copying same-named properties,
 * so renaming a getter or setter here changes which bean fields round-trip.
 */
package com.prilano.plugin.doubletools.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("REQUIREMENT_ENTITY")
public interface RequirementEntity extends Entity {
    /**
     * BUS_NO is unique and acts as the natural key. The service looks rows up by this column and
     * skips creation when a row already exists.
     */
    @Unique
    void setBusNo(String value);

    String getBusNo();

    void setSourceBusNo(String value);

    String getSourceBusNo();


    /**
     * UNLIMITED length maps to an unbounded text column, lifting the default length limit for this
     * and the other free-text fields marked the same way.
     */
    @StringLength(value = StringLength.UNLIMITED)
    void setDescription(String value);
    String getDescription();

    void setCompanyCode(String value);
    String getCompanyCode();

    void setCompanyName(String value);
    String getCompanyName();


    void setDepartmentCode(String value);
    String getDepartmentCode();

    void setDepartmentName(String value);
    String getDepartmentName();


    void setApplyDisplayName(String value);
    String getApplyDisplayName();

    void setRecorderDisplayName(String value);
    String getRecorderDisplayName();


    /**
     * Dates are kept as strings, so the database compares them as text rather than as dates.
     */
    void setApplyDate(String value);
    String getApplyDate();

    void setApplicationName(String value);
    String getApplicationName();

    /**
     * Capped at 50 characters, tighter than the default, so longer application codes won't fit.
     */
    @StringLength(value = 50)
    void setApplicationCode(String value);
    String getApplicationCode();


    void setSystemType(String value);
    String getSystemType();

    void setNeedType(String value);
    String getNeedType();


    void setSubClass(String value);
    String getSubClass();

    void setNeedLevel(String value);
    String getNeedLevel();


    @StringLength(value = StringLength.UNLIMITED)
    void setSubmitterReason(String value);
    String getSubmitterReason();


    @StringLength(value = StringLength.UNLIMITED)
    void setNotes(String value);
    String getNotes();


    @StringLength(value = StringLength.UNLIMITED)
    void setSystemDescribe(String value);
    String getSystemDescribe();


    @StringLength(value = StringLength.UNLIMITED)
    void setMenuPath(String value);
    String getMenuPath();


    void setTargetDate(String value);
    String getTargetDate();

    void setPlatStatus(String value);
    String getPlatStatus();


    void setCurrentDeptCode(String value);
    String getCurrentDeptCode();

    void setSubmitterUserName(String value);
    String getSubmitterUserName();


    @StringLength(value = StringLength.UNLIMITED)
    void setFileJson(String value);
    String getFileJson();


    void setTargetBusNo(String value);
    String getTargetBusNo();


    @StringLength(value = StringLength.UNLIMITED)
    void setReservedCode(String value);
    String getReservedCode();

}
