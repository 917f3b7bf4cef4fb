/*
 * Copies a GlobalConfigEntity's ID, type and value into a GlobalConfigBean. For the date format
 * setting (type G1), it also fills in a preview of a date formatted with the stored pattern.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;
import com.prilano.plugin.DueDateReminder.utils.DateUtils;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;

public class GlobalConfigConverter {

    public static GlobalConfigBean convert2Bean(GlobalConfigEntity globalConfigEntity) {
        GlobalConfigBean globalConfigBean = new GlobalConfigBean();
        globalConfigBean.setId((long) globalConfigEntity.getID());
        globalConfigBean.setConfigType(globalConfigEntity.getConfigType());
        globalConfigBean.setConfigValue(globalConfigEntity.getConfigValue());
        // Calling equals on the literal keeps a null config type from throwing, and such an entry
        // gets no preview.
        if("G1".equals(globalConfigEntity.getConfigType())) {
            // This code treats a null result as a pattern that could not be applied. In that case
            // the localized invalid-format message fills the preview instead.
            String dateParseString = DateUtils.dateParseString(globalConfigEntity.getConfigValue());
            // The error text is looked up for every G1 entry, even when the preview succeeds.
            String errorText = DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.globalConfig.dateFormatInvalid");
            globalConfigBean.setPreviewDate(null != dateParseString ? dateParseString : errorText);
        }
        return globalConfigBean;
    }

}
