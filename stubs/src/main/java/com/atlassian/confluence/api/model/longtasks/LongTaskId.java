// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.api.model.longtasks;

public class LongTaskId {
    private final String id;

    public LongTaskId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
