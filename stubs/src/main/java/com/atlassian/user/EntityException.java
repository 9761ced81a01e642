// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.user;

public class EntityException extends Exception {
    public EntityException(String message) {
        super(message);
    }
}
