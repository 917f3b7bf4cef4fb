/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.util;

import com.atlassian.core.util.InvalidDurationException;

import java.util.Locale;

public interface JiraDurationUtils {
    /** The duration in seconds. */
    Long parseDuration(String durationStr, Locale locale) throws InvalidDurationException;
}
