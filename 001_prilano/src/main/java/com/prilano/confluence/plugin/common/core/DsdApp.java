package com.prilano.confluence.plugin.common.core;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.component.ComponentLocator;

import org.springframework.context.ApplicationContext;

/**
 * The plug-in's access to the logged-in user and to beans: from the plug-in's context once {@link #reset} has
 * handed it over, else from the host's components.
 */
public class DsdApp {

    private static volatile ApplicationContext applicationContext;

    public static void reset(ApplicationContext context) {
        applicationContext = context;
    }

    public static ConfluenceUser getLoggedInUser() {
        return AuthenticatedUserThreadLocal.get();
    }

    public static <T> T getBean(Class<T> clazz) {
        ApplicationContext context = applicationContext;
        return context != null ? context.getBean(clazz) : ComponentLocator.getComponent(clazz);
    }
}
