/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import java.io.StringWriter;
import java.util.Map;

public class VelocityUtils {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        ENGINE.init();
    }

    /** The template text rendered with the context. */
    public static String getRenderedContent(String templateContent, Map<?, ?> context) {
        VelocityContext velocityContext = new VelocityContext();
        context.forEach((k, v) -> velocityContext.put(String.valueOf(k), v));
        StringWriter writer = new StringWriter();
        ENGINE.evaluate(velocityContext, writer, "template", templateContent);
        return writer.toString();
    }
}
