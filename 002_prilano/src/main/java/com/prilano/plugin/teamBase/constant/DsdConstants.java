/*
 * Shared constants for the plugin: TimeWise project role names, Jira permission keys, audit status
 * codes, dictionary and work-calendar keys, export formats and report colours. As interface
 * fields, every one is implicitly public, static and final.
 */
package com.prilano.plugin.teamBase.constant;

public interface DsdConstants {
    /**
     * 自定义角色权限
     */
    String TIME_WISE_PROJECT_VIEW_ROLE = "TimeWise Project View";
    String TIME_WISE_PROJECT_APPROVER = "TimeWise Project Approver";
    String TIME_WISE_PROJECT_PLAN = "TimeWise Project Planner";

    /**
     * 管理项目权限
     */
    String PERMISSION_PROJECT_MANAGER = "ADMINISTER_PROJECTS";
    String PERMISSION_BROWSE_PROJECTS = "BROWSE_PROJECTS";

    /**
     * This log type code is distinct from the work-type dictionary keys K00001 to K00004 below.
     */
    String OVERTIME_LOG_TYPE = "K00101"; //预定义加班日志类型

    String LOG = "LOG";     //日志
    String PLAN = "PLAN";   //计划

    /**
     * Audit states follow the workflow order draft 0, then pending 1, then audited 2.
     */
    Integer AUDIT_DRAFT = Integer.valueOf(0);   //草稿状态
    Integer AUDIT_PENDING = Integer.valueOf(1); //待稽核状态
    Integer AUDIT_AUDITED = Integer.valueOf(2); //已稽核状态


    String DICT_GROUP_TYPE_1 = "F0001";//工作类型分组
    String DICT_KEY_1 = "K00001";//平日加班
    String DICT_KEY_2 = "K00002";//节假日加班
    String DICT_KEY_3 = "K00003";//期间工作
    String DICT_KEY_4 = "K00004";//其他工作

    //工作日历
    String WORKDAY_KEY_DEFAULT = "0";//工作日历默认key（数据库保存）
    /**
     * Both this and WORKDAY_KEY_DEFAULT are marked as the default calendar key; they hold
     * different values.
     */
    String WORKDAY_KEY_DEFAULT_STRING = "default";//工作日历默认key（数据库保存）
    String WORKDAY_KEY_HOLIDAY = "K00010";  //节假日
    String WORKDAY_KEY_WORKDAY = "K00011";//补班日

    /**
     * This has the same value as DEFALUT_SUBISSUE_TYPE, so the two cannot be told apart by value
     * alone.
     */
    String UN_SPECIFIED_WORK_TYPE = "10001";    //期间工作(离开,会议,点评等)
    String DEFALUT_ISSUE_TYPE = "10000";      //任务
    String DEFALUT_SUBISSUE_TYPE = "10001";   //子任务

    String UPLOAD_PATH = "upload";//上传文件保存位置
    String UPLOAD_TEMP = "temp";//上传文件保存位置

    String PLAN_ONLY = "plan_only";//仅计划
    String LOG_ONLY = "log_only";//仅日志
    String ALL = "all";//全部

    //导出Excel
    String EXPORT_EXCEL = "excel";
    //导出CSV
    String EXPORT_CSV = "csv";

    //工作级别报表颜色
    String WORK_REPORT_LEVEL1 = "#0052cc";
    String WORK_REPORT_LEVEL2 = "#00875a";
    String WORK_REPORT_LEVEL3 = "#42526e";
    String WORK_REPORT_DEFALUT = "#DDDDDD";

    //稽核状态颜色
    String AUDIT_DRAFT_COLOR = "#FFC465";
    String AUDIT_PENDING_COLOR = "#D3D3D3";
    String AUDIT_AUDITED_COLOR ="#228B22";

    //进度统计图各项统计
    String TOTAL_STATISTICS = "2";//日平均工时统计
    /**
     * The statistic codes are not in declaration order: overtime is 1, daily average is 2 and
     * saturation is 3.
     */
    String SATURATION_STATISTICS = "3";//计划工时饱和度统计
    String OVERTIME_STATISTICS = "1";//加班工时统计

    //进度统计图各项统计颜色
    String OVERTIME_COLOR = "#FF3030";
    String TOTAL_COLOR = "#FF7F00";
    String SATURATION_COLOR = "#6495ED";

    //用户参数名
    String USER = "user";

    //全局团队管理员权限
    String GLOBAL_TEAM_PERMISSION="GLOBAL_TEAM_ADMINISTRATORS";
}
