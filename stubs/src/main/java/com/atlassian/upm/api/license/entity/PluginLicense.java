// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<String> getError();
}
