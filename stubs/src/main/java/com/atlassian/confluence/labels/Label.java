// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.labels;

public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getDisplayTitle() {
        return name;
    }
}
