// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.user;

public interface UserVerificationTokenManager {
    boolean hasValidUserToken(String userName, UserVerificationTokenType tokenType, String token);

    void clearToken(String userName, UserVerificationTokenType tokenType);
}
