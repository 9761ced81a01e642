// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent extends ContentEvent {
    public PageUpdateEvent(Page content) {
        super(content);
    }
}
