/*
 * Schedules reminder jobs with the Atlassian scheduler, for page content configs and for task
 * schemes. For a content config, addJob derives a job id from the config's ID and gets a cron from
 * DsdDateManager. On a clustered instance it first registers a JobSendEmail runner under a key
 * that ends with this node's anonymized identifier, then schedules against that key; otherwise it
 * schedules against the base key. Scheduling skips ids that already exist, so updateJob
 * unschedules before adding again. addTaskJob builds a seven-field cron from a task config's JSON
 * reminder time and schedules it against one fixed task runner key.
 */
package com.prilano.plugin.DueDateReminder.confluenceScheduler;

import com.alibaba.fastjson2.JSON;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.user.GroupManager;
import com.prilano.plugin.DueDateReminder.ao.ContentConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.TaskConfigEntity;
import com.prilano.plugin.DueDateReminder.bean.task.TaskReminderTimeBean;
import com.prilano.plugin.DueDateReminder.manager.DsdDateManager;
import com.prilano.plugin.DueDateReminder.quartz.JobSendEmail;
import com.prilano.plugin.DueDateReminder.utils.BeanFactory;
import com.prilano.plugin.DueDateReminder.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Lombok generates a constructor taking every non-static field in declaration order:
 * schedulerService, dsdPageManager, clusterManager, clusterLockService, transactionTemplate,
 * beanFactory, ao, groupManager.
 */
@AllArgsConstructor
public class SchedulerUtils {

    private final SchedulerService schedulerService;  // 调度器服务
    private final DsdDateManager dsdPageManager;
    /**
     * Base runner key; in a cluster the node identifier is appended straight after its trailing
     * dot to form a per-node key.
     */
    public static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of("com.prilano.plugin.dateReminder.jobRunner.");
    /**
     * Prefix for content job ids; config ID 42 gives "com.prilano.plugin.dateReminder.jobId-42",
     * and addJob and updateJob both derive it this way so they address the same job.
     */
    public static final String JOB_ID = "com.prilano.plugin.dateReminder.jobId-";

    public static final JobRunnerKey TASK_JOB_RUNNER_KEY = JobRunnerKey.of("com.prilano.plugin.dateReminder.taskJobRunner");
    /**
     * Used only to format the current date in log lines.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private final static Logger LOGGER = org.apache.log4j.Logger.getLogger("com.prilano.plugin.DueDateReminder");
    private final ClusterManager clusterManager;
    private final ClusterLockService clusterLockService;
    private final TransactionTemplate transactionTemplate;
    private final BeanFactory beanFactory;
    private final ActiveObjects ao;
    private final GroupManager groupManager;

    /**
     * 添加定时触发器
     *
     * @param contentConfigEntity 参数
     */
    public void addJob(ContentConfigEntity contentConfigEntity) {
        JobId jobId = JobId.of(JOB_ID + contentConfigEntity.getID());   // 定时器ID
        String cron = dsdPageManager.getPageReminderCron(contentConfigEntity);  // 获取cron表达式
        // 集群环境，非集群环境
        if (clusterManager.isClustered()) {
            // With no node information in a cluster, neither a runner nor a job is added.
            if (clusterManager.getThisNodeInformation() != null) {
                // Per-node key built from the base key's string form plus this node's anonymized
                // identifier.
                final JobRunnerKey jobRunnerByNode = JobRunnerKey.of(JOB_RUNNER_KEY + this.clusterManager.getThisNodeInformation().getAnonymizedNodeIdentifier());
                addJobRunner(jobRunnerByNode);  // 给当前节点注册 JobRunner
                // The runner is registered before scheduling so the job's runner key is known on
                // this node.
                addUtils(jobId, jobRunnerByNode, cron,contentConfigEntity);   // 添加 Job
                JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                LOGGER.warn("下次运行时间：" + (jobDetails != null ? jobDetails.getNextRunTime() : null));
                LOGGER.warn("是否可运行" + (jobDetails != null ? jobDetails.isRunnable() : null));
                LOGGER.warn("注册在：" + this.clusterManager.getThisNodeInformation().getAnonymizedNodeIdentifier());
                Set<JobRunnerKey> registeredJobRunnerKeys = this.schedulerService.getRegisteredJobRunnerKeys();
                // Logs every registered key whose text contains the base key, which covers the
                // per-node runners known to this scheduler.
                LOGGER.warn("注册的 JobRunner 如下：" + Arrays.toString(registeredJobRunnerKeys.stream().filter(jobRunnerKey -> jobRunnerKey.toString().contains(JOB_RUNNER_KEY.toString())).distinct().toArray()));
            }
        } else {
            addUtils(jobId, JOB_RUNNER_KEY, cron,contentConfigEntity);
            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            LOGGER.warn("下次运行时间：" + (jobDetails != null ? jobDetails.getNextRunTime() : null));
            LOGGER.warn("是否可运行" + (jobDetails != null ? jobDetails.isRunnable() : null));
        }
    }

    public void addUtils(JobId jobId, JobRunnerKey jobRunnerKey, String cron,ContentConfigEntity contentConfigEntity) {
        try {

            // An existing job is left as it is, even if the cron has changed, so a new schedule
            // needs removeJob first.
            if (this.schedulerService.getJobDetails(jobId)==null) {
                this.schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(jobRunnerKey)
                        .withSchedule(Schedule.forCronExpression(cron))
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                );
                LOGGER.warn("成功，安排提醒列："+contentConfigEntity.getPageTargets());
                LOGGER.warn("安排任务通知时间："+contentConfigEntity.getReminderTime());
                LOGGER.warn("cron: " + cron);
                LOGGER.info("现在时间: " + sdf.format(new Date()));
            } else {
                LOGGER.warn("job 已存在 ----------------"+this.schedulerService.getJobDetails(jobId));
                LOGGER.warn("pageId:"+contentConfigEntity.getPageId());
                LOGGER.warn("configId:"+contentConfigEntity.getID());
            }
        } catch (SchedulerServiceException e) {
            LOGGER.error("添加Job错误：", e);
        }
    }

    // 为指定节点添加 jobRunner
    public void addJobRunner(JobRunnerKey jobRunnerByNode) {
        Set<JobRunnerKey> registeredJobRunnerKeys = schedulerService.getRegisteredJobRunnerKeys();
        ClusterNodeInformation thisNodeInformation = clusterManager.getThisNodeInformation();
        if (thisNodeInformation != null) {
            // Passes this instance's own scheduler, cluster manager and logger on to the shared
            // registration method.
            registerJobRunnerByThisNode(jobRunnerByNode, registeredJobRunnerKeys, schedulerService, clusterManager, LOGGER);
        }
    }

    // 当前节点尚未注册该 JobRunner 时进行注册
    public void registerJobRunnerByThisNode(JobRunnerKey jobRunnerByNode,
                                            Set<JobRunnerKey> registeredJobRunnerKeys,
                                            SchedulerService schedulerService,
                                            ClusterManager clusterManager,
                                            Logger logger) {
        // Keys are matched by string form; an empty result means this exact key has no runner yet.
        Set<JobRunnerKey> filterPRILANOJobSet = registeredJobRunnerKeys.stream()
                .filter(jobRunnerKeySet -> jobRunnerKeySet.toString().equals(jobRunnerByNode.toString()))
                .collect(Collectors.toSet());
        if (filterPRILANOJobSet.size() == 0) {
            // The runner is a new JobSendEmail built from this instance's cluster, lock,
            // transaction, Active Objects, bean factory and group services.
            schedulerService.registerJobRunner(jobRunnerByNode, new JobSendEmail(clusterManager, clusterLockService, transactionTemplate, ao, beanFactory, groupManager));
            logger.warn("没有 JobRunner，已注册！" + jobRunnerByNode);
        }
    }

    /**
     * 根据 contentConfig 更新 Job
     *
     * @param contentConfigEntity 配置
     */
    public void updateJob(ContentConfigEntity contentConfigEntity) {
        if (contentConfigEntity != null) {
            LOGGER.warn(">>> 更新 Job " + contentConfigEntity.getID());
            JobId jobId = JobId.of(JOB_ID + contentConfigEntity.getID());
            // Removal must come first, because addUtils skips a job id that still exists.
            this.removeJob(jobId);
            this.addJob(contentConfigEntity);
        }
    }

    /**
     * 根据 jobId 删除 Job
     *
     * @param jobId  job id
     */
    public void removeJob(JobId jobId) {
        try {
            this.schedulerService.unscheduleJob(jobId);
            LOGGER.warn(">>> 删除job成功！");
        } catch (Exception e) {
            LOGGER.error(">>> 删除job失败！");
            LOGGER.error(e);
        }
    }

    public void addTaskJob(TaskConfigEntity taskConfigEntity, boolean isUpdate) {
        try {
            LOGGER.info(">>> 添加 Task 提醒的 Job");
            Integer schemeId = taskConfigEntity.getSchemeId();
            // A null scheme id is logged and no job is scheduled.
            if (schemeId == null) {
                LOGGER.error(">>> 添加 Job 时 发现 scheme id 为空，无法继续增加 Job！");
                return;
            }
            // One job per scheme: scheme 7 gives "taskJob-7".
            JobId jobId = JobId.of("taskJob-" + schemeId);
            // On update the old job is removed so the existence check below passes and the new
            // cron takes effect.
            if (isUpdate) {
                this.schedulerService.unscheduleJob(jobId);
            }
            if (this.schedulerService.getJobDetails(jobId) == null) {
                // The stored reminder time is JSON; its inner reminderTime is split on ":" so
                // hM[0] is the hour and hM[1] the minute.
                TaskReminderTimeBean taskReminderTimeBean = JSON.parseObject(taskConfigEntity.getReminderTime(), TaskReminderTimeBean.class);
                String[] hM = taskReminderTimeBean.getReminderTime().split(":");
                List<Integer> reminderDays = taskReminderTimeBean.getReminderDays();
                // Fields are seconds, minutes, hours, day-of-month, month, day-of-week, year;
                // "09:30" with the daily type gives "0 30 09 * * ? *".
                String[] cronField = {"0", hM[1], hM[0], "*", "*", "?", "*"};
                Calendar calendar = Calendar.getInstance();

                Date newDate = getNewDate(taskConfigEntity);
                calendar.setTime(newDate);

                // everyType 1, and any value other than 2 or 3, keeps the daily cron.
                if (taskReminderTimeBean.getEveryType() != 1) {
                    if (taskReminderTimeBean.getEveryType() == 2) {
                        // Weekly: day-of-month becomes "?" and day-of-week takes the day names
                        // that DateUtils maps from the stored day numbers.
                        cronField[3] = "?";
                        List<String> weekList = reminderDays.stream().map(week -> DateUtils.weekNumberToWeekString(week.toString())).collect(Collectors.toList());
                        cronField[5] = StringUtils.join(weekList, ",");
                    } else if (taskReminderTimeBean.getEveryType() == 3) {
                        // Monthly: days [1, 15] at "09:30" give "0 30 09 1,15 * ? *".
                        cronField[3] = StringUtils.join(reminderDays, ",");
                    }
                }

                String cron = StringUtils.join(cronField, " ");
                this.schedulerService.scheduleJob(jobId, JobConfig.forJobRunnerKey(TASK_JOB_RUNNER_KEY)
                        .withSchedule(Schedule.forCronExpression(cron))
                        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                );
                LOGGER.info("成功，安排Task提醒：" + taskConfigEntity.getSchemeId());
                LOGGER.debug("cron: " + cron);
                LOGGER.debug("现在时间: " + sdf.format(new Date()));
            } else {
                LOGGER.info("Task job 已存在 ----------------");
                LOGGER.info("SchemeId:" + taskConfigEntity.getSchemeId());
            }
        } catch (SchedulerServiceException e) {
            LOGGER.error("添加 Task Reminder 错误！原因：", e);
            LOGGER.error("taskConfigId:" + taskConfigEntity.getID());
            LOGGER.error("taskSchemeId:" + taskConfigEntity.getSchemeId());
        }
    }

    /**
     * Returns the modify date when one is set, otherwise the creation date.
     */
    private Date getNewDate(TaskConfigEntity taskConfigEntity) {
        if (taskConfigEntity.getModifyDate() != null) {
            return taskConfigEntity.getModifyDate();
        } else {
            return taskConfigEntity.getCreateDate();
        }
    }
}
