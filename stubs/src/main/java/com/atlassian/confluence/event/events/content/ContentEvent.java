// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.event.events.content;

import com.atlassian.confluence.core.ContentEntityObject;

public abstract class ContentEvent {
    private final ContentEntityObject content;

    protected ContentEvent(ContentEntityObject content) {
        this.content = content;
    }

    public ContentEntityObject getContent() {
        return content;
    }
}
