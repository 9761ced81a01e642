// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
