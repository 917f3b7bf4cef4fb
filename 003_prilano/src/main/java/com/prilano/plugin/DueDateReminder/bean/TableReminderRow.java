package com.prilano.plugin.DueDateReminder.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Generated;

import org.jsoup.select.Elements;

/**
 * @ Title TableReminderRow
 */
public class TableReminderRow {

    private Elements rowTh;
    private List<Elements> rowDataList =new ArrayList<>();
    private List<Integer> thIndex;


    @Generated
    public Elements getRowTh() {
        return this.rowTh;
    }

    @Generated
    public List<Elements> getRowDataList() {
        return this.rowDataList;
    }

    @Generated
    public List<Integer> getThIndex() {
        return this.thIndex;
    }

    @Generated
    public void setRowTh(Elements rowTh) {
        this.rowTh = rowTh;
    }

    @Generated
    public void setRowDataList(List<Elements> rowDataList) {
        this.rowDataList = rowDataList;
    }

    @Generated
    public void setThIndex(List<Integer> thIndex) {
        this.thIndex = thIndex;
    }
}
