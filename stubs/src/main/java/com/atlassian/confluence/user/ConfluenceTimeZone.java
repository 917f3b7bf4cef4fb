/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.confluence.user;

import java.util.TimeZone;

public class ConfluenceTimeZone {
    private final TimeZone timeZone;

    public ConfluenceTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public String getID() {
        return timeZone.getID();
    }

    public TimeZone getWrappedTimeZone() {
        return timeZone;
    }

    /** The current offset from UTC, e.g. "+08:00". */
    public String getDisplayOffset() {
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
