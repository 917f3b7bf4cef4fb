/*
 * Looks up message keys in the "language" resource bundle. The static rb starts as the bundle for
 * the locale built from ConstantsUtils.LANGUAGE and COUNTRY. Each call reloads rb from the locale
 * stored in the current session, when there is one. The most recently loaded bundle is kept for
 * all later callers.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils;

import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * I18NUil
 */
public class I18nUtil {

    @Autowired
    private static  ResourceBundle rb ;

    private static final Logger log = Logger.getLogger(I18nUtil.class);



    static {
        rb= ResourceBundle.getBundle("language", getLocal());
    }

    /**
     * 返回当前的国家/语言
     */
    public static Locale getLocal() {
        Locale locale = new Locale(ConstantsUtils.LANGUAGE, ConstantsUtils.COUNTRY);
        // Logs at warn level on every call, including the one made during static initialization.
        log.warn("getLocal=>" + locale.getLanguage());
        return locale;
    }


    public static String getMessage(String code) {
        if( WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE) != null){
            rb= ResourceBundle.getBundle("language",(Locale)WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE));
        }
        // getObject throws MissingResourceException when the key is absent from the bundle.
        return  rb.getObject(code).toString();

    }

    public static String getMessage(String code, Locale locale) {
        if (WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE)!= null){
            rb=  ResourceBundle.getBundle("language",(Locale)WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE));
        } else if (!Objects.isNull(locale) && !"".equals(locale.getLanguage())){
            rb= ResourceBundle.getBundle("language",locale);
        }
        return   rb.getObject(code).toString();


    }
}
