/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.util;

import java.util.List;

public interface Page<T> {
    List<T> getValues();

    Long getTotal();
}
