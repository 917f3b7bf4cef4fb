/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);
}
