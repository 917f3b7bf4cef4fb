/*
 * Pairs a database field name with a custom field name and its CustomFieldType.
 */
package com.prilano.plugin.doubletools.utils.pojo;

import com.prilano.plugin.doubletools.utils.tpenum.CustomFieldType;

import lombok.ToString;

@ToString
public class TPJiraFieldMap {
    private String dbField;
    private String customField;
    private CustomFieldType customType;

    public String getDbField(){
        return dbField;
    }
    public String getCustomField(){
        return customField;
    }

    public CustomFieldType getCustomType(){
        return customType;
    }

    /**
     * This method named CustomFieldType is the only mutator and replaces customType. dbField and
     * customField can only be set through the constructor.
     */
    public void CustomFieldType(CustomFieldType customType){
        this.customType = customType;
    }

    public TPJiraFieldMap(String dbField,String customField,CustomFieldType customType){
        this.dbField = dbField;
        this.customType = customType;
        this.customField = customField;
    }
}
