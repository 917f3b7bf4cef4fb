/*
 * Sets up and tears down the plugin's scheduled reminder jobs and one-time data in response to
 * platform events. Spring calls afterPropertiesSet, which registers the instance with the event
 * publisher and the license event registry, and destroy, which unregisters it; the @EventListener
 * methods only receive events between those two calls. When this plugin is enabled,
 * onPluginEnabled seeds missing notification templates and defaults, runs data migrations, then
 * contentReminder and taskReminder register job runners and schedule a job for each stored config,
 * and finally a bundled font is registered if the system lacks it. When this plugin is disabling,
 * closeJobRunnerAndJobDetails unschedules every job under matching runner keys and unregisters
 * those runners. License and space-removal events update stored settings and scheme-space links.
 */
package com.prilano.plugin.DueDateReminder.pluginLifecycle;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.event.events.security.LoginEvent;
import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.confluence.event.events.space.SpaceRemoveEvent;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.atlassian.user.GroupManager;
import com.prilano.confluence.plugin.common.core.DsdApp;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskSchemeEntity;
import com.prilano.plugin.DueDateReminder.ao.service.ContentConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.GlobalConfigService;
import com.prilano.plugin.DueDateReminder.ao.service.RemindRuleService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskConfigSchemeService;
import com.prilano.plugin.DueDateReminder.ao.service.TaskSchemeSpaceService;
import com.prilano.plugin.DueDateReminder.bean.GlobalConfigBean;
import com.prilano.plugin.DueDateReminder.confluenceScheduler.SchedulerUtils;
import com.prilano.plugin.DueDateReminder.constants.GlobalConfigEnum;
import com.prilano.plugin.DueDateReminder.quartz.JobSendEmail;
import com.prilano.plugin.DueDateReminder.quartz.JobTaskReminder;
import com.prilano.plugin.DueDateReminder.utils.BeanFactory;
import com.prilano.plugin.DueDateReminder.utils.ServiceHolder;
import com.prilano.plugin.DueDateReminder.utils.email.EmailUtil;
import com.prilano.plugin.DueDateReminder.utils.license.EvaluationLicenseUtil;
import com.prilano.plugin.DueDateReminder.utils.weChat.WeChatUtil;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * Lombok generates a constructor with one parameter for each final field that has no initializer,
 * so PLUGIN_KEY, the static LOGGER and the non-final handledClasses are not injected.
 */
@RequiredArgsConstructor
public class DdrPluginLifecycle implements LifecycleAware, InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;

    private final static Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");

    private Class[] handledClasses = {LoginEvent.class, LogoutEvent.class};

    private final ContentConfigService contentConfigService;

    private final GlobalConfigService globalConfigService;

    private final RemindRuleService remindRuleService;

    private final TaskConfigSchemeService taskConfigSchemeService;

    private final TransactionTemplate transactionTemplate;

    private final TaskSchemeSpaceService taskSchemeSpaceService;

    private final SchedulerUtils schedulerUtils;

    private final SchedulerService schedulerService;

    private final ClusterManager clusterManager;
    /**
     * Used only to build JobSendEmail runners, together with transactionTemplate, ao, beanFactory
     * and groupManager.
     */
    private final ClusterLockService clusterLockService;

    private final ApplicationContext applicationContext;

    private final BeanFactory beanFactory;

    private final ActiveObjects ao;
    private final GroupManager groupManager;

    /**
     * Listeners receive these events for every plugin in the system, so handlers compare the
     * event's plugin key against this value before acting.
     */
    private final String PLUGIN_KEY = "com.prilano.plugin.DueDateReminder";
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;

    /**
     * Called for every plugin that becomes enabled. Within the key check, the order matters:
     * templates and defaults are seeded first, then old records are converted, and only then are
     * jobs scheduled, so the scheduling code reads migrated data.
     */
    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        I18NBean i18NBean = ServiceHolder.get(I18NBean.class);
        // 插件 KEY
        String key = event.getPlugin().getKey();
        // 如果是本插件就执行以下初始化方法
        if (PLUGIN_KEY.equals(key)) {
            // 初始化许可信息
            EvaluationLicenseUtil.initLicenseMsg();
            LOGGER.warn("-------------------------------------------------------------------");
            LOGGER.warn(">>>>  Date Reminder for Confluence Plugin installing/enabling  <<<<");
            LOGGER.warn("-------------------------------------------------------------------");
            DsdApp.reset(applicationContext);
            PluginLicenseManager pluginLicenseManager = (PluginLicenseManager) ComponentLocator.getComponent(PluginLicenseManager.class);
            System.out.println(pluginLicenseManager);

            // 初始化通知模板，仅当初始化为空时
            if (contentConfigService.getGlobalConfigEnterRiseWeChatTemplate() == null) {
                globalConfigService.addGlobalConfig(new GlobalConfigBean(GlobalConfigEnum.ENTERPRISE_CONTENT.getConfigKey(), WeChatUtil.getDefaultWeChatTemplate().toString()));
            }
            // If an email template already exists, the default is not added; initEmilEnable is
            // called instead.
            if (contentConfigService.getGlobalConfigTemplate() == null) {
                globalConfigService.addGlobalConfig(new GlobalConfigBean(GlobalConfigEnum.EMAIL_TEMPLATE.getConfigKey(),
                        EmailUtil.getDefaultEmailTemplate().toString()));
            } else {
                globalConfigService.initEmilEnable();
            }

            LOGGER.warn("Date Reminder notification templates init finished.");
            globalConfigService.initTimeFormat();
            remindRuleService.initRemindRuleData();
            taskConfigSchemeService.initDefaultScheme();
            // 将老数据转化成新的条件数据
            LOGGER.warn("Date Reminder old data resolve finished.");
            // These conversions run on every enable, so each must tolerate data that was already
            // converted on an earlier enable.
            contentConfigService.oldDataToNewData();
            contentConfigService.oldDataToNewDataOnTargetType();
            contentConfigService.oldToNewExpirationReminder();
            contentConfigService.oldToNewReceiveUsers();

            // 提醒定时任务
            contentReminder();
            // 任务提醒定时任务
            taskReminder();

            //获取系统字体
            // 创建图形环境
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

            // 获取系统的所有字体名称
            String[] fontNames = ge.getAvailableFontFamilyNames();

            // Arrays.asList gives a fixed-size list view over the array; contains below scans it
            // linearly by exact family name.
            List<String> fontNamesList = Arrays.asList(fontNames);
            LOGGER.warn("查看系统字体:{}" + JSON.toJSONString(fontNamesList));

            // Only when no installed family is named exactly "SimSun" is the bundled TTC read from
            // the classpath and registered with this JVM's graphics environment. IO and format
            // errors are logged as a warning, and enabling still completes.
            if (!fontNamesList.contains("SimSun")) {
                InputStream inputStream = null;
                try {
                    inputStream = DdrPluginLifecycle.class.getResourceAsStream("/fonts/simsun.ttc");
                    assert inputStream != null;
                    Font font = Font.createFont(Font.TRUETYPE_FONT, inputStream);
                    // 注册字体到环境中
                    ge.registerFont(font);
                    LOGGER.info("SimSun字体注册完成");
                } catch (IOException | FontFormatException e) {
                    LOGGER.warn("SimSun字体注册失败");
                }
            }

        }
    }

    /**
     * 企业微信插件Licence更新事件
     */
    @EventListener
    public void onPluginLicenseUpdatedEvent(final PluginLicenseUpdatedEvent event) {
        LOGGER.warn("企业微信插件许可更新事件！");
        // Fires for license updates of any plugin; only this plugin's license is passed on to
        // refresh the stored license settings.
        final String pluginKey = event.getPluginKey();
        if (pluginKey.equals(PLUGIN_KEY)) {
            final PluginLicense license = event.getLicense();
            // 更新配置信息
            EvaluationLicenseUtil.updatePluginSettingsMsg(license);

            LOGGER.warn(" ====== onPluginLicenseUpdatedEvent ======");
        }
    }

    /**
     * 企业微信插件Licence新增事件
     */
    @EventListener
    public void onPluginLicenseAddedEvent(final PluginLicenseAddedEvent event) {
        LOGGER.warn("企业微信插件许可新增事件！");
        // Same handling as the update event, so a newly added license and an updated one both end
        // up in the stored settings.
        final String pluginKey = event.getPluginKey();
        if (pluginKey.equals(PLUGIN_KEY)) {
            final PluginLicense license = event.getLicense();
            // 更新配置信息
            EvaluationLicenseUtil.updatePluginSettingsMsg(license);
            LOGGER.warn(" ====== onPluginLicenseAddedEvent ======");
        }
    }

    /**
     * The banner is logged for every plugin that is disabling, but jobs are shut down only for
     * this plugin's key. Any exception from the shutdown is logged and swallowed, so it does not
     * propagate out of the listener.
     */
    @EventListener
    public void onPluginDisabling(PluginDisablingEvent event) {
        LOGGER.warn("------------------------------------------------------------------");
        LOGGER.warn(">>  Date Reminder for Confluence Plugin uninstalling/disabling  <<");
        LOGGER.warn("------------------------------------------------------------------");
        try {
            if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
                closeJobRunnerAndJobDetails();
            }
        } catch (Exception e) {
            LOGGER.error("Date Reminder Job shutdown error!");
            e.printStackTrace();
        }
    }

    @EventListener
    public void onPluginUninstallingEvent(PluginUninstallingEvent event){


    }

    /**
     * Not filtered by plugin: each removed space has its scheme-space links deleted by space key,
     * so schemes no longer refer to it.
     */
    @EventListener
    public void onDeleteSpace(SpaceRemoveEvent spaceRemoveEvent) {
        // 空间KEY
        String key = spaceRemoveEvent.getSpace().getKey();
        taskSchemeSpaceService.deleteSchemeSpaceBySpaceKey(key);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {

    }

    /**
     * Registers the content-reminder runner or runners, then schedules one job per enabled content
     * config through schedulerUtils.addJob. Any exception is logged and swallowed, so
     * onPluginEnabled still goes on to taskReminder even if this scheduling fails part way.
     */
    public void contentReminder() {
        try {
            // 提醒定时任务
            Set<JobRunnerKey> registeredJobRunnerKeys = schedulerService.getRegisteredJobRunnerKeys();
            // 集群状态下执行
            if (clusterManager.isClustered()) {
                // 获取所有节点
                Collection<ClusterNodeInformation> allNodesInformation = clusterManager.getAllNodesInformation();
                if (allNodesInformation.size() > 0) {
                    for (ClusterNodeInformation clusterNodeInformation : allNodesInformation) {
                        if (clusterNodeInformation != null) {
                            // The per-node key is plain string concatenation with no separator:
                            // base key K and anonymized node identifier N give runner key "KN".
                            // Because every cluster node is looped over, this node's scheduler
                            // gets a runner for each node's key, not only its own.
                            JobRunnerKey jobRunnerByNode = JobRunnerKey.of(SchedulerUtils.JOB_RUNNER_KEY.toString() + clusterNodeInformation.getAnonymizedNodeIdentifier());
                            registerJobRunnerByThisNode(jobRunnerByNode, registeredJobRunnerKeys, schedulerService, clusterManager, LOGGER);
                        }
                    }
                }
            } else {
                // Exact string equality, so in single-node mode a per-node key left from clustered
                // operation does not count as the plain key and the plain runner is still
                // registered.
                Set<JobRunnerKey> filterPRILANOJobSet = registeredJobRunnerKeys.stream().filter(jobRunnerKeySet -> jobRunnerKeySet.toString().equals(SchedulerUtils.JOB_RUNNER_KEY.toString())).collect(Collectors.toSet());
                if (filterPRILANOJobSet.size() == 0) {
                    schedulerService.registerJobRunner(SchedulerUtils.JOB_RUNNER_KEY, new JobSendEmail(clusterManager, clusterLockService, transactionTemplate, ao, beanFactory, groupManager));
                    LOGGER.warn("没有 JobRunner，已注册！" + SchedulerUtils.JOB_RUNNER_KEY);
                }
            }

            LOGGER.warn("将数据库中的提醒转化成定时任务");
            ContentConfigEntity[] allContentConfig = contentConfigService.getAllContentConfig();
            for (ContentConfigEntity contentConfigEntity : allContentConfig) {
                // Only configs whose enable value is exactly 1 are scheduled; any other value is
                // skipped.
                if (contentConfigEntity.getEnable() == 1) {
                    LOGGER.warn("需要初始化定时任务的提醒：" + contentConfigEntity.getID());


                    // The lookup is only logged and is null when no job with that id exists yet;
                    // addJob below does the scheduling. For a config with ID 42, the id looked up
                    // is "com.prilano.plugin.dateReminder.jobId-42".
                    JobDetails jobDetails = schedulerService.getJobDetails(JobId.of("com.prilano.plugin.dateReminder.jobId-" + contentConfigEntity.getID()));
                    LOGGER.warn("定时任务：" + jobDetails);
                    schedulerUtils.addJob(contentConfigEntity);
                }
            }
            LOGGER.warn("Date Reminder Job schedule finished.");
        } catch (Exception e) {
            LOGGER.error("Date Reminder Job schedule error!");
            e.printStackTrace();
        }

    }

    /**
     * 任务提醒定时任务
     */
    public void taskReminder() {
        // 任务提醒定时任务
        transactionTemplate.execute(() -> {
            // Unlike the plain content key check, this matches by containment, so any registered
            // key whose text includes the task key counts as already registered.
            Set<JobRunnerKey> registeredJobRunnerKeys = schedulerService.getRegisteredJobRunnerKeys();
            Set<JobRunnerKey> filterPRILANOJobSet = registeredJobRunnerKeys.stream().filter(jobRunnerKeySet -> jobRunnerKeySet.toString().contains(SchedulerUtils.TASK_JOB_RUNNER_KEY.toString())).collect(Collectors.toSet());
            if (filterPRILANOJobSet.size() == 0) {
                schedulerService.registerJobRunner(SchedulerUtils.TASK_JOB_RUNNER_KEY, new JobTaskReminder(clusterManager));
                LOGGER.warn("没有 Task JobRunner，已注册！");
            }

            // Each scheme returned has its task config scheduled through addTaskJob with false as
            // the second argument.
            TaskSchemeEntity[] allTaskConfigScheme = taskConfigSchemeService.getAllTaskConfigScheme(true);
            for (TaskSchemeEntity schemeEntity : allTaskConfigScheme) {
                TaskConfigEntity taskConfig = schemeEntity.getTaskConfig();

                System.out.println("需要初始化定时任务的 Task：" + taskConfig.getID());
                LOGGER.warn("需要初始化定时任务的 Task：" + taskConfig.getID());
                schedulerUtils.addTaskJob(taskConfig, false);
            }
            // The returned value is discarded by the caller. Exceptions are not caught here, so a
            // failure propagates out of onPluginEnabled and the font step there is skipped.
            return Boolean.TRUE;
        });
    }


    /**
     * Looks at runner keys that currently have scheduled jobs and at runner keys registered here,
     * so a runner registered with no jobs is also unregistered. Contains matching catches both the
     * plain and the per-node content keys as well as the task key.
     */
    public void closeJobRunnerAndJobDetails() {
        Set<JobRunnerKey> registeredJobRunnerKeys = new HashSet<>(schedulerService.getJobRunnerKeysForAllScheduledJobs());
        registeredJobRunnerKeys.addAll(schedulerService.getRegisteredJobRunnerKeys());

        Set<JobRunnerKey> filterPRILANOJobSet = registeredJobRunnerKeys.stream().filter(jobRunnerKey1 ->
                jobRunnerKey1.toString().contains(SchedulerUtils.JOB_RUNNER_KEY.toString()) ||
                        jobRunnerKey1.toString().contains(SchedulerUtils.TASK_JOB_RUNNER_KEY.toString())
        ).collect(Collectors.toSet());

        LOGGER.warn("filterPRILANOJobSet：" + Arrays.toString(filterPRILANOJobSet.toArray()));
        // 如果有JobRunnerKey
        if (filterPRILANOJobSet.size() > 0) {
            // 遍历
            for (JobRunnerKey jobRunnerKey : filterPRILANOJobSet) {
                LOGGER.warn("需要关闭掉的 JobRunnerKey：" + jobRunnerKey);
                // 获取当前的JobRunner下的所有任务
                List<JobDetails> jobsByJobRunnerKey = schedulerService.getJobsByJobRunnerKey(jobRunnerKey);

                LOGGER.warn("需要关闭的 JobDetails 集合：" + jobsByJobRunnerKey);
                // 如果这个JobRunner没有任务，直接关闭
                if (jobsByJobRunnerKey.size() == 0) {
                    LOGGER.warn("这个 JobRunner 没有任务，直接关闭！");
                    schedulerService.unregisterJobRunner(jobRunnerKey);
                }
                // 如果这个JobRunner有任务
                if (jobsByJobRunnerKey.size() > 0) {
                    LOGGER.warn("这个 JobRunner 有任务，先关闭其下的任务！");
                    // 遍历
                    for (JobDetails jobDetails : jobsByJobRunnerKey) {
                        LOGGER.warn("需要关闭掉 JobRunnerKey中的 JobDetails：" + jobDetails.getJobId());
                        // 先关闭Job提醒任务
                        schedulerService.unscheduleJob(jobDetails.getJobId());
                        LOGGER.warn("==================================================");
                    }
                    schedulerService.unregisterJobRunner(jobRunnerKey);
                }
            }
        }
    }

    /**
     * 给当前节点注册一个 JobRunner
     *
     * @param jobRunnerByNode 注册的当前节点定时任务的名称
     * @param registeredJobRunnerKeys 当前 JobRunner 集合
     * @param schedulerService 管理定时任务的服务
     * @param clusterManager 获取关于集群的一些信息
     * @param logger 日志，用于打印日志
     */
    public void registerJobRunnerByThisNode(JobRunnerKey jobRunnerByNode, Set<JobRunnerKey> registeredJobRunnerKeys, SchedulerService schedulerService, ClusterManager clusterManager, Logger logger) {
        // 在 JobRunner 列表中，查询是否包含当前节点的注册信息
        Set<JobRunnerKey> filterPRILANOJobSet = registeredJobRunnerKeys.stream().filter(jobRunnerKeySet -> jobRunnerKeySet.toString().equals(jobRunnerByNode.toString())).collect(Collectors.toSet());
        // 如果不存在则注册进这个服务器节点
        if (filterPRILANOJobSet.size() == 0) {
            // The existence check uses the key snapshot taken before contentReminder's node loop,
            // not a fresh query, and compares by exact string. Lookup and registration use the
            // scheduler passed in, while the runner itself is built from this bean's fields.
            schedulerService.registerJobRunner(jobRunnerByNode, new JobSendEmail(clusterManager, clusterLockService, transactionTemplate, ao, beanFactory, groupManager));
            logger.warn("没有 JobRunner，已注册！" + jobRunnerByNode);
        }
    }

    /**
     * Spring calls this when the bean is destroyed; unregistering from both registries stops all
     * listener methods here from receiving further events.
     */
    public void destroy() throws Exception {
        this.eventPublisher.unregister(this);
        pluginLicenseEventRegistry.unregister(this);
    }

    public void afterPropertiesSet() throws Exception {
        System.out.println("afterPropertiesSet---------------------------------");
        this.eventPublisher.register(this);
        pluginLicenseEventRegistry.register(this);
    }
}
