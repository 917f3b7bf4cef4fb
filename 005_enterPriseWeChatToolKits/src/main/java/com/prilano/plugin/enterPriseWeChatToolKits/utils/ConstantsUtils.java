/*
 * Mutable static settings and texts: default locale parts, key strings, a timeout value and the
 * Chinese chat menu shown to users.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

public class ConstantsUtils {
    public static String AUDITING = "AUDITING";

    public static String LANGUAGE = "en";

    public static String COUNTRY = "EN";

    public static String DEFAULT_LOCALE = "defaultLocale";

    public static String LANGUAGE_NAME = "language";

    public static Long TIME_OUT = 60000L;

    public static String homeTitle = "您需要什么帮助,请输入你要操作的序号？\n\n" +
            "1. 创建请求\n\n" +
            "2. 搜索知识库\n\n" +
            "3. 进入服务台\n\n" +
            "请输入你要选择操作的对应序号！";

    /**
     * Begins with two newlines, which separate the return-to-home option from any text before it.
     */
    public static String footTitle = "\n\n" +
            "0. 返回首页";

}
