// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
