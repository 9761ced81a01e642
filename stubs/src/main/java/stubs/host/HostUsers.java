// Stand-in for Confluence's users: a system administrator and a plain user, their passwords,
// password reset tokens and view permissions.
package stubs.host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserVerificationTokenManager;
import com.atlassian.confluence.user.UserVerificationTokenType;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostUsers implements UserManager, UserAccessor, com.atlassian.user.UserManager, UserVerificationTokenManager, PermissionManager {
    private static final Logger log = LoggerFactory.getLogger(HostUsers.class);
    public static final String ADMIN = "admin";
    private final Map<String, HostUser> users = new ConcurrentHashMap<>();
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public HostUsers(String adminPassword, String userPassword) {
        users.put(ADMIN, new HostUser(ADMIN, adminPassword));
        users.put("user", new HostUser("user", userPassword));
    }

    /**
     * The user with that name and password, or null.
     */
    public ConfluenceUser authenticate(String name, String password) {
        HostUser user = name == null ? null : users.get(name);
        return user != null && user.password.equals(password) ? user : null;
    }

    /**
     * Issues a PASSWORD_RESET token and writes it to the log, in place of an e-mail. Returns the
     * token, or null for an unknown user.
     */
    public String forgotPassword(String name) {
        if (name == null || !users.containsKey(name)) {
            return null;
        }
        String token = HexFormat.of().formatHex(random.generateSeed(16));
        resetTokens.put(name, token);
        log.info("Password reset token for {}: {}", name, token);
        return token;
    }

    @Override
    public UserProfile getRemoteUser() {
        return (HostUser) AuthenticatedUserThreadLocal.get();
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return getRemoteUser();
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return new UserKey(ADMIN).equals(userKey);
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : users.get(name);
    }

    @Override
    public void alterPassword(User user, String password) throws EntityException {
        if (user == null || !users.containsKey(user.getName())) {
            throw new EntityException("No such user");
        }
        users.get(user.getName()).password = password;
    }

    @Override
    public boolean hasValidUserToken(String userName, UserVerificationTokenType tokenType, String token) {
        // The token type is ignored here, as in clearToken: each user holds at most one token, and
        // a newer one replaces the older.
        return userName != null && token != null && token.equals(resetTokens.get(userName));
    }

    @Override
    public void clearToken(String userName, UserVerificationTokenType tokenType) {
        resetTokens.remove(userName);
    }

    /**
     * VIEW on a page that is not deleted is granted to anyone, VIEW on the application to a
     * signed-in user.
     */
    @Override
    public boolean hasPermission(User user, Permission permission, Object target) {
        if (target == TARGET_APPLICATION) {
            return user != null;
        }
        // Any other permission or target is refused, the administrator included, whereas
        // Confluence decides by global and space permissions.
        return permission == Permission.VIEW && target instanceof ContentEntityObject && !((ContentEntityObject) target).isDeleted();
    }

    private static class HostUser implements ConfluenceUser, UserProfile {
        private final String name;
        private volatile String password;

        HostUser(String name, String password) {
            this.name = name;
            this.password = password;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UserKey getUserKey() {
            return new UserKey(name);
        }
    }
}
