// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.spring.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host components by name; the host registers its services here as it starts.
 */
public class ContainerManager {
    private static final Map<String, Object> COMPONENTS = new ConcurrentHashMap<>();

    public static Object getComponent(String name) {
        return COMPONENTS.get(name);
    }

    public static void registerComponent(String name, Object component) {
        COMPONENTS.put(name, component);
    }
}
