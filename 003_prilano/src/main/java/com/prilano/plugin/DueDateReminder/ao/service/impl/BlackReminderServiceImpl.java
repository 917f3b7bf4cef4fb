/*
 * Stores and queries per-user reminder suppression records (BlackReminderEntity rows) through
 * Active Objects, and uses them to drop tasks from a user's reminder list. Each record has a
 * numeric type. Types 1 and 2 key on a content config id, and type 2 also keys on a date column.
 * Type 3 keys on a spaces string, where "[]" means every space, plus an optional yyyy-MM-dd
 * before-date, where null means no time limit. filterTaskByUserBlackReminder loads a user's type-3
 * records and passes the tasks first through filterTaskBySpaceKey, then through
 * filterTaskByBlackAllSpace; both reduce several dates to the latest one via
 * getMoreBlackReminderMaxBeforeDate.
 */
package com.prilano.plugin.DueDateReminder.ao.service.impl;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.BlackReminderEntity;
import com.prilano.plugin.DueDateReminder.ao.BlackReminderEntity.COLUMN;
import com.prilano.plugin.DueDateReminder.ao.service.BlackReminderService;
import com.prilano.plugin.DueDateReminder.bean.black.BlackReminderBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lombok generates a constructor taking ao, transactionTemplate and pageService in declaration
 * order; the static logger is not a parameter.
 */
@AllArgsConstructor
public class BlackReminderServiceImpl implements BlackReminderService {

    private final ActiveObjects ao;

    private final TransactionTemplate transactionTemplate;

    /**
     * Resolves a task's content id to its page, so filterTaskBySpaceKey can read the page's space
     * key.
     */
    private final PageService pageService;

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");




    /**
     * Returns the logged-in user's records of the given type, highest ID first, or an empty array
     * when none match; the user key comes from DsdApp.getLoggedInUser(), so a logged-in user is
     * required.
     */
    @Override
    public BlackReminderEntity[] getBlackRemindersByType(int type) {

        final ConfluenceUser loginUser = DsdApp.getLoggedInUser();
        final Query query = Query.select()
                .where(String.format("%s = ? AND %s= ?", COLUMN.TYPE,COLUMN.USERKEY),type,loginUser.getKey().getStringValue())
                .order(String.format("%s DESC", COLUMN.ID))
                ;

        final BlackReminderEntity[] globalConfigEntitys = ao.find(BlackReminderEntity.class, query);

        return globalConfigEntitys;
    }

    @Override
    public void addBlackReminder(BlackReminderBean blackReminder) {


        // Creation, every setter and save() run inside one transaction.
        transactionTemplate.execute(() ->{

            final BlackReminderEntity blackReminderEntity = ao.create(BlackReminderEntity.class,new DBParam[0]);
            blackReminderEntity.setUserkey(blackReminder.getUserkey());
            blackReminderEntity.setType( blackReminder.getType());
            // A missing content config id is stored as -1 rather than null, as for type-3 space
            // records that have no content config.
            blackReminderEntity.setContentConfigId( blackReminder.getContentConfigId() == null ? -1:blackReminder.getContentConfigId().intValue());
            blackReminderEntity.setDateColumn( blackReminder.getDateColumn());
            blackReminderEntity.setSpaces(blackReminder.getSpaces());
            // Null, empty and whitespace-only before-dates are all stored as null, which
            // isBlackReminderExist and both filters read as a record with no time limit.
            blackReminderEntity.setBeforeDate(blackReminder.getBeforeDate()!=null && !StringUtils.isBlank(blackReminder.getBeforeDate())?blackReminder.getBeforeDate() : null);

            // The creator is the logged-in user when there is one; otherwise it is the user the
            // record is for.
            final ConfluenceUser loginUser = DsdApp.getLoggedInUser();
            if(loginUser != null){
                blackReminderEntity.setCreator(DsdApp.getLoggedInUser().getKey().getStringValue());
            }else{
                blackReminderEntity.setCreator(blackReminder.getUserkey());
            }

            blackReminderEntity.setCreateDate(new Date());
            blackReminderEntity.save();

            return null;
        });

    }


    /**
     * 根据id删除BlackReminderEntity
     *
     * @param id
     */
    @Override
    public void deleteBlackReminder(Integer id) {



        // When get yields null for the id, the call does nothing.
        final BlackReminderEntity blackReminderEntity = ao.get(BlackReminderEntity.class,id);

        if(blackReminderEntity != null){
            ao.delete(blackReminderEntity);
        }
    }

    /**
     *  判断是否已存在
     * @param blackReminderBean
     * @return
     */
    @Override
    public boolean isBlackReminderExist(BlackReminderBean blackReminderBean) {

        // Every type matches on type and user key; the branches below append conditions by
        // rewriting the where clause and rebuilding the parameter array, so each ? stays aligned
        // with its value in order.
        final Query query = Query.select()
                .where(String.format("%s = ? AND %s = ?", COLUMN.TYPE,COLUMN.USERKEY),blackReminderBean.getType(),blackReminderBean.getUserkey());

        // Type 1 adds the content config id; type 2 adds both the content config id and the date
        // column.
        if(blackReminderBean.getType() == 1){
            query.setWhereClause(query.getWhereClause() + String.format(" AND %s = ?", COLUMN.CONTENT_CONFIG_ID));
            List<Object> whereParams = new ArrayList<>(Arrays.asList(query.getWhereParams()));
            whereParams.add(blackReminderBean.getContentConfigId());
            query.setWhereParams(whereParams.toArray());
        }else if(blackReminderBean.getType() == 2){

            query.setWhereClause(query.getWhereClause() + String.format(" AND %s = ?", COLUMN.CONTENT_CONFIG_ID)
                    + String.format(" AND %s = ?", COLUMN.DATE_COLUMN));
            List<Object> whereParams = new ArrayList<>(Arrays.asList(query.getWhereParams()));
            whereParams.add(blackReminderBean.getContentConfigId());
            whereParams.add(blackReminderBean.getDateColumn());
            query.setWhereParams(whereParams.toArray());

        }else if(blackReminderBean.getType() == 3){

            // A type-3 bean with no spaces is matched against the JSON text of an empty list,
            // "[]", the same value the filters read as every space.
            if(blackReminderBean.getSpaces()!=null && !blackReminderBean.getSpaces().isEmpty()){
                query.setWhereClause(query.getWhereClause() + String.format(" AND %s = ?", COLUMN.SPACES));
                List<Object> whereParams = new ArrayList<>(Arrays.asList(query.getWhereParams()));
                whereParams.add(blackReminderBean.getSpaces());
                query.setWhereParams(whereParams.toArray());
            }else{
                query.setWhereClause(query.getWhereClause() + String.format(" AND %s = ?", COLUMN.SPACES));
                List<Object> whereParams = new ArrayList<>(Arrays.asList(query.getWhereParams()));
                final List<String> nullList = new ArrayList<>();
                whereParams.add(JSON.toJSONString(nullList));
                query.setWhereParams(whereParams.toArray());
            }
            // A blank before-date is matched with IS NULL rather than = ?, because
            // addBlackReminder stores blank dates as null and an SQL comparison with NULL matches
            // no row.
            if(blackReminderBean.getBeforeDate() != null && !blackReminderBean.getBeforeDate().isEmpty()){
                query.setWhereClause(query.getWhereClause() + String.format(" AND %s = ?", COLUMN.BEFORE_DATE));
                List<Object> whereParams = new ArrayList<>(Arrays.asList(query.getWhereParams()));
                whereParams.add(blackReminderBean.getBeforeDate());
                query.setWhereParams(whereParams.toArray());
            }else{
                query.setWhereClause(query.getWhereClause() + String.format(" AND %s IS NULL", COLUMN.BEFORE_DATE));
            }
        }



        // Any type other than 1, 2 or 3 reaches here with only the type and user-key conditions;
        // the record exists if any row matches.
        final BlackReminderEntity[] searchResults = ao.find(BlackReminderEntity.class, query);

        return searchResults.length > 0;
    }

    /**
     *  黑名单是否在库中
     * @return
     */
    @Override
    public boolean blackReminderExistInPageOrColumnValid(String userKey, Integer contentConfigId) {

        // True when the user has at least one type-1 or type-2 record for this content config id;
        // the lookup runs in a transaction and its boolean is returned directly.
        return transactionTemplate.execute(() -> {
            final Query query = Query.select()
                    .where("USERKEY = ? AND CONTENT_CONFIG_ID = ? AND (TYPE = 1 OR TYPE = 2) ", userKey,contentConfigId);

            final BlackReminderEntity[] blackReminderEntities = ao.find(BlackReminderEntity.class, query);

            return blackReminderEntities.length > 0;
        });



    }



    @Override
    public List<Task> filterTaskByUserBlackReminder(String username, List<Task> taskList) throws ParseException {

        List<Task> filterList =  new ArrayList<>();

        // The user DAO is fetched from the component locator on each call.
        ConfluenceUserDao confluenceUserDao = (ConfluenceUserDao) ComponentLocator.getComponent(ConfluenceUserDao.class);


        final ConfluenceUser confluenceUser = confluenceUserDao.findByUsername(username);


        // An unknown username yields an empty list, so no task is returned; a known user with no
        // type-3 records gets the input list back unchanged.
        if(confluenceUser == null){
            return filterList;
        }

        final String userKey = confluenceUser.getKey().getStringValue();
        final Query query = Query.select().where("USERKEY = ? AND TYPE = 3 ", userKey);
        final BlackReminderEntity[] blackReminderEntities = ao.find(BlackReminderEntity.class, query);
        if(blackReminderEntities.length == 0){
            return taskList;
        }
        List<BlackReminderEntity> blackReminderList =  new ArrayList<>(blackReminderEntities.length);
        CollectionUtils.addAll( blackReminderList, blackReminderEntities );

        // Space-specific entries first, then the entries whose spaces are "[]" (all spaces).
        filterList = this.filterTaskByBlackAllSpace(blackReminderList, this.filterTaskBySpaceKey(blackReminderList,taskList));

        LOGGER.debug("最终结果是：" +filterList );


        return filterList;
    }




    /**
     *  更新指定内容配置下屏蔽提醒的日期列
     * @param contentId
     * @param newColumn
     */
    @Override
    public void updateBlackReminder(Long contentId, String newColumn) {


        // Matches on content config id alone, so every user's records for that content config get
        // the new date column, each saved separately.
        final Query query = Query.select()
                .where(String.format("%s = ?", COLUMN.CONTENT_CONFIG_ID), contentId);
        final BlackReminderEntity[] blackReminderEntities = ao.find(BlackReminderEntity.class, query);
        if(blackReminderEntities.length> 0){

            for (BlackReminderEntity blackReminderEntity : blackReminderEntities) {
                blackReminderEntity.setDateColumn(newColumn);
                blackReminderEntity.save();
            }

        }


    }








    /**
     *  按全空间屏蔽提醒过滤任务
     * @param blackReminderList
     * @param taskList
     * @return
     * @throws ParseException
     */
    public List<Task> filterTaskByBlackAllSpace(List<BlackReminderEntity> blackReminderList,List<Task> taskList) throws ParseException {


        List<Task> filterList = new ArrayList<>(0);

        // Only records whose spaces string is exactly "[]" apply here; space-specific records are
        // handled by filterTaskBySpaceKey.
        List<BlackReminderEntity> blackAllSpaceList = blackReminderList
                .stream()
                .filter(blackReminderEntity -> blackReminderEntity.getSpaces().equals("[]"))
                .collect(Collectors.toList());

        // With no all-space records, the input list is returned as it is.
        if(blackAllSpaceList.size() > 0){


            // Before-dates parse as yyyy-MM-dd, so each becomes midnight at the start of that day;
            // a string that does not parse throws ParseException to the caller.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // An undated all-space entry drops every task.
            long count = blackAllSpaceList.stream().filter(blackReminderEntity -> blackReminderEntity.getBeforeDate() == null).count();
            if(count > 0L){
                return filterList;
            }
            // With a single record, its before-date is used as the cutoff directly; an
            // empty-string date skips this branch and goes through the general path below.
            if(blackAllSpaceList.size() == 1){
                //处理只有一个[]日期不为空的情况
                String beforeDateString = blackAllSpaceList.get(0).getBeforeDate();
                if(StringUtils.isNotEmpty(beforeDateString)){
                    Date beforeDate = simpleDateFormat.parse(beforeDateString);
                    if(beforeDate != null) {

                        // Only tasks due strictly after the before-date are kept; for example,
                        // with a before-date of 2024-05-10, a task due that same midnight is
                        // dropped. A task with no due date is kept.
                        return taskList.stream().filter(task -> task.getDueDate() == null || task.getDueDate().after( beforeDate )  ).collect(Collectors.toList());


                    }
                }

            }

            // Every date here is non-null, because an undated record has already returned above;
            // the latest date becomes the cutoff, e.g. before-dates of day 3 and day 9 of a month
            // keep only tasks due after day 9's midnight.
            List<String> collect = blackAllSpaceList
                    .stream()
                    .map(BlackReminderEntity::getBeforeDate)
                    .collect(Collectors.toList());

            if(collect.size() > 0){

                Date maxDate = this.getMoreBlackReminderMaxBeforeDate(simpleDateFormat,collect);

                if(maxDate != null) {
                    return taskList.stream().filter(task -> task.getDueDate() == null || task.getDueDate().after( maxDate )  ).collect(Collectors.toList());
                }

            }

        }


        return taskList;
    }


    /**
     *  以空间为基准进行过滤
     * @param blackReminderList 包含全空间的元素列表
     * @param filterList   需要过滤的任务列表
     * @return 释放的列表
     * @throws ParseException
     */

    public List<Task> filterTaskBySpaceKey(List<BlackReminderEntity> blackReminderList,List<Task> filterList) throws ParseException {




        // A task is kept only by being added to this list, so a task whose page locator or page is
        // null, or whose page has no space key, is left out of the result.
        List<Task> releaseTaskList = new ArrayList<>();

        //排除掉全空间的元素列表
        List<BlackReminderEntity> excludeAllSpaceList =  blackReminderList.stream()
                .filter(blackReminderEntity -> !blackReminderEntity.getSpaces().equals("[]"))
                .collect(Collectors.toList());

        // 需要过滤的 SpaceKey 集合
        Set<String> filterBlackBySpaceKeySet = excludeAllSpaceList.stream().map(BlackReminderEntity::getSpaces).collect(Collectors.toSet());

        // Same yyyy-MM-dd parsing as the all-space filter; one formatter is reused across the
        // loop.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        LOGGER.debug("屏蔽提醒的SpaceKey：" + filterBlackBySpaceKeySet);
        for (Task task : filterList) {
            final PageLocator idPageLocator = pageService.getIdPageLocator(task.getContentId());
            if(idPageLocator == null){
                continue;
            }
            final Page page = idPageLocator.getPage();
            if(page == null){
                //找不到页面或已删除
                continue;
            }


            String spaceKey = page.getSpaceKey();
            if(StringUtils.isEmpty(spaceKey)){
                continue;
            }

            //查询该spaceKey 是否在屏蔽列表中

            final boolean contains = filterBlackBySpaceKeySet.contains(spaceKey);
            LOGGER.debug("Task 的 SpaceKey：" + spaceKey);
            LOGGER.debug("屏蔽提醒中是否包含该 Task：" + task.getDueDate() + "----------" +contains);

            // A record applies only when its stored spaces string equals the page's space key
            // exactly; tasks in any other space are kept.
            if(contains){
                //匹配包含spaceKey


                List<BlackReminderEntity> blackReminderBySpace = excludeAllSpaceList.stream().filter(blackReminderEntity -> blackReminderEntity.getSpaces().equals(spaceKey)).collect(Collectors.toList());

                LOGGER.debug("屏蔽提醒中包含的话："+blackReminderBySpace);

                //查询黑名单是否存在不限制时间的选项
                long count = blackReminderBySpace.stream().filter(blackReminderEntity -> blackReminderEntity.getBeforeDate() == null).count();

                LOGGER.debug("屏蔽提醒中是否包含该空间并不限制时间："+count);

                // Order for a matched space: if no record is undated, an undated task is kept; if
                // any record is undated, the task is dropped whatever its date; otherwise the
                // latest before-date decides.
                if( count == 0L && task.getDueDate() == null){
                    //没有不限时间的屏蔽且任务无日期，释放该任务
                    releaseTaskList.add(task);
                    continue;
                }
                if(count > 0){
                    LOGGER.debug("跳过了！！！");
                    //该空间为永远不提醒
                    continue;
                }


                //具体空间
                List<String> collect = blackReminderBySpace
                        .stream()
                        .filter(blackReminderEntity -> blackReminderEntity.getBeforeDate()!=null)
                        .map(BlackReminderEntity::getBeforeDate)
                        .collect(Collectors.toList());

                if(task.getDueDate() == null){
                    //该任务日期为空不屏蔽
                    releaseTaskList.add(task);
                    continue;
                }
                // Unlike the all-space filter, this keeps a task due on or after the cutoff
                // (!before), so a task due exactly at the latest before-date's midnight is
                // released here.
                if(collect.size() > 0){
                    Date maxDate = this.getMoreBlackReminderMaxBeforeDate(simpleDateFormat, collect);
                    if(maxDate != null && task.getDueDate() != null){
                        if(!task.getDueDate().before(maxDate)){
                            releaseTaskList.add(task);
                        }

                    }
                }

            }else{
                //不包含
                releaseTaskList.add(task);
            }
        }



        return releaseTaskList;
    }



    /**
     *  获取多个黑名单的最大日期
     * @param simpleDateFormat
     * @param collect
     * @return
     * @throws ParseException
     */
    public Date getMoreBlackReminderMaxBeforeDate(SimpleDateFormat simpleDateFormat, List<String> collect) throws ParseException {
        // Precondition: collect must be non-empty, because Collections.max throws
        // NoSuchElementException on an empty list; both callers check the size first. Each string
        // is parsed with the supplied formatter, and a bad string throws ParseException.
        List<Date> blackReminderSpaceDateList = new ArrayList<>(collect.size());

        for (String dateString : collect) {
            Date parse = simpleDateFormat.parse(dateString);
            if(parse != null){
                blackReminderSpaceDateList.add(parse);
            }
        }
        // Dates compare chronologically, so the latest before-date is returned.
        return Collections.max(blackReminderSpaceDateList);
    }



}
