/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {
    public InvalidDurationException(String message) {
        super(message);
    }
}
