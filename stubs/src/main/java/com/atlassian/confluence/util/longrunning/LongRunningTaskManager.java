// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.user.User;

public interface LongRunningTaskManager {
    LongRunningTaskId startLongRunningTask(User user, ConfluenceAbstractLongRunningTask task);
}
