// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {
}
