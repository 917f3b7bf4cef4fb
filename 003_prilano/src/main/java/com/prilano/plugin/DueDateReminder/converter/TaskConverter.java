/*
 * Builds the reminder view of a task. toTaskBean copies the id, page id and assignee, formats the
 * due date, reduces the HTML body to text, looks up the page title and maps each name from
 * getUserList to a full name. getUserList collects users mentioned in the body, by name or by user
 * key, and falls back to the assignee only when no mention resolves. Page and user services come
 * from ComponentLocator on every call.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugins.tasklist.Task;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserKey;
import com.prilano.plugin.DueDateReminder.bean.task.TaskBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class TaskConverter {

    /**
     * The task as shown in a reminder: plain text, due date (yyyy-MM-dd), page and the full names
     * of its users.
     */
    public static TaskBean toTaskBean(Task task) {
        TaskBean taskBean = new TaskBean();
        taskBean.setId(task.getId());
        taskBean.setPageId(task.getContentId());
        if (task.getDueDate() != null) {
            // Formatted in the JVM's default time zone; a null due date leaves the field unset.
            taskBean.setDueDate(new SimpleDateFormat("yyyy-MM-dd").format(task.getDueDate()));
        }
        taskBean.setAssignee(task.getAssignee());
        if (task.getBody() != null) {
            // Jsoup's text() keeps only the text content with whitespace collapsed, so mentions
            // that carry no text disappear.
            taskBean.setText(Jsoup.parse(task.getBody()).text());
        }
        PageManager pageManager = ComponentLocator.getComponent(PageManager.class);
        // A missing page leaves the title unset instead of failing.
        AbstractPage page = pageManager.getAbstractPage(task.getContentId());
        if (page != null) {
            taskBean.setPageTitle(page.getTitle());
        }
        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        List<String> fullNames = new ArrayList<>();
        for (String userName : getUserList(task)) {
            ConfluenceUser user = userAccessor.getUserByName(userName);
            // A name with no matching user is shown as it is.
            fullNames.add(user != null ? user.getFullName() : userName);
        }
        taskBean.setUserLists(fullNames);
        return taskBean;
    }

    /**
     * User names of the task's users: those mentioned in its body, else its assignee.
     */
    public static List<String> getUserList(Task task) {
        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        List<String> userNames = new ArrayList<>();
        if (task.getBody() != null) {
            Document document = Jsoup.parse(task.getBody());
            // Mentions are matched by their prefixed tag name, and their attributes are read by
            // prefixed names too.
            for (Element element : document.getElementsByTag("ri:user")) {
                String name = element.attr("ri:username");
                // A mention given only by user key is resolved to the user's name; an unknown key
                // gives null, which the next check skips.
                if (StringUtils.isEmpty(name) && StringUtils.isNotEmpty(element.attr("ri:userkey"))) {
                    ConfluenceUser user = userAccessor.getUserByKey(new UserKey(element.attr("ri:userkey")));
                    name = user != null ? user.getName() : null;
                }
                // Duplicates are dropped while keeping first-mention order, e.g. bob, carol, bob
                // yields [bob, carol].
                if (StringUtils.isNotEmpty(name) && !userNames.contains(name)) {
                    userNames.add(name);
                }
            }
        }
        // The assignee is a user key and is used only when the body yields no name; an unknown key
        // leaves the list empty.
        if (userNames.isEmpty() && StringUtils.isNotEmpty(task.getAssignee())) {
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(task.getAssignee()));
            if (user != null) {
                userNames.add(user.getName());
            }
        }
        return userNames;
    }
}
