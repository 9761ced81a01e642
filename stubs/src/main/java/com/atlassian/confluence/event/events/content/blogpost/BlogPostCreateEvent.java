// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.event.events.content.blogpost;

import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.BlogPost;

public class BlogPostCreateEvent extends ContentEvent {
    public BlogPostCreateEvent(BlogPost content) {
        super(content);
    }
}
