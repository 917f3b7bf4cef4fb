/*
 * Spring calls setApplicationContext when it creates this component, and the context is kept in a
 * static field. The static getBean therefore works only after that call; before it, getBean throws
 * NullPointerException. getLoggedInUser asks Jira's authentication context for the current user.
 */
package com.prilano.plugin.teamBase.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 插件上下文: 当前登录用户和插件中的 Spring bean
 */
@Component
public class DsdApp implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
