package com.prilano.plugin.DueDateReminder.bean;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Generated;

/**
 * @ Title TableDataBase
 */
@XmlAccessorType
public class TableDataBase {

    private List<TableDataBaseTh> rowTh;

    private List<Map<Object, Object>> rowDataList;

    public TableDataBase(){}
    public TableDataBase(List<TableDataBaseTh> rowTh,List<Map<Object, Object>> rowDataList){
        this.rowTh=rowTh;
        this.rowDataList=rowDataList;
    }

    // Leaves both fields unset; the argument is ignored
    public TableDataBase(Object tableDataBase){}

    @Override
    public String toString() {
        return "TableDataBase{" +
            "rowTh=" + rowTh +
            ", rowDataList=" + rowDataList +
            '}';
    }

    @Generated
    public List<TableDataBaseTh> getRowTh() {
        return this.rowTh;
    }

    @Generated
    public List<Map<Object, Object>> getRowDataList() {
        return this.rowDataList;
    }

    @Generated
    public void setRowTh(List<TableDataBaseTh> rowTh) {
        this.rowTh = rowTh;
    }

    @Generated
    public void setRowDataList(List<Map<Object, Object>> rowDataList) {
        this.rowDataList = rowDataList;
    }
}
