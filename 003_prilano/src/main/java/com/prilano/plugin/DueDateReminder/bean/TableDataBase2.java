package com.prilano.plugin.DueDateReminder.bean;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Generated;

/**
 * @ Title TableDataBase2
 */
@XmlAccessorType
public class TableDataBase2 {

    private Map<String,List<String>> row;

    @Override
    public String toString() {
        return "TableDataBase2{" +
            "row=" + row +
            '}';
    }

    @Generated
    public Map<String, List<String>> getRow() {
        return this.row;
    }


    @Generated
    public void setRow(Map<String, List<String>> row) {
        this.row = row;
    }
}
