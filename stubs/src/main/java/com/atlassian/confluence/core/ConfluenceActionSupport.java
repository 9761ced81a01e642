// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.core;

public class ConfluenceActionSupport {
    public static final String SUCCESS = "success";

    public String execute() throws Exception {
        return SUCCESS;
    }
}
