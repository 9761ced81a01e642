// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.xhtml.api;

public interface MacroDefinitionHandler {
    void handle(MacroDefinition macroDefinition);
}
