/*
 * Operations on content reminder configurations: reading them all, by target type or by page,
 * creating, updating, enabling and deleting them, and checking targets and pages for duplicates.
 * The service also reads GLOBAL_CONFIG templates and offers several no-argument migrations that
 * move stored data from older layouts to newer ones.
 */
package com.prilano.plugin.DueDateReminder.ao.service;

import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;

import java.util.List;

public interface ContentConfigService {

	ContentConfigEntity[] getAllContentConfig();

    ContentConfigEntity[] getAllContentConfigByType(String type);

    /**
     * This overload returns beans for a single page, while the no-argument form returns raw
     * entities for every page.
     */
    List<ContentConfigBean> getAllContentConfig(Long pageId);

	ContentConfigEntity[] getAllContentConfigByPageId(Long pageId, Long contentConfigId);

	ContentConfigEntity addContentConfig(ContentConfigBean contentConfigBean);

	ContentConfigEntity getContentConfigById(Long id);

	ContentConfigEntity updateContentConfig(ContentConfigBean bean);

    ContentConfigEntity updateContentEnable(Long id, int enable);

    void deleteContentConfigById(Long id);

    GlobalConfigEntity getGlobalConfigTemplate();

    ContentConfigEntity[] getContentConfigsByDateFormat(Long id);

    GlobalConfigEntity getGlobalConfigEnterRiseWeChatTemplate();

    List<String> isExistTargets(Long pageId, Integer id, String values);

    void oldDataToNewData();

    /**
     * 根据提醒规则id获取ContentConfig
     * @param id 规则id
     * @param type 0删除允许 1 删除不允许
     */
    List<ContentConfigBean> getContentConfigEntityByRuleId(int id, int type);

    /**
     * Returns a boxed Boolean, taking a page id together with the title and content to compare.
     */
    Boolean isExistPage(Long id, String title, String pageContent);

    void oldDataToNewDataOnTargetType();

    List<ContentConfigBean> getPageContentConfig(Long pageId);

    void oldToNewExpirationReminder();

    List<ContentConfigEntity> getPageOrTableReminderConfigByPageId(Long pageId, String type);

    /**
     * 将receiveUser的值拆到receiveUsers中
     */
    void oldToNewReceiveUsers();
}
