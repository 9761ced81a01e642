// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

public abstract class AbstractPage extends ContentEntityObject {
}
