// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {
    private final String contextKey;

    public ConfluenceBandanaContext(String contextKey) {
        this.contextKey = contextKey;
    }

    public String getContextKey() {
        return contextKey;
    }
}
