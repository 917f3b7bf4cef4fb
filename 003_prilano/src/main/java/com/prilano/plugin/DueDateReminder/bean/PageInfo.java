/*
 * Lombok @Data holder for a page's id, name, space, creator, last modifier and watchers.
 */
package com.prilano.plugin.DueDateReminder.bean;

import com.atlassian.user.User;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PageInfo {

    private Long pageId;
    private String pageName;
    private String spaceKey;
    private String spaceName;
    private User creator;
    private User lastModifier;
    private List<User> pageWatchers;


    /**
     * The watcher list starts empty, so callers can add to it without a null check.
     */
    public PageInfo(){
        this.pageWatchers = new ArrayList<>();
    }
}
