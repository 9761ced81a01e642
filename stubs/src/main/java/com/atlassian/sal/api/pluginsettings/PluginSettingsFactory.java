// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();
}
