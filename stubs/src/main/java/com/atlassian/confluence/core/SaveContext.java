/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.core;

/** How a save is made (minor edit, notifications ...); the plug-ins pass null. */
public interface SaveContext {
}
