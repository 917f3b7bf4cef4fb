/*
 * Listens for issue change events and, for issues of two specific types whose status actually
 * changed, calls the webhook through IssueUtils at once. It subscribes to the event publisher when
 * the bean is initialised and unsubscribes when it is destroyed; the platform start and stop
 * callbacks do nothing.
 */
package com.prilano.plugin.doubletools.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.prilano.plugin.doubletools.utils.IssueUtils;

import java.beans.ConstructorProperties;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class IssueEventListener implements InitializingBean, DisposableBean, LifecycleAware {
    private static final Logger log = LoggerFactory.getLogger(IssueEventListener.class);

    private final EventPublisher eventPublisher;
    private final IssueUtils issueUtils;

    /**
     * Invoked when an issue is changed; calls the webhook if the status of a tracked issue type changed.
     *
     * @param event the issue change event
     */
    @EventListener
    public void onIssueEvent(IssueChangedEvent event) {
        // The summary of every changed issue is logged at warn level, before any filtering.
        log.warn(event.getIssue().getSummary());
        if (isRightTypeChange(event)) {
            // Passes true, where the per-issue sync job passes false; the returned pair is not
            // used here.
            issueUtils.customWebHook(event.getIssue(), true);
        }
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * Subscription already happens in afterPropertiesSet, so nothing is needed at start.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }


    /**
     * True only when the issue type name equals one of the two listed names, ignoring case, and at
     * least one change item is a system field named status whose new and old text differ.
     */
    private boolean isRightTypeChange(IssueChangedEvent event) {
        String name = event.getIssue().getIssueType().getName();
        Collection<ChangeItemBean> changeItems = event.getChangeItems();
        if (StringUtils.equalsIgnoreCase(name, "需求") || StringUtils.equalsIgnoreCase(name, "生产缺陷")) {
            long count = changeItems.stream().filter(
                    changeItemBean -> {
                        // Field type "jira" marks a built-in field, so a custom field that is also
                        // called status is not counted.
                        if (changeItemBean.getFieldType().equalsIgnoreCase("jira") && changeItemBean.getField().equalsIgnoreCase("status")) {
                            // Compared ignoring case, so a move from "Open" to "OPEN" does not
                            // count as a change, while "Open" to "In Progress" does.
                            if (StringUtils.equalsIgnoreCase(changeItemBean.getToString(), changeItemBean.getFromString())) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                        return false;
                    }
            ).count();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * True when both strings match their targets ignoring case; for example ("Done", "Review",
     * "done", "review") gives true.
     */
    private boolean isaBoolean(String toString, String fromString, String tname, String fstep) {
        return StringUtils.equalsIgnoreCase(toString, tname) && StringUtils.equalsIgnoreCase(fromString, fstep);
    }

    @ConstructorProperties({"eventPublisher", "issueUtils"})
    public IssueEventListener(EventPublisher eventPublisher, IssueUtils issueUtils) {
        this.eventPublisher = eventPublisher;
        this.issueUtils = issueUtils;
    }
}
