/*
 * Waits until the bean is initialised, the plugin is enabled and the platform has started, and
 * only then registers the two job handlers with the plugin scheduler and schedules the polling job
 * that repeats every minute. The three signals may arrive in any order: each is recorded in a
 * shared set, and the one call that completes the set does the registration. On stop the polling
 * job is unscheduled, and on destroy both handlers are unregistered as well.
 */
package com.prilano.plugin.doubletools.job;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.cluster.logging.LoggingManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.compat.CompatibilityPluginScheduler;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class SchedulerStartup implements LifecycleAware, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(SchedulerStartup.class);
    /**
     * Must equal the key of the enabled plugin for onPluginEnabled to count that event.
     */
    private static final String PLUGIN_KEY = "com.prilano.plugin.TPJK-DualMode-Jira";

    /**
     * Lifecycle signals received so far; only read and changed inside the synchronized readiness
     * check.
     */
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);
    private final EventPublisher eventPublisher;
    private final CompatibilityPluginScheduler compatibilityPluginScheduler;
    private final SynJobScheduler synJobScheduler;
    private final SynJobHandler synJobHandler;
    private final TpAloneJobHandler tpAloneJobHandler;
    private final LoggingManager loggingManager;

    public SchedulerStartup(EventPublisher eventPublisher, CompatibilityPluginScheduler compatibilityPluginScheduler, SynJobScheduler synJobScheduler, SynJobHandler synJobHandler, TpAloneJobHandler tpAloneJobHandler, LoggingManager loggingManager) {
        this.eventPublisher = eventPublisher;
        this.compatibilityPluginScheduler = compatibilityPluginScheduler;
        this.synJobScheduler = synJobScheduler;
        this.synJobHandler = synJobHandler;
        this.tpAloneJobHandler = tpAloneJobHandler;
        this.loggingManager = loggingManager;
    }


    public void onStart() {
        log.error("----------------Plug-in launch----------------------------");
        // Counts as one of the three signals; the log level below is set on every start, whether
        // or not readiness was reached.
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);

        // Sets the plugin log level and enables profiling.
        loggingManager.setLogLevel(PLUGIN_KEY, "INFO");
        loggingManager.enableProfiling();
    }

    public void onStop() {
        log.debug("---------Plug-in stop-----------------------------------");

        // Unscheduling by this key removes the polling job scheduled in onLifecycleEvent; the
        // handlers stay registered until destroy.
        synJobScheduler.stop(TpAloneJobHandler.JOB_KEY_PREFIX);
    }

    public void destroy() throws Exception {
        log.debug("------------------Plug-in destroy--------------------------");

        // Stops listening for plugin events before the polling job and both handlers are removed.
        eventPublisher.unregister(this);
        synJobScheduler.stop(TpAloneJobHandler.JOB_KEY_PREFIX);
        compatibilityPluginScheduler.unregisterJobHandler(SynJobHandler.JOB_HANDLER_KEY);
        compatibilityPluginScheduler.unregisterJobHandler(TpAloneJobHandler.JOB_HANDLER_KEY);
    }

    public void afterPropertiesSet() throws Exception {
        // Registering comes before the signal is recorded so that a later PluginEnabledEvent
        // reaches onPluginEnabled.
        eventPublisher.register(this);

        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        log.debug("---------Plug-in launch-------------");
        // Enable events for other plugins are ignored and are not counted.
        if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    private void onLifecycleEvent(LifecycleEvent event) {
        if (isLifecycleReady(event)) {
            // Once all signals are in, plugin events are no longer needed.
            eventPublisher.unregister(this);

            try {
                // Registers job types and schedules the checking job.
                compatibilityPluginScheduler.registerJobHandler(
                        SynJobHandler.JOB_HANDLER_KEY, synJobHandler);
                compatibilityPluginScheduler.registerJobHandler(
                        TpAloneJobHandler.JOB_HANDLER_KEY, tpAloneJobHandler);
                // Starts the polling job now under the key TpAloneJobHandler.JOB_KEY_PREFIX,
                // repeating every 1 minute (60000 ms).
                synJobScheduler.reschedule(TpAloneJobHandler.JOB_HANDLER_KEY, TpAloneJobHandler.JOB_KEY_PREFIX, new Date(), 1);
            } catch (final Exception ex) {
                // A failure is only logged, without the exception itself, and registration is not
                // tried again because the set is already full.
                log.error("Unexpected error during registering items.");
            }
        }
    }

    /**
     * Returns true for exactly one call: add is false for a repeated signal, and the size reaches
     * 3 only when the last distinct signal is added. For example ON_START (false), ON_START again
     * (false), AFTER_PROPERTIES_SET (false, size 2), then PLUGIN_ENABLED (true).
     */
    private synchronized boolean isLifecycleReady(LifecycleEvent event) {
        return lifecycleEvents.add(event) && (lifecycleEvents.size() == LifecycleEvent.values().length);
    }

    enum LifecycleEvent {
        AFTER_PROPERTIES_SET, PLUGIN_ENABLED, LIFECYCLE_AWARE_ON_START
    }
}
