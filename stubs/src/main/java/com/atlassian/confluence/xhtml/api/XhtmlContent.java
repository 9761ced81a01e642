// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

public interface XhtmlContent {
    void handleMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionHandler handler) throws XhtmlException;
}
