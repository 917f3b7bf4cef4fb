/*
 * Stores, reads and migrates per-page due-date reminder configurations held in ActiveObjects, and
 * keeps the scheduler's job for each configuration in step with its stored state. Creating a
 * configuration saves the row and then registers its job. Updating it rewrites the row, refreshes
 * the black-reminder list and updates the job while the configuration is enabled. Changing the
 * enable flag or deleting a row removes the job under the id
 * "com.prilano.plugin.dateReminder.jobId-" plus the row id. Read methods turn rows into beans,
 * attach the referenced reminder rules and set a permission flag for the current user. The oldTo…
 * and oldData… methods upgrade legacy rows in place, and each selects only rows that still lack
 * the new columns, so running one again leaves converted rows alone.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.GlobalConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.RemindRuleEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.bean.ContentConfigBean;
import com.prilano.plugin.DueDateReminder.bean.RemindRuleBean;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;
import com.prilano.plugin.DueDateReminder.confluenceScheduler.SchedulerUtils;
import com.prilano.plugin.DueDateReminder.constants.CommonEnum;
import com.prilano.plugin.DueDateReminder.converter.ContentConfigConverter;
import com.prilano.plugin.DueDateReminder.converter.RemindRuleConverter;
import com.prilano.plugin.DueDateReminder.utils.ContentConfigUtils;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lombok builds a constructor taking every final field, so all the services below arrive through
 * that constructor; the non-final array field is not part of it.
 */
@RequiredArgsConstructor
public class ContentConfigServiceImpl implements ContentConfigService {
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");
    /**
     * Every query and write in this class goes through this ActiveObjects instance. Some calls are
     * wrapped in transactionTemplate and others call it directly.
     */
    private final ActiveObjects ao;

    /**
     * Wraps the full-table read, the update, the lookup by id and all four migration methods in a
     * transaction callback.
     */
    private final TransactionTemplate transactionTemplate;
    private final RemindRuleService remindRuleService;
    private final PageManager pageManager;
    /**
     * Called from updateContentConfig so the black-reminder entries for a configuration follow its
     * new page targets.
     */
    private final BlackReminderServiceImpl blackReminderService;
    /**
     * Registers jobs on create and enable, refreshes them on update while enabled, and removes
     * them on disable and delete.
     */
    private final SchedulerUtils schedulerUtils;

    /**
     * Together with groupManager, expands selected groups into member user keys when a
     * configuration is created or updated.
     */
    private final UserAccessor userAccessor;
    private final GroupManager groupManager;

    private ContentConfigEntity [] contentConfigEntities;

    /**
     * 查询所有配置信息
     * @return contentConfigEntities
     */
    @Override
    public ContentConfigEntity[] getAllContentConfig() {
        // A select with no where clause, so every configuration row of every type and page is
        // returned.
        return (ContentConfigEntity[]) transactionTemplate.execute(()->{
            Query query = Query.select();
            ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
            return contentConfigEntities;
        });
    }

    /**
     * 根据targetType 查询
     * @param targetType 表格/页面
     * @return contentConfigEntities
     */
    @Override
    public ContentConfigEntity[] getAllContentConfigByType(String targetType) {
        // Equality filter on TARGET_TYPE only, run without the transaction wrapper that
        // getAllContentConfig uses.
        Query query = Query.select().where(String.format("%s = ?", ContentConfigEntity.COLUMN.TARGET_TYPE),targetType);
        ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
        return contentConfigEntities;
    }

    /**
     * 根据pageId 查询
     * @param pageId
     * @return
     */
    @Override
    public List<ContentConfigBean> getAllContentConfig(Long pageId) {
        // Only column-type configurations of the page are returned. Rows are sorted by
        // ENABLE_AFTER_EXPIRATION descending, so rows with the larger value come first in the
        // list.
        Query query = Query.select().where(String.format("%s = ? AND %s = ?", ContentConfigEntity.COLUMN.PAGE_ID, ContentConfigEntity.COLUMN.TARGET_TYPE) ,pageId, CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString()).order("ENABLE_AFTER_EXPIRATION DESC");
        ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);

        List<ContentConfigBean> contentConfigBeanList = new ArrayList<>();
        // Rule ids from all rows are gathered into one set, so a rule shared by several
        // configurations is fetched only once in the single batched lookup below.
        Set<String> remindRuleIdList = new HashSet<>();
        for (ContentConfigEntity contentConfigEntity:
                contentConfigEntities) {
            for (String ruleId:
                  contentConfigEntity.getRuleCheckouts().split(",")) {
                remindRuleIdList.add(ruleId);
            }
        }
        Map<Integer,RemindRuleBean> remindRuleBeanMap = new HashMap<>();
        if (remindRuleIdList.size()>0){
            // The ids are passed as one comma-joined string. Collectors.toMap keys the resulting
            // beans by rule id and would throw IllegalStateException if two beans carried the same
            // id.
            RemindRuleEntity[] remindRuleEntities = remindRuleService.getRemindRuleByIds(StringUtils.join(remindRuleIdList,","));
            remindRuleBeanMap = RemindRuleConverter.convert2BeanList(remindRuleEntities)
                    .stream().collect(Collectors.toMap(RemindRuleBean::getId,remindRuleBean -> remindRuleBean));
        }

        // Admin status is worked out once per call. It needs both an existing page and a logged-in
        // user, and then either a Confluence admin or an admin of that page's space.
        boolean isAdmin = false;

        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        if(abstractPage != null && loggedInUser != null) {
            if (DsdHelper.isConfluenceAdminLogged() || DsdHelper.isSpaceAdminLogged(abstractPage.getSpace())) {
                isAdmin = true;
            }
        }

        for (ContentConfigEntity contentConfigEntity :
            contentConfigEntities) {
            ContentConfigBean contentConfigBean = ContentConfigConverter.convert2Bean(contentConfigEntity);
            //设置当前用户在该页面是否有权限（创建者和空间管理员）
            if((loggedInUser != null && contentConfigEntity.getCreator().equals(loggedInUser.getKey().getStringValue())) || isAdmin){
                contentConfigBean.setPermission(1);
            }
            //记录施加规则集
            String[] splitRule = contentConfigBean.getRuleCheckouts().split(",");
            for (String id:
                    splitRule) {
                // Empty entries in RULE_CHECKOUTS are skipped so Integer.parseInt never receives
                // "". Ids whose rule was not found are left out of the bean's rule list.
                if(!id.equals("")) {
                    RemindRuleBean  remindRuleBean = remindRuleBeanMap.get(Integer.parseInt(id));
                    if (remindRuleBean != null){
                        contentConfigBean.getRemindRuleBeanList().add(remindRuleBean);
                    }
                }
            }
            contentConfigBeanList.add(contentConfigBean);
        }
        return contentConfigBeanList;
    }

    /**
     * 根据pageId 查询
     * @param pageId
     * @param configId 配置id，可为空
     * @return contentConfigEntities
     **/

    @Override
    public ContentConfigEntity [] getAllContentConfigByPageId(Long pageId,Long configId) {
        // With configId 5 the clause becomes "PAGE_ID = ? AND ID = 5". The id is inserted as a
        // literal, and only the page id is bound as a parameter.
        Query query = Query.select().where(String.format("%s = ?", ContentConfigEntity.COLUMN.PAGE_ID),pageId);
        if(configId != null){
            query.setWhereClause(query.getWhereClause()+String.format(" AND %s = %s",ContentConfigEntity.COLUMN.ID,configId));
        }
        ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
        return contentConfigEntities;
    }


    /**
     * 新增配置
     * @param contentConfigBean
     * @return
     */
    @Override
    public ContentConfigEntity addContentConfig(ContentConfigBean contentConfigBean) {
        // 用户/组信息处理
        Set<String> userKeys = new HashSet<>();
        // Usernames of members of the selected groups. They are converted to user keys further
        // down.
        Set<String> userNames = new HashSet<>();
        Set<String> groupNames = new HashSet<>();
        Set<String> allUserKeys = new HashSet<>();

        // Records the selection as the user chose it, with "user" mapped to keys and "group"
        // mapped to names. With no selection the map stays empty and is stored as the JSON "{}".
        Map<String,Set<String>> userGroupMap = new HashMap<>();

        if (null != contentConfigBean.getUserGroupsSelected()){
            UserGroupBean userGroupBean = contentConfigBean.getUserGroupsSelected();
            if (null != userGroupBean.getUser()){
                userKeys.addAll(userGroupBean.getUser());
            }
            if (null != userGroupBean.getGroup()){
                groupNames.addAll(userGroupBean.getGroup());
            }
            userGroupMap.put("user",userKeys);
            userGroupMap.put("group",groupNames);

            // 使用用户组查询用户
            if (groupNames != null){
                for (String groupName:groupNames){
                    try {
                        // An unknown group name returns null and is skipped. An EntityException is
                        // printed, and the loop then goes on with the next group.
                        Group group =groupManager.getGroup(groupName);
                        if (null != group){
                            userNames.addAll(userAccessor.getMemberNamesAsList(group));
                        }

                    }catch (EntityException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // The recipient set merges the directly chosen keys with the keys of resolved group
        // members. For example, keys {k1} plus a group holding alice (k1) and bob (k2) give {k1,
        // k2}. Usernames with no matching user are dropped.
        allUserKeys.addAll(userKeys);
        for (String username: userNames){
            ConfluenceUser user = userAccessor.getUserByName(username);
            if (user != null){
                allUserKeys.add(user.getKey().getStringValue());
            }
        }
        // ao.create inserts the row at once. The setters that follow fill it in, and save() writes
        // those values.
        ContentConfigEntity contentConfigEntity=ao.create(ContentConfigEntity.class);
        contentConfigEntity.setPageId(contentConfigBean.getPageId());
        contentConfigEntity.setPageTargets(contentConfigBean.getPageTargets());
        contentConfigEntity.setDateTimeFormat(contentConfigBean.getDateTimeFormat());
        contentConfigEntity.setTargetType(contentConfigBean.getTargetType());
        contentConfigEntity.setReminderTime(contentConfigBean.getReminderTime());
        contentConfigEntity.setCronExpressions(contentConfigBean.getCronExpressions());
        contentConfigEntity.setEnableAfterExpiration(contentConfigBean.getEnableAfterExpiration());
        contentConfigEntity.setLaterEveryNumber(contentConfigBean.getLaterEveryNumber());
        contentConfigEntity.setLaterEveryType(contentConfigBean.getLaterEveryType());
        contentConfigEntity.setLaterDeadline(contentConfigBean.getLaterDeadline());
        contentConfigEntity.setLaterReminderDays(contentConfigBean.getLaterReminderDays());
        contentConfigEntity.setRuleCheckouts(contentConfigBean.getRuleCheckouts());
        contentConfigEntity.setReceiveCrowd(contentConfigBean.getReceiveCrowd());
        // receiveUsers holds the expanded key list fixed at save time, while receiveUserGroups
        // keeps the original user/group selection as JSON. A later change in a group's membership
        // is only picked up when the configuration is saved again.
        contentConfigEntity.setReceiveUsers(String.join(",",allUserKeys));
        contentConfigEntity.setReceiveUserGroups(JSON.toJSONString(userGroupMap));
        // StringUtils.join returns null for a null array, so no selected user columns leaves
        // USER_COLUMNS null.
        contentConfigEntity.setUserColumns(StringUtils.join(contentConfigBean.getUserColumnsSelected(),","));
        // New configurations start enabled. The enable checks in updateContentConfig and
        // isExistTargets compare against this value 1.
        contentConfigEntity.setEnable(1);
        // AuthenticatedUserThreadLocal.get() must return a user, otherwise getKey() throws
        // NullPointerException. So this method needs an authenticated request.
        contentConfigEntity.setCreator(""+AuthenticatedUserThreadLocal.get().getKey());
        contentConfigEntity.setCreateDate(new Date());
        contentConfigEntity.setModifier(""+AuthenticatedUserThreadLocal.get().getKey());
        contentConfigEntity.setModifyDate(new Date());
        contentConfigEntity.setRemindDate(contentConfigBean.getRemindDate());
        contentConfigEntity.setRemarks(contentConfigBean.getRemarks());
        // The job is built from the saved entity. Disabling and deleting later remove it through
        // the id pattern jobId-<row id>.
        contentConfigEntity.save();
        // 新建成功后，创建任务
        schedulerUtils.addJob(contentConfigEntity);

        return contentConfigEntity;
    }

    /**
     * 根据配置id查询
     * @param id 配置id
     * @return contentConfigEntity
     */
    @Override
    public ContentConfigEntity getContentConfigById(Long id) {
        // Delegates to ContentConfigUtils, passing the transaction template so the lookup runs
        // inside a transaction.
        return ContentConfigUtils.getContentConfigById(transactionTemplate,ao,id);
    }

    /**
     * 更新一条数据
     * @param contentConfigBean
     * @return
     */
    @Override
    public ContentConfigEntity updateContentConfig(ContentConfigBean contentConfigBean) {
        // 用户/组信息处理
        Set<String> userKeys = new HashSet<>();
        // Recipients are resolved exactly as in addContentConfig, but before the transaction
        // starts, so the group lookups run outside it.
        Set<String> userNames = new HashSet<>();
        Set<String> groupNames = new HashSet<>();
        Set<String> allUserKeys = new HashSet<>();
        Map<String,Set<String>> userGroupMap = new HashMap<>();
        if (null != contentConfigBean.getUserGroupsSelected()){
            UserGroupBean userGroupBean = contentConfigBean.getUserGroupsSelected();
            if (null != userGroupBean.getUser()){
                userKeys.addAll(userGroupBean.getUser());
            }
            if (null != userGroupBean.getGroup()){
                groupNames.addAll(userGroupBean.getGroup());
            }
            userGroupMap.put("user",userKeys);
            userGroupMap.put("group",groupNames);
            // 使用用户组查询用户
            if (groupNames != null){
                for (String groupName:groupNames){
                    try {
                        Group group =groupManager.getGroup(groupName);
                        if (null != group){
                            userNames.addAll(userAccessor.getMemberNamesAsList(group));
                        }
                    }catch (EntityException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        allUserKeys.addAll(userKeys);
        for (String username: userNames){
            ConfluenceUser user = userAccessor.getUserByName(username);
            if (user != null){
                allUserKeys.add(user.getKey().getStringValue());
            }
        }

        transactionTemplate.execute(()->{
            try {
                // The row is looked up by bean id. If no row matches, the callback returns null,
                // and nothing is saved, synced or rescheduled.
                Query query = Query.select().where(String.format("%s = ?", ContentConfigEntity.COLUMN.ID),contentConfigBean.getId());
                ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
                if(contentConfigEntities.length<=0) {
                    return null;
                }
                ContentConfigEntity contentConfigEntity = contentConfigEntities[0];
                // The update leaves page id, target type, enable flag, creator and creation date
                // as they were; only the fields set here change.
                contentConfigEntity.setPageTargets(contentConfigBean.getPageTargets());
                contentConfigEntity.setDateTimeFormat(contentConfigBean.getDateTimeFormat());
                contentConfigEntity.setReminderTime(contentConfigBean.getReminderTime());
                contentConfigEntity.setCronExpressions(contentConfigBean.getCronExpressions());
                contentConfigEntity.setEnableAfterExpiration(contentConfigBean.getEnableAfterExpiration());

                contentConfigEntity.setLaterEveryNumber(contentConfigBean.getLaterEveryNumber());
                contentConfigEntity.setLaterEveryType(contentConfigBean.getLaterEveryType());
                contentConfigEntity.setLaterDeadline(contentConfigBean.getLaterDeadline());
                contentConfigEntity.setLaterReminderDays(contentConfigBean.getLaterReminderDays());

                contentConfigEntity.setRuleCheckouts(contentConfigBean.getRuleCheckouts());
                contentConfigEntity.setReceiveCrowd(contentConfigBean.getReceiveCrowd());
                contentConfigEntity.setReceiveUsers(String.join(",",allUserKeys));
                contentConfigEntity.setReceiveUserGroups(JSON.toJSONString(userGroupMap));
                contentConfigEntity.setUserColumns(StringUtils.join(contentConfigBean.getUserColumnsSelected(),","));
                contentConfigEntity.setModifier(""+AuthenticatedUserThreadLocal.get().getKey());
                contentConfigEntity.setModifyDate(new Date());
                contentConfigEntity.setRemindDate(contentConfigBean.getRemindDate());
                contentConfigEntity.setRemarks(contentConfigBean.getRemarks());
                contentConfigEntity.save();
                // 更新黑名单
                blackReminderService.updateBlackReminder(contentConfigBean.getId(), contentConfigBean.getPageTargets());
                // 更新任务
                if(contentConfigEntity.getEnable().intValue() == 1) {
                    schedulerUtils.updateJob(contentConfigEntity);
                }
                return contentConfigEntity;
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        });
        return null;
    }

    @Override
    public ContentConfigEntity updateContentEnable(Long id, int enable) {
        Query query = Query.select().where(String.format("%s = ?", ContentConfigEntity.COLUMN.ID),id);
        ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
        if(contentConfigEntities.length>0) {
            ContentConfigEntity contentConfigEntity = contentConfigEntities[0];
            contentConfigEntity.setEnable(enable);
            contentConfigEntity.save();
            // 任务调度
            if(contentConfigEntity.getEnable().intValue() == 0) {
                int configId = contentConfigEntity.getID();
                JobId jobId = JobId.of("com.prilano.plugin.dateReminder.jobId-"+configId);
                // 删除任务
                schedulerUtils.removeJob(jobId);
            } else {
                // 启用任务
                schedulerUtils.addJob(contentConfigEntity);
            }
            return contentConfigEntity;
        }
        return null;
    }

    @Override
    public void deleteContentConfigById(Long id) {
        Query query = Query.select().where(String.format("%s = ?", ContentConfigEntity.COLUMN.ID),id);
        ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
        if(contentConfigEntities.length>0) {
            ao.delete(contentConfigEntities[0]);
            // The id is read from the entity object already held in the array, after the delete
            // call.
            int configId = contentConfigEntities[0].getID();
            JobId jobId = JobId.of("com.prilano.plugin.dateReminder.jobId-"+configId);
            // 删除任务
            schedulerUtils.removeJob(jobId);
        }
    }



    @Override
    public GlobalConfigEntity getGlobalConfigTemplate() {
        // Both global template getters delegate to ContentConfigUtils inside the transaction
        // template.
        return ContentConfigUtils.getGlobalConfigTemplate(transactionTemplate,ao);
    }

    @Override
    public GlobalConfigEntity getGlobalConfigEnterRiseWeChatTemplate() {
        return ContentConfigUtils.getGlobalConfigEnterRiseWeChatTemplate(transactionTemplate, ao);
    }

    /**
     * 判断target 是否重复
     * @param pageId 页面id
     * @param targets
     * @return
     */
    @Override
    public List<String> isExistTargets(Long pageId, Integer configId, String targets){
        // When configId names an existing configuration whose type is not "column", an empty list
        // is returned straight away, so duplicate checks only apply to column reminders. A null or
        // unknown configId falls through to the full check.
        if (configId != null) {
            ContentConfigEntity configEntity = getContentConfigById(Long.valueOf(configId));
            if (configEntity != null){
                String targetType = configEntity.getTargetType();
                if(!targetType.equals("column")){
                    return new ArrayList<>();
                }
            }
        }
        List<String> newTargetList = Arrays.asList(targets.split(","));
        // Every configuration on the page is fetched here, whatever its target type or enable
        // state.
        ContentConfigEntity[] contentConfigEntities=getAllContentConfigByPageId(pageId,null);
        // 判断开关打开与target不为null，取target的值列表用list搜集
        List<String> configTargetList = new ArrayList<>();
        for (ContentConfigEntity contentConfigEntity:contentConfigEntities){
            // The configuration being edited is skipped, so its own current targets never count as
            // duplicates of themselves.
            if (configId == null || contentConfigEntity.getID() != configId){
                // 当前配置是开启状态,并且配置的Targets属性不为null的情况下计入
                if (contentConfigEntity.getEnable().intValue() == 1
                        && contentConfigEntity.getPageTargets() != null){
                    String[] pageTargetSplit = contentConfigEntity.getPageTargets().split(",");
                    configTargetList.addAll(Arrays.asList(pageTargetSplit));
                }
            }
        }
        // 判断新target， 在configTargetList中是否存在，如果存在记录该target至return集合中
        List<String> existTargets = new ArrayList<>();
        // For example, targets "A,B" against another enabled configuration holding "B,C" returns
        // [B]. A target repeated in the input, such as "B,B", is reported once for each repeat.
        for (String newTarget:newTargetList){
            if (configTargetList.contains(newTarget)){
                existTargets.add(newTarget);
            }
        }

        return existTargets;
    }

    /**
     * 旧数据转到新数据
     */
    @Override
    public void oldDataToNewData() {
        // Migrates rows that have no RULE_CHECKOUTS yet. Every handled row ends with a non-null
        // value, so running this again finds nothing to change.
        Query query = Query.select().where("RULE_CHECKOUTS IS NULL");
        transactionTemplate.execute(()->{
            ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
            if(contentConfigEntities.length>0){
                LOGGER.info("\u6709\u8001\u6570\u636e\u9700\u8981\u8f6c\u6210\u65b0\u6570\u636e\uff0c\u8fdb\u884c\u5904\u7406...");
                System.out.println("\u6709\u8001\u6570\u636e\u9700\u8981\u8f6c\u6210\u65b0\u6570\u636e\uff0c\u8fdb\u884c\u5904\u7406...");
                for (ContentConfigEntity configEntity:
                        contentConfigEntities) {
                    // Each row starts with the on-time rule's id in its set. A migrated row always
                    // keeps that rule alongside any rule built from its legacy fields.
                    Set<String> remindRuleIdList = new HashSet<>();
                    Integer reminderUnit = configEntity.getReminderUnit();
                    final RemindRuleBean remindRuleBean = new RemindRuleBean();
                    // Defaults for the legacy rule: interval 1 and appointed day "1". The
                    // day-based unit keeps the "1", while the week and month units replace it with
                    // the row's details value.
                    remindRuleBean.setApartTime(1);
                    remindRuleBean.setAppointedDay("1");
                    remindRuleBean.setCreator(configEntity.getCreator());
                    RemindRuleEntity remindRuleEntity =remindRuleService.getRemindOnTimeEntity();
                    remindRuleIdList.add(String.valueOf(remindRuleEntity.getID()));
                    // Rows with no reminder unit get only the on-time rule and skip the rest of
                    // the conversion.
                    if(reminderUnit == null){
                        LOGGER.info("\u810f\u6570\u636e reminderUnit \u4e3a\u7a7a\uff01\u9644\u4e0a\u9ed8\u8ba4\u7684\u63d0\u9192\u65b9\u6848");
                        configEntity.setRuleCheckouts(String.valueOf(remindRuleEntity.getID()));
                        configEntity.save();
                    }else {
                        //提醒单位 0:天 1:周 2:月
                        if (reminderUnit == 0) {
                            // 提醒规则为提前 x 天
                            remindRuleBean.setType(1);
                            remindRuleBean.setAdvanceRemindType(1);
                            remindRuleBean.setAdvanceRemind(configEntity.getReminderUnitValue());
                        } else if (reminderUnit == 1){
                            // 提醒规则为提前 x 周
                            remindRuleBean.setType(1);
                            remindRuleBean.setAdvanceRemindType(2);
                            remindRuleBean.setAdvanceRemind(configEntity.getReminderUnitValue());
                            remindRuleBean.setAppointedDay(configEntity.getReminderDetailsValue());
                        } else if (reminderUnit == 2){
                            // 提醒规则为提前 x 个月
                            remindRuleBean.setType(1);
                            remindRuleBean.setAdvanceRemindType(3);
                            remindRuleBean.setAdvanceRemind(configEntity.getReminderUnitValue());
                            remindRuleBean.setAppointedDay(configEntity.getReminderDetailsValue());
                        }
                        //提醒类型 0:单次 1:周期
                        if (configEntity.getReminderType() == 1 && remindRuleBean.getAdvanceRemind() > 1){
                            remindRuleBean.setEnableRepeat(1);
                        }

                        // Every converted row with a non-null unit gets enableLaterValue 1.
                        configEntity.setEnableLaterValue(1);
                        // Any unit other than -1 adds a new rule from the bean. With -1,
                        // remindRuleEntity still holds the on-time rule, so adding its id again
                        // leaves the set with that single id.
                        if (reminderUnit != -1){
                            remindRuleEntity = remindRuleService.addRemindRule(remindRuleBean,true);
                        }
                        remindRuleIdList.add(String.valueOf(remindRuleEntity.getID()));
                        // 设置为默认选中当前 默认方案 + 提前 xx 个 dddd 规则集
                        configEntity.setRuleCheckouts(StringUtils.join(remindRuleIdList,","));
                        configEntity.save();
                        LOGGER.info("configId:"+configEntity.getID()+"\uff0c\u8f6c\u79fb\u6210\u529f\uff01");
                        System.out.println("configId:"+configEntity.getID()+"\uff0c\u8f6c\u79fb\u6210\u529f\uff01");
                    }
                }
            }
            return true;
        });
    }

    /**
     * 根据改时间格式id 查询所有配置
     * @param id
     * @return contentConfigEntities
     */
    @Override
    public ContentConfigEntity[] getContentConfigsByDateFormat(Long id){
        // The id names a global configuration row, and its configValue is the date-time format
        // string. Configurations using exactly that format are returned, or an empty array when
        // the global row does not exist.
        GlobalConfigEntity entity = ao.get(GlobalConfigEntity.class, id.intValue());
        if (entity != null){
            String format = entity.getConfigValue();
            Query select = Query.select().where(String.format("%s = ? ", ContentConfigEntity.COLUMN.DATE_TIME_FORMAT), format);
            ContentConfigEntity[] contentConfigEntities = ao.find(ContentConfigEntity.class, select);
            return contentConfigEntities;
        }
        return new ContentConfigEntity[0];
    }

    /**
     * 根据规则id 查询配置数据
     * @param configId
     * @param ruleId
     * @return 配置列表
     */
    @Override
    public List<ContentConfigBean> getContentConfigEntityByRuleId(int configId,int ruleId){
        // LIKE '%7%' is only a coarse filter. It also matches lists such as "17,70", and the exact
        // split comparison below keeps only rows that really list rule 7.
        Query query = Query.select().where(String.format("%s LIKE ?", ContentConfigEntity.COLUMN.RULE_CHECKOUTS),"%"+ruleId+"%");
        ContentConfigEntity[] contentConfigEntities = ao.find(ContentConfigEntity.class,query);

        List<ContentConfigBean> contentConfigBeanList = new ArrayList<>();
        for (ContentConfigEntity contentConfigEntity :
                contentConfigEntities) {
            String[] ruleCheckoutSplit = contentConfigEntity.getRuleCheckouts().split(",");
            List<String> ruleCheckoutList = Arrays.asList(ruleCheckoutSplit);
            // The configuration passed as configId is left out, so the result lists only the other
            // configurations that use the rule.
            if (ruleCheckoutList.contains(String.valueOf(ruleId)) && configId != contentConfigEntity.getID()){
                contentConfigBeanList.add(ContentConfigConverter.convert2Bean(contentConfigEntity));
            }
        }
        return contentConfigBeanList;
    }


    /**
     *  校验页单次提醒规则 唯一
     * @param pageId
     * @param date
     * @param time
     * @return 唯一则通过
     */
    @Override
    public Boolean isExistPage(Long pageId, String date,String time) {
        // Finds page-type reminders on the same page with the same date and time. It returns true
        // when there are none and false when at least one exists, and each clash is printed to
        // standard output.
        Query query = Query.select().where(String.format("%s = ? AND %s = ? AND %s = ? AND %s = ?",
                ContentConfigEntity.COLUMN.PAGE_ID,
                ContentConfigEntity.COLUMN.REMIND_DATE,
                ContentConfigEntity.COLUMN.REMINDER_TIME,
                ContentConfigEntity.COLUMN.TARGET_TYPE),
                pageId,date,time,CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString());
        ContentConfigEntity[] contentConfigEntities = ao.find(ContentConfigEntity.class,query);
        if(contentConfigEntities.length > 0) {
            for (ContentConfigEntity contentConfigEntity:
                    contentConfigEntities) {
                System.out.println(contentConfigEntity.getRemindDate() +" "+ contentConfigEntity.getReminderTime());
            }
        }
        // 唯一则通过
        boolean isLike = true;
        if (contentConfigEntities.length>0){
            isLike =false;
        }
        return isLike;
    }


    /**
     * 旧数据转到新数据
     */
    @Override
    public void oldDataToNewDataOnTargetType() {
        // Rows with no target type are treated as column reminders. Saved rows no longer match
        // TARGET_TYPE IS NULL on a later run.
        Query query = Query.select().where("TARGET_TYPE IS NULL");
        transactionTemplate.execute(()->{
            ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
            if(contentConfigEntities.length>0){
                LOGGER.info("\u6709\u8001\u6570\u636e\u9700\u8981\u8f6c\u6210\u65b0\u6570\u636e\uff0c\u8fdb\u884c\u5904\u7406...");
                System.out.println("\u6709\u8001\u6570\u636e\u9700\u8981\u8f6c\u6210\u65b0\u6570\u636e\uff0c\u8fdb\u884c\u5904\u7406...");
                for (ContentConfigEntity configEntity:
                        contentConfigEntities) {
                    if(configEntity.getTargetType() == null){
                        configEntity.setTargetType(CommonEnum.REMINDER_TYPE_COLUMN.getDateFormatEnString());
                    }
                    configEntity.save();
                    LOGGER.info("configId:"+configEntity.getID()+"\uff0c\u8f6c\u79fb\u6210\u529f\uff01");
                    System.out.println("configId:"+configEntity.getID()+"\uff0c\u8f6c\u79fb\u6210\u529f\uff01");
                }
            }
            return true;
        });
    }

    /**
     * 根据pageId 查询
     * @param pageId
     * @return
     */
    @Override
    public List<ContentConfigBean> getPageContentConfig(Long pageId) {
        // Same assembly as getAllContentConfig(Long), but for page-type reminders, and empty
        // rule-id entries are already skipped while the ids are collected.
        Query query = Query.select().where(String.format("%s = ? AND %s = ?", ContentConfigEntity.COLUMN.PAGE_ID, ContentConfigEntity.COLUMN.TARGET_TYPE) ,pageId, CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString()).order("ENABLE_AFTER_EXPIRATION DESC");
        ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);

        List<ContentConfigBean> contentConfigBeanList = new ArrayList<>();
        Set<String> remindRuleIdList = new HashSet<>();
        for (ContentConfigEntity contentConfigEntity:
                contentConfigEntities) {
            for (String ruleId:
                    contentConfigEntity.getRuleCheckouts().split(",")) {
                if(!ruleId.equals("")) {
                    remindRuleIdList.add(ruleId);
                }
            }
        }
        Map<Integer,RemindRuleBean> remindRuleBeanMap = new HashMap<>();
        if (remindRuleIdList.size()>0){
            StringUtils.join(remindRuleIdList, ",");
            RemindRuleEntity[] remindRuleEntities = remindRuleService.getRemindRuleByIds(StringUtils.join(remindRuleIdList,","));
            remindRuleBeanMap = RemindRuleConverter.convert2BeanList(remindRuleEntities)
                    .stream().collect(Collectors.toMap(RemindRuleBean::getId,remindRuleBean -> remindRuleBean));
        }

        boolean isAdmin = false;

        ConfluenceUser loggedInUser = DsdApp.getLoggedInUser();
        AbstractPage abstractPage = pageManager.getAbstractPage(pageId);
        if(abstractPage != null && loggedInUser != null) {
            if (DsdHelper.isConfluenceAdminLogged() || DsdHelper.isSpaceAdminLogged(abstractPage.getSpace())) {
                isAdmin = true;
            }
        }

        for (ContentConfigEntity contentConfigEntity :
                contentConfigEntities) {
            ContentConfigBean contentConfigBean = ContentConfigConverter.convert2Bean(contentConfigEntity);
            //设置当前用户在该页面是否有权限（创建者和空间管理员）
            if((loggedInUser != null && contentConfigEntity.getCreator().equals(loggedInUser.getKey().getStringValue())) || isAdmin){
                contentConfigBean.setPermission(1);
            }
            //记录施加规则集
            String[] splitRule = contentConfigBean.getRuleCheckouts().split(",");
            for (String id:
                    splitRule) {
                if(!id.equals("")) {
                    RemindRuleBean remindRuleBean = remindRuleBeanMap.get(Integer.parseInt(id));
                    if (remindRuleBean != null){
                        contentConfigBean.getRemindRuleBeanList().add(remindRuleBean);
                    }
                }
            }
            contentConfigBeanList.add(contentConfigBean);
        }
        return contentConfigBeanList;
    }

    /**
     * 旧的【到期提醒】转为新的【到期提醒】
     */
    @Override
    public void oldToNewExpirationReminder() {
        // The formatter is created once per call and used only inside the single callback below,
        // so the dates it parses and writes always use the yyyy-MM-dd pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        transactionTemplate.execute(()->{
            // Selects legacy rows with later-every type 0 and rewrites them as type 1 with number
            // 1, clearing reminder days and deadline before a new deadline is worked out.
            Query query = Query.select().where(String.format("%s = 0",
                    ContentConfigEntity.COLUMN.LATER_EVERY_TYPE));
            ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
            if (contentConfigEntities.length > 0){
                for (ContentConfigEntity contentConfigEntity:
                        contentConfigEntities) {
                    try {
                        contentConfigEntity.setLaterEveryType(1);
                        contentConfigEntity.setLaterEveryNumber(1);
                        contentConfigEntity.setLaterReminderDays("");
                        contentConfigEntity.setLaterDeadline("");
                        // A page reminder with after-expiration switched on gets an absolute
                        // deadline: its remind date plus enableLaterValue days, with Calendar
                        // carrying over month and year ends. For example, a value of 3 gives the
                        // date three days after the remind date. If after-expiration is off, the
                        // deadline stays "".
                        if (CommonEnum.REMINDER_TYPE_PAGE.getDateFormatEnString().equals(contentConfigEntity.getTargetType())) {
                            if (contentConfigEntity.getEnableAfterExpiration().intValue() == 1) {
                                String remindDate = contentConfigEntity.getRemindDate();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(sdf.parse(remindDate));
                                calendar.add(Calendar.DATE, contentConfigEntity.getEnableLaterValue());
                                contentConfigEntity.setLaterDeadline(sdf.format(calendar.getTime()));
                            }
                        } else {

                            // A column reminder stores the day count itself as its deadline, for
                            // example "3", because it has no single remind date.
                            contentConfigEntity.setLaterDeadline(String.valueOf(contentConfigEntity.getEnableLaterValue()));
                        }
                        contentConfigEntity.save();
                    } catch (Exception e) {
                        LOGGER.error("oldToNewExpirationReminder error id:"+contentConfigEntity.getID() + " msg:"+e.getMessage());
                    }
                }
            }
            return Boolean.TRUE;
        });
    }

    /**
     * 根据pageId 获取表格或者页提醒
     * @param pageId
     * @return
     */
    @Override
    public List<ContentConfigEntity> getPageOrTableReminderConfigByPageId(Long pageId, String type){
        // Newest configurations come first. The caller always gets a new modifiable ArrayList,
        // which is empty when nothing matches.
        Query query = Query.select()
                .where(String.format("%s = ? AND %s = ?", ContentConfigEntity.COLUMN.PAGE_ID, ContentConfigEntity.COLUMN.TARGET_TYPE)
                        , pageId,type).order("CREATE_DATE DESC");
        ContentConfigEntity[] contentConfigEntities = ao.find(ContentConfigEntity.class, query);
        if(contentConfigEntities.length > 0) {
            List<ContentConfigEntity> list = new ArrayList<>(contentConfigEntities.length);
            Collections.addAll(list, contentConfigEntities);
            return list;
        }
        return new ArrayList<>(0);
    }

    @Override
    public void oldToNewReceiveUsers(){
       transactionTemplate.execute(()->{
           // Legacy rows have comma-separated user keys but no user/group JSON. Each one gets
           // {"user": those keys, "group": []}, with duplicate keys collapsed by the set.
           Query query = Query.select().where("RECEIVE_USERS IS NOT NULL and RECEIVE_USER_GROUPS IS NULL");
           ContentConfigEntity[] contentConfigEntities=ao.find(ContentConfigEntity.class,query);
           if (contentConfigEntities.length > 0){
               for (ContentConfigEntity contentConfigEntity:
                    contentConfigEntities) {
                   try {
                       String[] receiveUsers = contentConfigEntity.getReceiveUsers().split(",");
                       Set<String> userKeys = new HashSet<>();
                       Set<String> groups = new HashSet<>();
                       Map<String,Set<String>> userGroupMap = new HashMap<>();
                       userKeys.addAll(Arrays.asList(receiveUsers));
                       userGroupMap.put("user",userKeys);
                       userGroupMap.put("group",groups);
                       // Once a row is saved with a non-null RECEIVE_USER_GROUPS it no longer
                       // matches the query. A row that failed is logged by id and picked up again
                       // on the next run.
                       contentConfigEntity.setReceiveUserGroups(JSON.toJSONString(userGroupMap));
                       contentConfigEntity.save();
                   }catch (Exception e){
                       LOGGER.error("oldToNewReceiveUsers error id:"+contentConfigEntity.getID() + " msg:"+e.getMessage());
                   }
               }
           }
           return Boolean.TRUE;
        });

    }

}
