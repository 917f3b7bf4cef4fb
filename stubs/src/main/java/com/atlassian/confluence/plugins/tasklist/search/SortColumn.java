/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugins.tasklist.search;

public enum SortColumn {
    DUE_DATE,
    CREATE_DATE
}
