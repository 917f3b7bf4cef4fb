/*
 * Operations on GLOBAL_CONFIG rows: adding, listing, updating and deleting them, setting up the
 * time-format and email entries, and counting, searching and listing the time-format entries.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;

import java.util.List;

public interface GlobalConfigService {

    public GlobalConfigEntity addGlobalConfig(GlobalConfigBean bean);

    public GlobalConfigEntity[] getAllGlobalConfig();

    public GlobalConfigEntity updateGlobalConfig(GlobalConfigBean bean);

    public void initTimeFormat();

    public void deleteGlobalConfigById(Long id);

    public int getTimeFormatCount();

    public GlobalConfigEntity[] getTimeFormatByDateFormat(String timeFormat);

    public void initEmilEnable();

    List<String> getTimeFormat();
}
