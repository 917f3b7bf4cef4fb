/*
 * Exposes a JSON REST API under the taskReminder path for reminder configuration schemes: reading
 * the default or a given task config, saving configs and schemes, listing schemes, binding schemes
 * to spaces or unbinding them, and deleting them. Each endpoint does its own small input check,
 * hands the work to one of the three injected services, and converts the returned entities to
 * beans through the converter classes before wrapping them with Resp.ok. Failed checks return
 * Resp.err carrying a localized message looked up by key. The system information service is used
 * only to report the server time zone.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.confluence.status.service.SystemInformationService;
import com.prilano.confluence.plugin.common.error.DsdException;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeEntity;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigSchemeService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskSchemeSpaceService;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskConfigSchemeBean;
import com.prilano.plugin.DueDateReminder.bean.task.TaskSchemeSpaceBean;
import com.prilano.plugin.DueDateReminder.converter.TaskConfigConverter;
import com.prilano.plugin.DueDateReminder.converter.TaskConfigSchemeConverter;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every method below consumes and produces JSON, and its relative path is appended to
 * taskReminder.
 */
@Path("taskReminder")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TaskReminderResource {

    private final TaskConfigSchemeService taskConfigSchemeService;

    private final TaskConfigService taskConfigService;

    private final TaskSchemeSpaceService taskSchemeSpaceService;

    private final SystemInformationService systemInformationService;

    // Dependencies arrive through constructor injection and are kept in final fields, so the
    // resource holds no other state between requests.
    @Inject
    public TaskReminderResource(TaskConfigSchemeService taskConfigSchemeService, TaskConfigService taskConfigService, TaskSchemeSpaceService taskSchemeSpaceService, SystemInformationService systemInformationService) {

        this.taskConfigSchemeService = taskConfigSchemeService;
        this.taskConfigService = taskConfigService;
        this.taskSchemeSpaceService = taskSchemeSpaceService;
        this.systemInformationService = systemInformationService;
    }

    @GET
    @Path("getDefaultConfig")
    public Response getDefaultConfig(){
        // The response carries only the default scheme's task config converted to a bean, not the
        // scheme itself.
        TaskSchemeEntity defaultScheme = taskConfigSchemeService.getDefaultScheme();
        TaskConfigBean taskConfigBean = TaskConfigConverter.convertBean(defaultScheme.getTaskConfig());
        return Resp.ok(taskConfigBean);
    }


    @GET
    @Path("getTaskConfig")
    public Response getTaskConfig(@QueryParam("configId") Integer configId){
        // A missing configId is rejected before any lookup and answered with the DataExpired
        // message rather than an empty config.
        if (configId == null){
            return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.DataExpired"));
        }
        TaskConfigEntity taskConfigEntity = taskConfigService.getTaskConfigEntity(configId);
        TaskConfigBean taskConfigBean = TaskConfigConverter.convertBean(taskConfigEntity);
        return Resp.ok(taskConfigBean);
    }

    @POST
    @Path("savaConfig")
    public Response savaConfig(TaskConfigBean taskConfigBean) throws DsdException {
        // Any DsdException from the scheme service propagates out of the endpoint instead of being
        // turned into Resp.err.
        taskConfigSchemeService.updateTaskConfig(taskConfigBean);
        return Resp.ok();
    }

    @POST
    @Path("saveConfigScheme")
    public Response saveConfigScheme(TaskConfigSchemeBean taskConfigSchemeBean){
        // The response is built from the entity the service returns, not from the submitted bean,
        // so it reflects what was stored.
        TaskSchemeEntity taskSchemeEntity = taskConfigSchemeService.createOrUpdateTaskConfigSchemeEntity(taskConfigSchemeBean);
        return Resp.ok(TaskConfigSchemeConverter.toBean(taskSchemeEntity));
    }


    // This is a POST because the list of space keys travels as a JSON array in the request body.
    @POST
    @Path("getAll")
    public Response getAllConfigScheme(List<String> spaceKeys){
        // 空间Keys集合为空时获取全部方案
        TaskSchemeEntity[] allTaskConfigScheme;
        // A null or empty list selects every scheme through getAllTaskConfigScheme(false); any
        // other list is filtered by those space keys.
        if(spaceKeys == null || spaceKeys.size() == 0){
            allTaskConfigScheme = taskConfigSchemeService.getAllTaskConfigScheme(false);
        }else{
            allTaskConfigScheme = taskConfigSchemeService.getTaskConfigBySpaceKeys(spaceKeys);
        }
        List<TaskConfigSchemeBean> taskConfigSchemeBeans = TaskConfigSchemeConverter.toBeanList(allTaskConfigScheme);
        return Resp.ok(taskConfigSchemeBeans);
    }

    @POST
    @Path("associativeSpace")
    public Response associativeSpace(TaskSchemeSpaceBean taskSchemeSpaceBean){
        System.out.println("测试" + taskSchemeSpaceBean);
        // Both a scheme id and at least one space are required, so an id of 5 with an empty spaces
        // list is rejected with the DataExpired message.
        if(taskSchemeSpaceBean.getId() == null || (taskSchemeSpaceBean.getSpaces()== null || taskSchemeSpaceBean.getSpaces().size() == 0)){
            return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.DataExpired"));
        }
        taskSchemeSpaceService.associativeSpace(taskSchemeSpaceBean);
        return Resp.ok();
    }


    @POST
    @Path("disassociateSpace")
    public Response disassociateSpace(TaskSchemeSpaceBean taskSchemeSpaceBean){
        // The same id-and-spaces check as associativeSpace guards the unbinding.
        if(taskSchemeSpaceBean.getId() == null || (taskSchemeSpaceBean.getSpaces()== null || taskSchemeSpaceBean.getSpaces().size() == 0)){
            return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.DataExpired"));
        }
        taskSchemeSpaceService.disassociateSpace(taskSchemeSpaceBean);
        return Resp.ok();
    }

    @DELETE
    @Path("deleteScheme/{id}")
    public Response deleteScheme(@PathParam("id") Integer id){
        // The path id is passed to the service as is, and the endpoint answers ok once the call
        // returns.
        taskConfigSchemeService.deleteTaskConfigSchemeById(id);
        return Resp.ok();
    }


    @GET
    @Path("getScheme")
    public Response getScheme(@QueryParam("id") Integer id){
        // Two distinct messages are used: one when no id is given, and another when the id matches
        // no scheme.
        if (id == null){
            return Resp.err(DsdHelper.getI18nText("com.prilano.message.exception.reminderConfigRequired"));
        }
        TaskSchemeEntity taskSchemeEntity = taskConfigSchemeService.getTaskConfigSchemeEntityById(id);
        if (taskSchemeEntity == null){
            return Resp.err(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.weChatDesc.error"));
        }

        return Resp.ok(TaskConfigSchemeConverter.toBean(taskSchemeEntity));
    }


    /**
     * 用于前台判断是否启动任务提醒
     */
    @GET
    @Path("getTaskSchemeBySpaceKey")
    public Response getTaskSchemeBySpaceKey(@QueryParam("spaceKey") String spaceKey){
        TaskSchemeEntity taskSchemeEntity = taskConfigSchemeService.getTaskSchemeBySpaceKey(spaceKey);
        TaskConfigSchemeBean taskConfigSchemeBean = TaskConfigSchemeConverter.toBean(taskSchemeEntity);
        // The scheme body is returned only when its task config's reminder flag is set; otherwise
        // an empty ok is sent, so the caller can tell from the body alone whether reminders are on
        // for the space.
        if (taskConfigSchemeBean.getTaskConfig().getTaskReminder().isReminder()){
            return Resp.ok(taskConfigSchemeBean);
        }else{
            return Resp.ok();
        }
    }


    /**
     * 获取confluence 的 系统时区
     */
    @GET
    @Path("/getSystemTimeZone")
    public Response getSystemTimeZone(){
        // 获取是系统时区
        String systemTimezone = systemInformationService.getSystemProperties().getSystemTimezone();
        // Wrapping the value in a map makes the JSON body an object with a single systemTimeZone
        // field.
        Map<String, String> map = new HashMap<>();
        map.put("systemTimeZone", systemTimezone);
        return Resp.ok(map);
    }
}
