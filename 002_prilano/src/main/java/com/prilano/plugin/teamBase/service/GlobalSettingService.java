package com.prilano.plugin.teamBase.service;

import com.prilano.plugin.teamBase.ao.entity.GlobalSettingEntity;
import com.prilano.plugin.teamBase.rest.vo.GlobalSettingBean;
import com.prilano.plugin.teamBase.service.base.IDaoService;

/**
 * Settings are found by string key; parent and child settings are linked through their keys.
 */
public interface GlobalSettingService extends IDaoService<GlobalSettingEntity> {
    /**
     *  get the object by key
     * @param key
     */
    GlobalSettingEntity getGlobalSettingByKey(String key);

    /**
     *  get objects by keys that wrap into string,Separate by comma
     * @param key
     */
    GlobalSettingEntity[] getGlobalSettingsByKeys(String key);

    /**
     * add globalsetting
     * @param bean
     */
    GlobalSettingEntity addGlobalSetting(GlobalSettingBean bean);


    /**
     * update globalsetting
     * @param bean
     */
    GlobalSettingEntity updateGlobalSetting(GlobalSettingBean bean);

    /**
     * get all of globalSetting
     */
    GlobalSettingEntity[] getAllGlobalSetting();

    /**
     * initialize globalSetting
     */
    void  initializeGlobalSetting();
    /**
     * get children settings for parent settings
     */
    GlobalSettingEntity[] getChildGlobalSettingByParentKey(String parentKey);

    /**
     *  get parent settings for this children settings
     * @param childKey
     */

    GlobalSettingEntity  getParentGlobalSettingByChildKey(String childKey);
}
