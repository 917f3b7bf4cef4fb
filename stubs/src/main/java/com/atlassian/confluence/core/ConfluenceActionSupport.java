/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.core;

import javax.servlet.http.HttpServletRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the wiki's web actions. The host calls execute() and renders the view of its result; the request
 * being served is the one the host set with {@link #setCurrentRequest} on this thread.
 */
public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<>();

    /** Host hook: the request served on this thread (null to clear). */
    public static void setCurrentRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    public String execute() throws Exception {
        return SUCCESS;
    }

    protected HttpServletRequest getCurrentRequest() {
        return REQUEST.get();
    }

    public void addFieldError(String fieldName, String errorMessage) {
        fieldErrors.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(errorMessage);
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }
}
