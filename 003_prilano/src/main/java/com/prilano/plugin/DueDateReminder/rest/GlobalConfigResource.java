/*
 * Serves the reminder plugin's global settings as JSON REST endpoints under the "global" path. It
 * lists the stored time formats and templates, adds and deletes custom date formats, updates a
 * config entry, and reports the state of the mail server, the reminder and the WeChat plugin.
 * Entities come from GlobalConfigService and ContentConfigService, GlobalConfigConverter turns
 * them into beans, and Resp wraps the reply. The PUT, POST and DELETE endpoints first check for a
 * logged-in Confluence admin and return a bare 403 otherwise; the GET endpoints do no such check.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.confluence.admin.criteria.MailServerExistsCriteria;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.plugin.PluginState;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.GlobalConfigService;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;
import com.prilano.plugin.DueDateReminder.bean.ReminderConfigBean;
import com.prilano.plugin.DueDateReminder.constants.GlobalConfigEnum;
import com.prilano.plugin.DueDateReminder.converter.GlobalConfigConverter;
import com.prilano.plugin.DueDateReminder.manager.DsdReminderManager;
import com.prilano.plugin.DueDateReminder.utils.DateUtils;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.DsdUtil;
import com.prilano.plugin.DueDateReminder.utils.Utils;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("global")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class GlobalConfigResource {
    private final GlobalConfigService globalConfigService;
    private final ContentConfigService contentConfigService;
    private final LocaleManager localeManager;
    /**
     * Used only by getEmailStatus to tell whether a mail server is configured.
     */
    private final MailServerExistsCriteria mailServerExistsCriteria;
    /**
     * Supplies the reminder configuration returned by getStatus.
     */
    private final DsdReminderManager dsdReminderManager;

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    @Inject
    public GlobalConfigResource(GlobalConfigService globalConfigService, ContentConfigService contentConfigService, LocaleManager localeManager, MailServerExistsCriteria mailServerExistsCriteria, DsdReminderManager dsdReminderManager) {
        this.globalConfigService = globalConfigService;
        this.contentConfigService = contentConfigService;
        this.localeManager = localeManager;
        this.mailServerExistsCriteria = mailServerExistsCriteria;
        this.dsdReminderManager = dsdReminderManager;
    }


    /**
     * 初始化全局配置
     */
    @GET
    @Path("initGlobalConfig")
    public Response initGlobalConfig(){
        GlobalConfigEntity[] allGlobalConfig = globalConfigService.getAllGlobalConfig();

        // The map gets at most three keys, each only when a matching entity exists: "timeFormat"
        // (a list), "emailTemplate" and "weChatTemplate". With no stored configs the reply is an
        // empty map, and entities of any other config type are left out.
        Map<String, Object> globalConfigMap = new HashMap<>(5);
        for (GlobalConfigEntity globalConfigEntity : allGlobalConfig) {
            if (GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey().equals(globalConfigEntity.getConfigType())){
                // 处理自定义显示 timeFormat
                if (globalConfigMap.get("timeFormat") == null){
                    // The first format entity creates the list, and later ones are appended in the
                    // branch below, so the list keeps the order the service returned.
                    List<GlobalConfigBean> timeFormatList = new ArrayList<>();
                    timeFormatList.add(GlobalConfigConverter.convert2Bean(globalConfigEntity));
                    globalConfigMap.put("timeFormat",timeFormatList);
                }else {
                    Object timeFormat = globalConfigMap.get("timeFormat");
                    List formatJson = (List) timeFormat;
                    formatJson.add(GlobalConfigConverter.convert2Bean(globalConfigEntity));
                }
            }else if (GlobalConfigEnum.EMAIL_TEMPLATE.getConfigKey().equals(globalConfigEntity.getConfigType())){
                // If several email template entities exist, each overwrites the last, so the final
                // one in the array wins.
                globalConfigMap.put("emailTemplate",GlobalConfigConverter.convert2Bean(globalConfigEntity));
            }else if (GlobalConfigEnum.ENTERPRISE_CONTENT.getConfigKey().equals(globalConfigEntity.getConfigType())){
                // Entities of type ENTERPRISE_CONTENT are sent under the key "weChatTemplate".
                globalConfigMap.put("weChatTemplate",GlobalConfigConverter.convert2Bean(globalConfigEntity));
            }
        }

        return Resp.ok(globalConfigMap);
    }

    /**
     * 修改全局配置
     */
    @PUT
    @Path("updateGlobalConfig")
    public Response updateGlobalConfig(@Valid GlobalConfigBean globalConfigBean) {
        if (!DsdHelper.isConfluenceAdminLogged()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The bean is passed to the service unchanged; only the @Valid constraints on
        // GlobalConfigBean are checked here.
        globalConfigService.updateGlobalConfig(globalConfigBean);
        return Resp.ok();
    }

    /**
     * 添加时间显示
     */
    @POST
    @Path("addTimeFormat")
    public Response addTimeFormat(@Valid GlobalConfigBean globalConfigBean) {
        if (!DsdHelper.isConfluenceAdminLogged()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // 检查是否已经存在该格式
        GlobalConfigEntity[] timeFormatByDateFormat = globalConfigService.getTimeFormatByDateFormat(globalConfigBean.getConfigValue());
        // The format lookup above runs before validation, but its result is used only after both
        // checks pass. A value that fails to parse gives dateFormatInvalid2, and a parsable value
        // without year, month and day gives dateFormatInvalid.
        if (DateUtils.dateParseString(globalConfigBean.getConfigValue()) == null){
            return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.globalConfig.dateFormatInvalid2")));
        }

        if (!DateUtils.isIncludeYMD(globalConfigBean.getConfigValue()))
            return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.globalConfig.dateFormatInvalid")));

        // A format that already exists is not added again, yet the call still returns ok, so a
        // duplicate add does nothing and reports success.
        if (timeFormatByDateFormat.length == 0) {
            // The stored type is always CUSTOMIZE_TIME_FORMAT, whatever type the caller sent; only
            // the value is copied.
            GlobalConfigBean bean = new GlobalConfigBean(GlobalConfigEnum.CUSTOMIZE_TIME_FORMAT.getConfigKey(), globalConfigBean.getConfigValue());
            globalConfigService.addGlobalConfig(bean);
        }

        return Resp.ok();
    }

    /**
     * 获取时间显示格式
     */
    @GET
    @Path("getTimeFormat")
    public Response getTimeFormat() {
        return Resp.ok(globalConfigService.getTimeFormat());
    }

    /**
     * 删除时间显示格式
     */
    @DELETE
    @Path("deleteTimeFormat/{id}")
    public Response deleteTimeFormat(@PathParam("id")Long id){
        if (!DsdHelper.isConfluenceAdminLogged()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Deletion needs more than one stored format and no content config that uses this id. With
        // a count of 1 the call fails with dateFormatAtLeastOne. With a count of 3 and two content
        // configs that reference the id, it fails with dateFormatIsUsed. With a count of 3 and no
        // references, the entry is deleted.
        int timeFormatCount = globalConfigService.getTimeFormatCount();
        if (timeFormatCount > 1){
            ContentConfigEntity[] contentConfigsByDateFormat = contentConfigService.getContentConfigsByDateFormat(id);
            if (contentConfigsByDateFormat.length > 0){
                return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText( "com.prilano.plugin.dueDateReminder.globalConfig.dateFormatIsUsed")));
            }else {
                globalConfigService.deleteGlobalConfigById(id);
                return Resp.ok();
            }
        }else {
            return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.globalConfig.dateFormatAtLeastOne")));
        }
    }


    /**
     * 获取企业微信插件状态
     */
    @GET
    @Path("/weChatPluginState")
    public Response getWeChatState(){
        // The same plugin key is queried twice: "one" holds the enabled flag and "state" holds the
        // full PluginState.
        Boolean pluginEnabled = Utils.getPluginStateWhetherEnable("com.prilano.confluence.plugin.weChat-CF");
        PluginState pluginState = Utils.getPluginState("com.prilano.confluence.plugin.weChat-CF");
        Map<String,Object> map = new HashMap<>(2);
        map.put("one", pluginEnabled);
        map.put("state", pluginState);

        DsdUtil.getSystemLanguage();

        return Resp.ok(map);
    }

    /**
     * 获取提醒的状态
     */
    @GET
    @Path("status")
    public Response getStatus(){
        // The reminder configuration from the manager is returned as is.
        ReminderConfigBean reminderConfig = dsdReminderManager.getReminderConfig();
        return Resp.ok(reminderConfig);
    }


    @GET
    @Path("getEmailStatus")
    public Response getEmailStatus(){
        // The reply is {"emailService": true} when Confluence's mail-server-exists criterion is
        // met, and false otherwise.
        boolean met = mailServerExistsCriteria.isMet();
        Map<String, Boolean> result = new HashMap<>();
        result.put("emailService",met);
        return Resp.ok(result);
    }

    /**
     * 修改企业微信状态
     */
    public void updateWeChatState(){
        // This method has no HTTP annotation, so it is not a REST endpoint and skips the admin
        // check; Java code must call it directly. When no WeChat template entity exists it does
        // nothing.
        GlobalConfigEntity weChatTemplateEntity = contentConfigService.getGlobalConfigEnterRiseWeChatTemplate();
        if (weChatTemplateEntity != null){
            GlobalConfigBean convertGlobalConfigBean = GlobalConfigConverter.convert2Bean(weChatTemplateEntity);
            // The template is converted to a bean, the key "enable" and the value false are passed
            // to Utils.getConfigValue, and the bean it returns is saved through the global config
            // service.
            GlobalConfigBean globalConfigBean = Utils.getConfigValue(convertGlobalConfigBean,"enable",false);
            //修改企业微信的全局配置内容
            globalConfigService.updateGlobalConfig(globalConfigBean);
        }

    }

}
