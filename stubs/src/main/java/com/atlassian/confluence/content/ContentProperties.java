// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {
    private final Map<String, Long> longProperties = new ConcurrentHashMap<>();

    public void setLongProperty(String name, long value) {
        longProperties.put(name, value);
    }

    public long getLongProperty(String name, long defaultValue) {
        return longProperties.getOrDefault(name, defaultValue);
    }
}
