// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}
