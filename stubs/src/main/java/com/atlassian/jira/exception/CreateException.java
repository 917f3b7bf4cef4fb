/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.exception;

public class CreateException extends Exception {
    public CreateException(String message) {
        super(message);
    }
}
