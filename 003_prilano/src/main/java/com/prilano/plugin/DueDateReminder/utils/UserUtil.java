/*
 * Collects the recipients of a reminder for one configured page and returns their email addresses
 * and user keys. getUserEmailByUserKeyAndCrowd reads on/off flags from the receiveCrowd JSON. For
 * each flag set to 1 it adds people named in chosen table columns of the rendered page, members of
 * configured groups plus explicit keys, the creator, the last modifier, and receivers of page and
 * space notifications. The two result sets are created once and passed to the helpers, which fill
 * them in place, so a person reached by several routes appears only once. isDisabled is a separate
 * check of a user's disabled status.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.alibaba.fastjson2.JSON;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.DeviceTypeAwareRenderer;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.UserGroupBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * @description 用户相关工具类
 **/
public class UserUtil {

    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    /**
     * The returned map always holds both keys "userEmailSet" and "usersKey". Both sets stay empty
     * when the entity is null or no page exists for its page id.
     */
    public static Map<String, Set<String>> getUserEmailByUserKeyAndCrowd(ContentConfigEntity contentConfigEntity, GroupManager groupManager) {
        Map<String, Set<String>> map = new HashMap<>();
        Set<String> userEmailSet = new HashSet<>();
        Set<String> usersKey = new HashSet<>();
        if (contentConfigEntity != null) {
            PageManager pageManager = ComponentLocator.getComponent(PageManager.class);
            //根据页面id获取页面信息
            AbstractPage abstractPage = pageManager.getAbstractPage(contentConfigEntity.getPageId());
            if (abstractPage != null) {
                UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
                String receiveCrowd = contentConfigEntity.getReceiveCrowd();
                JSONObject receiveCrowdJson = new JSONObject(receiveCrowd);
                //用户列
                if (receiveCrowdJson.has("userColumns")) {
                    Object userColumns = receiveCrowdJson.get("userColumns");
                    // Flags are read through toString and Integer.parseInt, so both 1 and "1"
                    // switch a source on. A non-numeric value throws NumberFormatException.
                    if (userColumns != null && Integer.parseInt(userColumns.toString()) == 1) {
                        // Column scanning runs only when the flag is 1 and at least one column
                        // name is configured.
                        if (StringUtils.isNotEmpty(contentConfigEntity.getUserColumns())) {
                            //用户列
                            getUserKeysByUserColumns(abstractPage, contentConfigEntity, userAccessor, userEmailSet, usersKey);
                        }
                    }
                }

                //指定用户组
                Object otherUsers = receiveCrowdJson.get("otherUsers");
                if (otherUsers != null && Integer.parseInt(otherUsers.toString()) == 1) {
                    if (StringUtils.isNotEmpty(contentConfigEntity.getReceiveUserGroups())) {
                        Set<String> keys = getUserKeysByUserGroups(contentConfigEntity, userAccessor, groupManager);
                        LOGGER.debug("getUserKeys from current userGroups：" + StringUtils.join(keys, ","));
                        usersKey.addAll(keys);
                        // This walks the whole accumulated key set, not only the group keys. Keys
                        // found in user columns, and raw keys listed in the group config, all get
                        // their email resolved here, and the sets absorb any repeats.
                        for (String userKey : usersKey) {
                            User user = userAccessor.getUserByKey(new UserKey(userKey));
                            if (user != null) {
                                userEmailSet.add(user.getEmail());
                            }
                        }
                    }
                }

                //创建者
                Object creator = receiveCrowdJson.get("creator");
                if (creator != null && Integer.parseInt(creator.toString()) == 1) {
                    ConfluenceUser creatorUser = abstractPage.getCreator();
                    if (creatorUser != null) {
                        userEmailSet.add(creatorUser.getEmail());
                        // Keys are stored as strings so that they match the format of the keys
                        // returned by the group lookup.
                        usersKey.add(creatorUser.getKey().toString());
                    }
                }
                //修订者
                Object mender = receiveCrowdJson.get("mender");
                if (mender != null && Integer.parseInt(mender.toString()) == 1) {
                    ConfluenceUser lastModifier = abstractPage.getLastModifier();
                    if (lastModifier != null) {
                        userEmailSet.add(lastModifier.getEmail());
                        usersKey.add(lastModifier.getKey().toString());
                    }
                }
                //获取协作者和关注者
                Object follower = receiveCrowdJson.get("follower");
                if (follower != null && Integer.parseInt(follower.toString()) == 1) {
                    NotificationManager notificationManager = ComponentLocator.getComponent(NotificationManager.class);
                    //根据内容获取通知
                    List<Notification> notificationList = notificationManager.getNotificationsByContent(abstractPage);
                    // Receivers of notifications on the page itself, that is the page watchers.
                    for (Notification notification : notificationList) {
                        ConfluenceUser receiver = notification.getReceiver();
                        if (receiver != null) {
                            userEmailSet.add(receiver.getEmail());
                            usersKey.add(receiver.getKey().toString());
                        }
                    }
                    // The same id is looked up again as a Page because the space is read from it.
                    Page page = pageManager.getPage(contentConfigEntity.getPageId());
                    assert page != null;
                    Space space = page.getSpace();
                    //按空间获取通知
                    List<Notification> notificationsList2 = notificationManager.getNotificationsBySpaceAndType(space, null);
                    for (Notification notification : notificationsList2) {
                        ConfluenceUser receiver = notification.getReceiver();
                        if (receiver != null) {
                            userEmailSet.add(receiver.getEmail());
                            usersKey.add(receiver.getKey().toString());
                        }
                    }
                }
            }
        }

        // Callers read the results by these two literal keys.
        map.put("userEmailSet", userEmailSet);
        map.put("usersKey", usersKey);

        return map;
    }


    /**
     * 获取用户列
     */
    public static void getUserKeysByUserColumns(AbstractPage abstractPage, ContentConfigEntity contentConfigEntity, UserAccessor userAccessor, Set<String> userEmailSet, Set<String> usersKey) {
        // The configured value is a comma-separated list of header texts that must match exactly.
        // For example, "Owner,Reviewer" matches the headers Owner and Reviewer, but "Owner,
        // Reviewer" would look for " Reviewer" with a leading space.
        List<String> userColumns = Arrays.asList(contentConfigEntity.getUserColumns().split(","));
        // The stored page body is rendered to view HTML so that user mentions appear as links
        // carrying data-username attributes, which the loop below reads.
        DeviceTypeAwareRenderer deviceTypeAwareRenderer = (DeviceTypeAwareRenderer) ServiceHolder.get("viewRenderer");
        String renderPageString = deviceTypeAwareRenderer.render(abstractPage.getEntity(), new DefaultConversionContext(abstractPage.toPageContext()));
        Document document = Jsoup.parse(renderPageString);
        //获取页面中的table元素
        Elements tables = document.getElementsByTag("table");
        //获取二级table
        Utils.getTables(document);
        //循环解析table下的，td中的值
        for (Element table : tables) {
            // getElementsByTag searches all descendants. Nested tables are therefore visited both
            // as tables of their own and through their parent's rows. Only the first tbody of each
            // table is used.
            Elements tbodys = table.getElementsByTag("tbody");
            if (tbodys.size() > 0) {//判断表格元素中是否有元素tbody
                Element tbody = tbodys.get(0);
                Elements trs = tbody.getElementsByTag("tr");
                // Row 0 is treated as the header row. A table needs at least one more row before
                // any data is read.
                if (trs.size() > 1) {//判断tr下边大于1，说明有tr下有td。有数据
                    for (int i = 1; i < trs.size(); i++) {
                        Element tr = trs.get(i);
                        Elements tds = tr.getElementsByTag("td");
                        for (int j = 0; j < tds.size(); j++) {
                            // A cell at index j is paired with the th at the same index in row 0.
                            // If the header row uses td instead of th, the text is empty and the
                            // column is skipped. For example, with headers Task and Owner and the
                            // config "Owner", only the second cell of each data row is scanned.
                            String th = trs.get(0).getElementsByTag("th").eq(j).text();
                            if (StringUtils.isNotEmpty(th)) {
                                String thName = trs.get(0).getElementsByTag("th").eq(j).text();
                                if (userColumns.contains(thName)) {
                                    // 解析用户链接，从 data-username 属性中取用户名
                                    Elements acLinks = tds.get(j).getElementsByTag("a");
                                    for (Element acLink : acLinks) {
                                        // Links without a data-username attribute, such as
                                        // ordinary page links, are ignored. Names that resolve to
                                        // no user are dropped.
                                        String userName = acLink.attr("data-username");
                                        if (StringUtils.isNotEmpty(userName)) {
                                            ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                                            if (confluenceUser != null) {
                                                userEmailSet.add(confluenceUser.getEmail());
                                                usersKey.add(confluenceUser.getKey().getStringValue());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any exception, including a failure to obtain the DisabledUserManager bean, yields false, so
     * the user is then treated as enabled.
     */
    public static boolean isDisabled(String username){
        boolean flag;
        try {
            DisabledUserManager disabledUserManager = (DisabledUserManager) DsdApp.getBean(DisabledUserManager.class);
            flag = disabledUserManager.isDisabled(username);
        }catch (Exception e){ flag = false;}
        return flag;
    }

    /**
     * 从用户组提取的用户中获取用户key
     */
    public static Set<String> getUserKeysByUserGroups(ContentConfigEntity contentConfigEntity, UserAccessor userAccessor, GroupManager groupManager) {

        Set<String> userNames = new HashSet<>();
        Set<String> userKeys = new HashSet<>();

        // receiveUserGroups is JSON that maps to UserGroupBean, which holds a list of group names
        // and a list of user keys. Either list may be null and is then skipped.
        UserGroupBean userGroupBean = JSON.parseObject(contentConfigEntity.getReceiveUserGroups(), UserGroupBean.class);

        List<String> groupNames = userGroupBean.getGroup();
        if (groupNames != null) {
            LOGGER.debug("userGroup  size: " + groupNames.size());
            for (String groupName :  groupNames) {
                Group group = null;
                // A group that fails to load has its stack trace printed and is skipped. A group
                // that is not found comes back null and is skipped by the check below.
                try {
                    group = groupManager.getGroup(groupName);
                } catch (EntityException e) {
                    e.printStackTrace();
                }

                if(null!=group) {
                    List<String> uNames = userAccessor.getMemberNamesAsList(group);
                    LOGGER.debug("-------- group members number: " + uNames.size()+"， member name: "+ StringUtils.join(uNames, ","));
                    // Member names are collected into a set first, so a user in several groups is
                    // resolved only once.
                    userNames.addAll(userAccessor.getMemberNamesAsList(group));
                }
            }
        }

        for (String username : userNames) {
            // Group members are stored by name and converted to keys here. A name with no matching
            // user is left out.
            ConfluenceUser user = userAccessor.getUserByName(username);
            if (user != null) {
                userKeys.add(user.getKey().getStringValue());
            }
        }

        if (userGroupBean.getUser() != null) {
            // Explicit user keys are added as given, without checking that a user exists for them.
            // The caller's email loop drops keys that resolve to no user.
            for (String userKey : userGroupBean.getUser()) {
                userKeys.add(userKey);
            }
        }

        return userKeys;
    }


}
