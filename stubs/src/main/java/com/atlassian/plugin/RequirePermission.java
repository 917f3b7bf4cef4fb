/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A plug-in framework permission marker (not a user check). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequirePermission {
    String[] value();
}
