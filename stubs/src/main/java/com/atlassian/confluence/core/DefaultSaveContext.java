// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.core;

public class DefaultSaveContext implements SaveContext {
    public static final SaveContext MINOR_EDIT = new DefaultSaveContext();
}
