// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.security;

public final class Permission {
    public static final Permission VIEW = new Permission();
}
