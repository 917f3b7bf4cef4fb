/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {
    Locale getSiteDefaultLocale();

    Locale getLocale(User user);
}
