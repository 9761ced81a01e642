// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;

public class LongRunningTaskId {
    private final String id;

    public LongRunningTaskId(String id) {
        this.id = id;
    }

    public LongTaskId asLongTaskId() {
        return new LongTaskId(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
