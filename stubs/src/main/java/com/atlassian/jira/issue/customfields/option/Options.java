/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options {
    List<Option> getRootOptions();
}
