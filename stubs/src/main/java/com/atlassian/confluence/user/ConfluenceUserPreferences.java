/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.Locale;
import java.util.TimeZone;

/** A user's preferences, read from the user's property set. */
public class ConfluenceUserPreferences {
    /** Property keys of the preferences. */
    public static final String LOCALE = "confluence.user.locale";
    public static final String TIME_ZONE = "confluence.user.time.zone";

    private final PropertySet propertySet;

    public ConfluenceUserPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    /** The user's own locale, or null when none is set. */
    public Locale getLocale() {
        String tag = propertySet == null ? null : propertySet.getString(LOCALE);
        return tag == null || tag.isEmpty() ? null : Locale.forLanguageTag(tag.replace('_', '-'));
    }

    /** The user's time zone, else the server's. */
    public ConfluenceTimeZone getTimeZone() {
        String id = propertySet == null ? null : propertySet.getString(TIME_ZONE);
        return new ConfluenceTimeZone(id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id));
    }
}
