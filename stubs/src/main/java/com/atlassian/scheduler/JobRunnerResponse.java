// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.scheduler;

public final class JobRunnerResponse {
    private final String message;

    private JobRunnerResponse(String message) {
        this.message = message;
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(message);
    }
}
