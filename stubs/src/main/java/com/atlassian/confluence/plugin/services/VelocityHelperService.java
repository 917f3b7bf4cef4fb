/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.plugin.services;

import java.util.Map;

/** Renders Velocity template text with a context. */
public interface VelocityHelperService {
    String getRenderedContent(String templateContent, Map<String, Object> context);
}
