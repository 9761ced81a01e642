// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.core.filters.ServletContextThreadLocal;

import java.util.HashMap;
import java.util.Map;

public class MacroUtils {
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        if (ServletContextThreadLocal.getRequest() != null) {
            context.put("req", ServletContextThreadLocal.getRequest());
        }
        return context;
    }
}
