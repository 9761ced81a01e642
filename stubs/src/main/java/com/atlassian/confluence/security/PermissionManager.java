// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    Object TARGET_APPLICATION = new Object();

    boolean hasPermission(User user, Permission permission, Object target);
}
