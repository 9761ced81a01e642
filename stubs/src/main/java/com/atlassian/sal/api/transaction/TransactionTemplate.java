// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
