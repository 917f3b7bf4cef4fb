package com.prilano.plugin.teamBase.constant;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 时间范围查询类型枚举
 */
public enum TimeTypeEnum {
    DAY,    //本日
    WEEK,   //本周
    THREE_WEEK, //最近3周
    MONTH,  //本月
    QUARTER,  //本季度
    CUSTOM,  //自定义
    ;

    /**
     * 将字符串转成枚举，未匹配时返回WEEK
     * @param timeType
     * @return
     */
    public static TimeTypeEnum getTime(String timeType) {
        // Matching is exact and case-sensitive. A null, unknown or lowercase value falls back to
        // WEEK instead of failing.
        for (TimeTypeEnum value : values()) {
            if (StringUtils.equals(timeType, value.name())) {
                return value;
            }
        }
        return TimeTypeEnum.WEEK;
    }


}
