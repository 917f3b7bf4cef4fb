/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue.fields.config;

import java.util.Map;

public interface FieldConfigScheme {
    /** The scheme's configurations as keys. */
    Map<FieldConfig, ?> getConfigsByConfig();
}
