/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.core.util;

import java.io.InputStream;

public class ClassLoaderUtils {
    /** A resource by its path (no leading slash), from the calling class's loader, else the thread's. */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        InputStream in = callingClass.getClassLoader().getResourceAsStream(resourceName);
        if (in == null && Thread.currentThread().getContextClassLoader() != null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        }
        return in;
    }
}
