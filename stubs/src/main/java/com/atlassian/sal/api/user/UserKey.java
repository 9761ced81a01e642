// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {
    private final String stringValue;

    public UserKey(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserKey && Objects.equals(stringValue, ((UserKey) other).stringValue);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(stringValue);
    }
}
