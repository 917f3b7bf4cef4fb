/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.plugin.module;

/** An XML element of a descriptor. */
public interface Element {
    String getName();

    String getText();

    /** The first child element of that name, or null. */
    Element element(String name);
}
