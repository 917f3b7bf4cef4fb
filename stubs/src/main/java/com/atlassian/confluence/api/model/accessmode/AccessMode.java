/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.api.model.accessmode;

public enum AccessMode {
    READ_WRITE,
    READ_ONLY
}
