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
        // The default bundle uses the locale built from ConstantsUtils; no call replaces it.
        rb= ResourceBundle.getBundle("language", getLocal());
    }

    /**
     * 返回当前的国家/语言
     */
    public static Locale getLocal() {
        Locale locale = new Locale(ConstantsUtils.LANGUAGE, ConstantsUtils.COUNTRY);
        log.warn("getLocal=>" + locale.getLanguage());
        return locale;
    }


    public static String getMessage(String code) {
        // A session locale selects the bundle for this call only; without one the default
        // bundle is used.
        ResourceBundle bundle = rb;
        if( WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE) != null){
            bundle= ResourceBundle.getBundle("language",(Locale)WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE));
        }
        // A missing key throws MissingResourceException from the bundle.
        return  bundle.getObject(code).toString();

    }

    public static String getMessage(String code, Locale locale) {
        // As above, a session locale or the given locale selects the bundle for this call only.
        ResourceBundle bundle = rb;
        if (WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE)!= null){
            bundle=  ResourceBundle.getBundle("language",(Locale)WebUtils.getSession().getAttribute(ConstantsUtils.DEFAULT_LOCALE));
        } else if (!Objects.isNull(locale) && !"".equals(locale.getLanguage())){
            bundle= ResourceBundle.getBundle("language",locale);
        }
        return   bundle.getObject(code).toString();


    }
}
