/*
 * Exposes reminder rules over JSON so they can be listed, created, read, updated and deleted, and
 * previews the reminder dates a page configuration would produce. Rules are stored through
 * RemindRuleService. Page configurations from ContentConfigService point to rules through a
 * comma-separated id string (ruleCheckouts), and both listing and deletion check it. The preview
 * parses the start date and time and asks DsdDateManager for the dates. It then sorts them, keeps
 * the first ten and labels each one against the current time converted into the creator's time
 * zone.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.RemindRuleEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;
import com.prilano.plugin.DueDateReminder.bean.DateAndTimeBean;
import com.prilano.plugin.DueDateReminder.bean.PreviewRemindBean;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;
import com.prilano.plugin.DueDateReminder.converter.RemindRuleConverter;
import com.prilano.plugin.DueDateReminder.manager.DsdDateManager;
import com.prilano.plugin.DueDateReminder.utils.DateUtils;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.TimeZoneUtils;

import jakarta.validation.Valid;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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

import org.apache.commons.lang3.StringUtils;

@Path("/remindRule")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RemindRuleResource {
    private final RemindRuleService remindRuleService;
    private final ContentConfigService contentConfigService;
    private final DsdDateManager dsdDateManager;

    /**
     * Constructor
     */
    @Inject

    public RemindRuleResource(RemindRuleService remindRuleService, ContentConfigService contentConfigService, DsdDateManager dsdDateManager) {
        this.remindRuleService = remindRuleService;
        this.contentConfigService=contentConfigService;
        this.dsdDateManager=dsdDateManager;
    }

    /**
     * Get remind rule method, the front end display on the customize remind rule page
     *
     */
    @GET
    @Path("getRemindRule")
    public Response getRemindRule(@QueryParam("pageConfigId") Long pageConfigId) {
        // The list starts as every rule the service returns here. Rules that the page
        // configuration references but that are missing from it are appended below, so a
        // configuration always sees its own selections.
        RemindRuleEntity[] remindRuleEntity = remindRuleService.getRemindRuleEntity();
        List<RemindRuleBean> remindRuleBeanList = RemindRuleConverter.convert2BeanList(remindRuleEntity);
        //If have page config check,have to search for existed remind rules.
        if (pageConfigId!=null) {
            //Get page rule config
            ContentConfigEntity contentConfigEntity = contentConfigService.getContentConfigById(pageConfigId);
            if (contentConfigEntity!=null) {
                List<Integer> remindRuleIdList = remindRuleBeanList.stream().map(remindRuleBean -> remindRuleBean.getId()).collect(Collectors.toList());
                // Splits the stored id string and drops blank tokens, so "3, 5,,7" becomes
                // ["3","5","7"].
                List<String> ruleCheckoutsList = Arrays.stream(contentConfigEntity.getRuleCheckouts().split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                // Each token is parsed as an int to compare it with the loaded ids, and the Set
                // drops duplicates. With loaded ids {3,5} and "3,9,9", only "9" remains.
                Set<String> notRuleIdList = ruleCheckoutsList.stream().filter(ruleId-> !remindRuleIdList.contains(Integer.parseInt(ruleId))).collect(Collectors.toSet());
                if (notRuleIdList.size()!=0) {
                    // The second lookup runs only when something is missing, and it takes the
                    // remaining ids joined back into one comma-separated string.
                    RemindRuleEntity[] remindRuleEntities = remindRuleService.getRemindRuleByIds(StringUtils.join(notRuleIdList, ","));
                    remindRuleBeanList.addAll(RemindRuleConverter.convert2BeanList(remindRuleEntities));
                }
            }
        }
        return Resp.ok(remindRuleBeanList);
    }

    /**
     * custom remind rule method
     *
     */
    @POST
    @Path("addRemindRule")
    public Response addRemindRule(RemindRuleBean remindRuleBean) {
        // Whatever the client sent, a rule created here gets type 1 and is stamped with the
        // logged-in user's key and the current time.
        remindRuleBean.setType(1);
        remindRuleBean.setCreator(DsdApp.getLoggedInUser().getKey().getStringValue());
        remindRuleBean.setCreateDate(new Date());
        RemindRuleEntity remindRuleEntity = remindRuleService.addRemindRule(remindRuleBean,true);
        return Resp.ok(RemindRuleConverter.convert2Bean(remindRuleEntity));
    }

    /**
     * Delete remind rule by id
     */
    @DELETE
    @Path("deleteRemindRule/{configId}/{id}")
    public Response deleteRemindRule(@PathParam("configId") Integer configId,@PathParam("id") Integer id) {
        if (id!=null){
            // Deletion is refused with a localized error while getContentConfigEntityByRuleId
            // returns any configuration for this configId and rule id.
            List<ContentConfigBean> configEntityByRuleId = contentConfigService.getContentConfigEntityByRuleId(configId,id);
            if(configEntityByRuleId.size()>0){
                return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.customRule.deleteValid")));
            }
            remindRuleService.deleteRemindRule(id);
        }
        // A null id deletes nothing and still returns ok, with a null body.
        return Resp.ok(id);
    }

    /**
     * Get remind rule entity method
     */
    @GET
    @Path("getRemindRule/{id}")
    public Response getRemindRule(@PathParam("id") Integer id) {
        if (id!=null){
            RemindRuleEntity remindRuleEntity = remindRuleService.getRemindRuleById(id);
            // The stored rule is converted to a bean before it is returned.
            return Resp.ok(RemindRuleConverter.convert2Bean(remindRuleEntity));
        }
        // Without an id the response is an empty ok, not an error.
        return Resp.ok();
    }

    /**
     * Update remind rule method
     */
    @POST
    @Path("updateRemindRule")
    public Response updateRemindRule(@Valid RemindRuleBean remindRuleBean) {
        // The bean is checked by bean validation before it reaches here, and a null result from
        // the service gives an empty ok instead of an error.
        RemindRuleEntity remindRuleEntity = remindRuleService.updateRemindRule(remindRuleBean);
        if (remindRuleEntity!=null){
            return Resp.ok(RemindRuleConverter.convert2Bean(remindRuleEntity));
        }
        return Resp.ok();
    }

    // Needs ruleCheckouts, remindDate and reminderTime on the posted bean. It returns up to ten
    // dates, each with its weekday and a status.
    @POST
    @Path("remindDates")
    public Response getRemindDates(ContentConfigBean contentConfigBean){
        //Preview the first ten remind dates
        if (StringUtils.isEmpty(contentConfigBean.getRuleCheckouts()) || StringUtils.isEmpty(contentConfigBean.getRemindDate()) || StringUtils.isEmpty(contentConfigBean.getReminderTime())){
            return Resp.err("缺少必要参数！");
        }
        // Normalizes the ids. A blank-only list gives an empty string and a non-numeric token
        // gives null, and both are rejected just below.
        String ruleIds = toRuleIdList(contentConfigBean.getRuleCheckouts());
        if (StringUtils.isEmpty(ruleIds)){
            return Resp.err("缺少必要参数！");
        }
        List<RemindRuleBean> remindRuleBeanList= RemindRuleConverter.convert2BeanList(remindRuleService.getRemindRuleByIds(ruleIds));
        try {
            SimpleDateFormat sdfHm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // The date and time are joined with a space and parsed as "yyyy-MM-dd HH:mm". A
            // ParseException falls through to the outer catch.
            Date date = sdfHm.parse(contentConfigBean.getRemindDate() + " " + contentConfigBean.getReminderTime());
            //Get the specific time list according to the remind rule
            Set<String> dates =dsdDateManager.dates(date, contentConfigBean, remindRuleBeanList);
            //Add the hour portion to the order list date,from yyyy-MM-dd to yyyy-MM-dd HH:mm
            List<String> orderDateList =dates.stream().map(d-> d+" "+ contentConfigBean.getReminderTime()).collect(Collectors.toList());
            //Order the date from earliest to latest
            DateUtils.dateListSort(orderDateList, "yyyy-MM-dd", "asc");
            //Limit to top 10
            orderDateList = DateUtils.limitNumberDate(orderDateList, 10);
            // Takes "now" in the server zone and formats it. It is then re-expressed in the
            // creator's zone, or in the server zone when the bean has no creator zone.
            Date nowDate_ConfluenceServerTimezone=new Date();
            //In the case of different time zones, the startup time of the timer is based on the server time zone, and the calculation of the reminder rule needs to be subject to the creator's time zone
            DateAndTimeBean dateAndTimeBean = TimeZoneUtils.parse2TargetTimeZone(sdfHm.format(nowDate_ConfluenceServerTimezone), TimeZoneUtils.getConfluenceServerTimeZoneId(), contentConfigBean.getCreatorTimeZoneId() == null ? TimeZoneUtils.getConfluenceServerTimeZoneId() : contentConfigBean.getCreatorTimeZoneId());
            // The resulting Date holds the creator's wall-clock time, parsed with the same
            // formatter as the reminder strings, so the two compare consistently.
            Date nowDate_creatorTimezone = sdfHm.parse(dateAndTimeBean.getDate() + " " + dateAndTimeBean.getTime());
            //Get next remind date
            String nextDate = DateUtils.dateListTakeLastDate(orderDateList,"yyyy-MM-dd HH:mm",nowDate_creatorTimezone);
            //status:  0-later reminder  1-next reminder due date  2-completed
            List<PreviewRemindBean> previewRemindBeanList = orderDateList.stream().map(d -> {
                // If parsing one entry fails, that entry keeps weekday 0 and status 0 rather than
                // failing the whole preview.
                int dateWeek =0;
                int status = 0;
                try {
                    Date parseDate = sdfHm.parse(d);
                    dateWeek = DateUtils.getDateWeek(parseDate);
                    // The entry is compared to nextDate as a string. A match gives 1, otherwise a
                    // time at or before now gives 2 and a later one gives 0.
                    if (d.equals(nextDate)){
                        status = 1;
                    }else if (parseDate.before(nowDate_creatorTimezone) || parseDate.equals(nowDate_creatorTimezone)){
                        status = 2;
                    }else {
                        status = 0;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // The weekday number is sent as a string.
                return new PreviewRemindBean(d, dateWeek+"", status);
            }).collect(Collectors.toList());
            return Resp.ok(previewRemindBeanList);
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure in the preview, such as a parse error, gives a generic error
            // response.
            return Resp.err("内部错误！");
        }
    }

    // Rebuilds the id list through Integer.parseInt, so " 3, 05 ,,7" becomes "3,5,7". Any
    // non-numeric token such as "3,a" makes the whole result null.
    private static String toRuleIdList(String ruleCheckouts) {
        try {
            return Arrays.stream(ruleCheckouts.split(","))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .map(part -> String.valueOf(Integer.parseInt(part)))
                    .collect(Collectors.joining(","));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
