// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

/**
 * The HTTP request that the current thread serves; the host sets it for each request.
 */
public class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
