/*
 * Manages global configuration rows (GlobalConfigEntity) stored through Active Objects, each a
 * config type paired with a string value. Date-format rows share the CUSTOMIZE_TIME_FORMAT type.
 * initTimeFormat seeds the built-in formats not yet stored by calling addGlobalConfig, the count
 * and lookup methods query that type, and getTimeFormat builds the display list with the user's
 * language default and a leading "macroDate" entry. initEmilEnable edits the JSON value of the
 * template row supplied by ContentConfigService, adding an enable flag when it is missing.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.GlobalConfigService;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;
import com.prilano.plugin.DueDateReminder.constants.CommonEnum;
import com.prilano.plugin.DueDateReminder.constants.GlobalConfigEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Lombok builds the constructor from the three final fields in declaration order.
 */
@AllArgsConstructor
public class GlobalConfigServiceImpl implements GlobalConfigService {

    private final ActiveObjects ao;

    private final TransactionTemplate transactionTemplate;

    private final LocaleManager localeManager;




    /**
     * 添加用户自定义日期格式
     * @param globalConfigBean
     * @return
     */
    @Override
    public GlobalConfigEntity addGlobalConfig(GlobalConfigBean globalConfigBean) {

        // The row is created, filled and saved in one transaction, and the saved entity is
        // returned from the callback to the caller.
        return (GlobalConfigEntity) transactionTemplate.execute(() -> {

            final GlobalConfigEntity globalConfigEntity = ao.create(GlobalConfigEntity.class, new DBParam[0]);
            globalConfigEntity.setConfigType(globalConfigBean.getConfigType());
            globalConfigEntity.setConfigValue(globalConfigBean.getConfigValue());
            globalConfigEntity.save();

            return globalConfigEntity;
        });

    }

    @Override
    public GlobalConfigEntity[] getAllGlobalConfig() {

        // No where clause, so rows of every config type are returned, not only date formats.
        final Query query = Query.select();

        final GlobalConfigEntity[] globalConfigEntitys = ao.find(GlobalConfigEntity.class, query);
        return globalConfigEntitys;
    }

    @Override
    public GlobalConfigEntity updateGlobalConfig(GlobalConfigBean globalConfigBean) {



        if(globalConfigBean!=null){

            // Only configValue changes; the stored config type stays. A null bean, or an id with
            // no row, gives null.
            final Query query = Query.select()
                    .where(String.format("%s = ?", GlobalConfigEntity.COLUMN.ID), globalConfigBean.getId());

            final GlobalConfigEntity[] globalConfigEntitys = ao.find(GlobalConfigEntity.class, query);
            if(globalConfigEntitys.length > 0){
                GlobalConfigEntity globalConfigEntity = globalConfigEntitys[0];
                globalConfigEntity.setConfigValue(globalConfigBean.getConfigValue());
                globalConfigEntity.save();

                return globalConfigEntity;
            }
        }



        return null;
    }


    /**
     *  初始化日期格式
     */
    @Override
    public void initTimeFormat() {

        // Only date-format rows are compared, so the same value stored under another config type
        // does not stop a default from being added.
        final Query query = Query.select()
                .where(String.format("%s = ?", GlobalConfigEntity.COLUMN.CONFIG_TYPE),GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey());

        transactionTemplate.execute(() -> {


            final GlobalConfigEntity[] globalConfigEntities = ao.find(GlobalConfigEntity.class, query);

            List<String> arr = Arrays.asList("yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "dd MM yyyy", "MMM dd,yyyy", "dd MMM yyyy", "yyyy年MM月dd日");



            List<String> timeFormatArray = new ArrayList<>();//默认日期格式列表
            timeFormatArray.addAll(arr);


            /** 数据库数据进行比较，剔除转移到数据库中 **/
            for (GlobalConfigEntity g: globalConfigEntities) {
                // i-- after a removal keeps the index on the element that shifted into slot i, so
                // none is skipped; e.g. with one stored "yyyy/MM/dd", the seven defaults drop to
                // six and six rows are inserted, and a second run inserts none.
                for (int i=0;i<timeFormatArray.size();i++) {
                    String dateFormat = timeFormatArray.get(i);
                    if (dateFormat.equals(g.getConfigValue())) {
                        timeFormatArray.remove(i);
                        i--;
                    }
                }
            }

            for (String timeFormat : timeFormatArray) {
                // Each addGlobalConfig call opens its own transactionTemplate.execute inside this
                // one.
                addGlobalConfig(new GlobalConfigBean(GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey(), timeFormat));
            }
            return Boolean.TRUE;
        });


    }

    /**
     *  根据id删除时间配置
     * @param id
     */
    @Override
    public void deleteGlobalConfigById(Long id) {

        // Deletes at most the first matching row; an unknown id does nothing.
        final Query query = Query.select().where(String.format("%s = ?", GlobalConfigEntity.COLUMN.ID),id);

        final GlobalConfigEntity[] globalConfigEntities = ao.find(GlobalConfigEntity.class, query);

        if(globalConfigEntities.length > 0){
            ao.delete(globalConfigEntities[0]);
        }

    }

    /**
     *  获取时间配置的全部个数
     * @return
     */
    @Override
    public int getTimeFormatCount() {
        // Counts only date-format rows, not rows of other config types.
        final Query query = Query.select()
                .where(String.format("%s = ?", GlobalConfigEntity.COLUMN.CONFIG_TYPE),GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey());

        int count = ao.count(GlobalConfigEntity.class, query);

        return count;
    }

    /**
     *  根据日期格式查询时间配置
     * @return
     */
    @Override
    public GlobalConfigEntity[] getTimeFormatByDateFormat(String dateFormat) {

        // Exact match on the format string among date-format rows; an empty array means the format
        // is not stored.
        final Query query = Query.select()
                .where(String.format("%s = ? and %s = ?", GlobalConfigEntity.COLUMN.CONFIG_TYPE,GlobalConfigEntity.COLUMN.CONFIG_VALUE),GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey(),dateFormat);

        final GlobalConfigEntity[] globalConfigEntities = ao.find(GlobalConfigEntity.class, query);

        return globalConfigEntities;
    }

    /**
     * 修改邮箱配置的是否开启
     */
    @Override
    public void initEmilEnable() {

        transactionTemplate.execute(() -> {
            //找到邮箱配置
            final ContentConfigService contentConfigService = (ContentConfigService) DsdApp.getBean(ContentConfigService.class);
            final GlobalConfigEntity globalConfigTemplate = contentConfigService.getGlobalConfigTemplate();



            // putIfAbsent leaves an existing enable value, true or false, untouched, so repeated
            // runs only add the flag once and never reset it; the whole JSON text is then
            // rewritten and saved.
            final JSONObject jsonObject = JSONObject.parseObject(globalConfigTemplate.getConfigValue());
            jsonObject.putIfAbsent("enable",true);
            globalConfigTemplate.setConfigValue(JSONObject.toJSONString(jsonObject));
            globalConfigTemplate.save();
            return Boolean.TRUE;
        });


    }


    /**
     * 获取日期格式列表，当前语言的默认格式排在前面，首位为 macroDate
     */
    @Override
    public List<String> getTimeFormat() {
        final GlobalConfigEntity[] allGlobalConfig = this.getAllGlobalConfig();
        List<String> timeFormatList = new ArrayList<>();


        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();

        // The language comes from the locale LocaleManager gives for the current thread's user.
        String language = localeManager.getLocale(confluenceUser).getLanguage();

        for (GlobalConfigEntity globalConfigEntity : allGlobalConfig) {
            // Rows of other types are skipped, and the language's default moves to the front; e.g.
            // a zh user with stored values A, the zh default Z, and B gets [Z, A, B].
            if(GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey().equals(globalConfigEntity.getConfigType())){

                String configValue = globalConfigEntity.getConfigValue();

                if("zh".equals(language ) && CommonEnum.DEFAULT_DATE_FORMAT_ZH.getDateFormatEnString().equals(configValue)){
                    timeFormatList.add(0,configValue);
                }else if("en".equals(language) && CommonEnum.DEFAULT_DATE_FORMAT_EN.getDateFormatEnString().equals(configValue)){
                    timeFormatList.add(0,configValue);
                }else{
                    timeFormatList.add(configValue);
                }


            }

        }


        // macroDate is inserted last at index 0, so it always ends up first, e.g. [macroDate, Z,
        // A, B].
        timeFormatList.add(0,"macroDate");

        return timeFormatList;
    }


}
