// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.user;

public interface UserManager {
    void alterPassword(User user, String password) throws EntityException;
}
