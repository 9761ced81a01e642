// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

public interface LabelManager {
    void addLabel(ContentEntityObject content, Label label);
}
