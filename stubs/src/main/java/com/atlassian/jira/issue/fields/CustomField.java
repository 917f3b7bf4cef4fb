/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.List;

public interface CustomField {
    String getFieldName();

    List<FieldConfigScheme> getConfigurationSchemes();
}
