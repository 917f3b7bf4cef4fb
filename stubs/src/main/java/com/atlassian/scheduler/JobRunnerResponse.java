/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.scheduler;

/** The outcome of one run of a job. */
public final class JobRunnerResponse {
    private final String message;

    private JobRunnerResponse(String message) {
        this.message = message;
    }

    public static JobRunnerResponse success() {
        return new JobRunnerResponse("success");
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
