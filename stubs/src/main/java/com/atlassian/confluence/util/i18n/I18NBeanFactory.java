/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

public interface I18NBeanFactory {
    I18NBean getI18NBean(Locale locale);
}
