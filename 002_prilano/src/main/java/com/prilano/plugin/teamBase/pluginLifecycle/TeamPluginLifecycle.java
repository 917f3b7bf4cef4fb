/*
 * Hooks this component into the event publisher when Spring has finished setting it up, and
 * unhooks it on destroy, so onPluginEvent runs for every PluginEnabledEvent in between. On each
 * event it looks for the global permission keyed GLOBAL_TEAM_ADMINISTRATORS and, if no group holds
 * it, grants it to jira-administrators. When the enabled plugin's key matches this plugin's key,
 * it first sets that logger's level to INFO.
 */
package com.prilano.plugin.teamBase.pluginLifecycle;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.cluster.logging.LoggingManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.UserKeyService;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.util.Collection;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class TeamPluginLifecycle implements LifecycleAware,
        InitializingBean, DisposableBean
{
    private final static Logger log = LoggerFactory.getLogger(TeamPluginLifecycle.class);

    @ComponentImport
    private final UserKeyService userKeyService;

    @ComponentImport
    private final LoggingManager loggingManager;

    @ComponentImport
    private final EventPublisher eventPublisher;

    @Inject
    public TeamPluginLifecycle(UserKeyService userKeyService, LoggingManager loggingManager, EventPublisher eventPublisher)
    {
        this.userKeyService = userKeyService;
        this.loggingManager = loggingManager;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Fires for any plugin being enabled, not only this one; only the log-level step checks the
     * key, while the permission lookup and grant run on every event.
     */
    @EventListener
    public void onPluginEvent(PluginEnabledEvent pluginInstalledEvent) {
        String key = pluginInstalledEvent.getPlugin().getKey();
        final String orgWisePluginKey = "com.prilano.plugin.teamBase";
        if (key.equals(orgWisePluginKey)) {
            // Setting the level before logging ensures the following info line is emitted under
            // that logger name.
            loggingManager.setLogLevel(orgWisePluginKey, "INFO");

            log.info("------------------------------------- EXAMPLECO OrgWise Plugin installing/enabling -------------------------------------");
        }

        // Fetched through the static ComponentAccessor rather than injected like the other
        // services.
        final GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        GlobalPermissionType globalPermissionType = null;
        final Collection<GlobalPermissionType> globalPermissionTypes = globalPermissionManager.getAllGlobalPermissions();

        if (!globalPermissionTypes.isEmpty()) {
            // Stops at the first match; if no permission has that key, globalPermissionType stays
            // null and nothing is granted.
            for (GlobalPermissionType globalPermissionType1 : globalPermissionTypes) {
                if ("GLOBAL_TEAM_ADMINISTRATORS".equals(globalPermissionType1.getKey())) {
                    globalPermissionType = globalPermissionType1;
                    break;
                }
            }
        }

        // Grant the team administrators permission to jira-administrators if no group has it yet
        if (null != globalPermissionType) {
            final Collection<Group> groups = globalPermissionManager.getGroupsWithPermission(globalPermissionType.getGlobalPermissionKey());

            // Granting only when no group holds it means a later enable does not add
            // jira-administrators again. For example, on a second enable the group already holds
            // it, so the collection is non-empty and addPermission is skipped.
            if (groups.isEmpty()) {
                globalPermissionManager.addPermission(globalPermissionType, "jira-administrators");
            }
        }
    }

    /**
     * Left empty; listener registration happens in the Spring callbacks below instead.
     */
    @Override
    public void onStart()
    {

    }

    @Override
    public void onStop()
    {

    }

    @Override
    public void destroy(){
        // Matches the register call in afterPropertiesSet, so events stop reaching this instance
        // once the bean is destroyed.
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet(){
        eventPublisher.register(this);
    }

}
