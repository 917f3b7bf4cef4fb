/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A plug-in component made in the tracker host. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface JiraComponent {
    String value() default "";
}
