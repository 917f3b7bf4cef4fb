/*
 * Lists the global setting keys G10001 to G10009. It also looks up each setting's initial value,
 * initial disabled flag and parent key from the raw key string. The three static lookups switch on
 * the string rather than on the constant, so callers pass a getKey() result. A null key throws
 * NullPointerException, because that is what a switch on a null String does.
 */
package com.prilano.plugin.teamBase.constant;

/**
 * @Description 全局设置相关数据
 */
public enum GlobalSettingEnum {
    
    /**
     * 可用工作时长
     */
    LIMIT_WORKING_HOURS("G10001"),
    /**
     * 记录之前多少天内登陆日历和规划的数据
     */
    LIMIT_RULE_DATE("G10002"),

    /**
     * 每周提醒：每周多少天开始提醒 以及 星期类型
     */
    REMINDER_SETTING("G10003"),

    /**
     * 报表中转换名称
     */
    REPORT_CONVERSION("G10004"),

    /**
     * 是否允许计划转换日志(是否是日期范围内)
     */
    PLAN_CONVERSION_LOG("G10005"),

    /**
     * 发送邮件
     */
    REMINDER_SENDMAIL("G10006"),

    /**
     * 是否允许调整时间范围
     */
    ALLOW_TO_ADJUST_DATE_RANGE("G10007"),

    /**
     * 是否显示饱和度统计
     */
    REPORT_SATURATION("G10008"),
    
    /**
     * 是否开启管理项目权限
    */
    OPEN_MANAGE_PROJECT_PERMISSION("G10009"),
    
    ;
    /**
     * Each constant carries one unique key code, set once by the constructor.
     */
    private final String key;


    /**
     * 根据key 获取初始值
     * @param key
     * @return
     */
    public static String getValueByKey(String key){
        // G10004 and G10007 to G10009 have no case, so they fall to default and return null.
        switch(key){
            case "G10001":
                return "28800";
            case "G10002":
                return "10";
            case "G10003":
                return "{\"reminderDate\":5,\"weekType\":1}";
            case "G10005":
                return "7";
            case "G10006":
                return "{\"time\":6,\"groups\":[]}";
            default:
                return null;
        }
    }

    /**
     * 根据key 获取初始禁用状态
     * @param key
     * @return
     */
    public static Integer getDisableByKey(String key){
        // Only G10005 starts enabled with 0. Every other key, whether listed or unknown, falls
        // through to 1.
        switch(key){
            case "G10005":
                return 0;
            case "G10001":
            case "G10002":
            case "G10003":
            case "G10004":
            case "G10006":
            case "G10007":
            case "G10008":
            case "G10009":
            default:
                return 1;
        }
    }

    /**
     * 当前key的父key
     * @param key
     * @return
     */
    public static String getParentKey(String key){
        // G10006 is nested under G10003 and G10007 under G10005. All other keys are top-level and
        // return null.
        switch(key){
            case "G10006":
                return REMINDER_SETTING.getKey();
            case "G10007":
                return PLAN_CONVERSION_LOG.getKey();
            default:
                return null;
        }
    }

    public String getKey() {
        return key;
    }

    GlobalSettingEnum(String key) {
        this.key = key;
    }
}
