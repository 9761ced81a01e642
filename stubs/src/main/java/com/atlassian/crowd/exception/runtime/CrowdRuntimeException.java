// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.crowd.exception.runtime;

public class CrowdRuntimeException extends RuntimeException {
    public CrowdRuntimeException(String message) {
        super(message);
    }
}
