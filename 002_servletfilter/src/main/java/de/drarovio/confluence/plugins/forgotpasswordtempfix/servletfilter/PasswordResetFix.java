/*
 * Servlet filter that completes a password reset itself instead of passing the request on. It
 * reads the username, newPassword and token request parameters and checks the token with the
 * verification token manager. If the token is valid, it changes the password through the user
 * manager, clears the token and redirects to the login page. The three collaborators arrive by
 * constructor injection and are only read afterwards.
 */
package de.drarovio.confluence.plugins.forgotpasswordtempfix.servletfilter;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.UserVerificationTokenManager;
import com.atlassian.confluence.user.UserVerificationTokenType;
import com.atlassian.crowd.exception.runtime.CrowdRuntimeException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.UserManager;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordResetFix implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(PasswordResetFix.class);

    /**
     * Host components are imported through the Spring scanner annotations, so the plugin uses the
     * application's own token, user lookup and password services.
     */
    @ComponentImport
    private final UserVerificationTokenManager userVerificationTokenManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final UserManager userManager;

    @Inject
    public PasswordResetFix(UserVerificationTokenManager userVerificationTokenManager,
                            UserAccessor userAccessor,
                            UserManager userManager) {
        this.userVerificationTokenManager = userVerificationTokenManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    // Handles the reset request itself; the filter chain is not continued.
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // All three parameters are passed on as read, without any null or empty check here.
        String username = servletRequest.getParameter("username");
        String newPassword = servletRequest.getParameter("newPassword");
        String token = servletRequest.getParameter("token");
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // When the token check fails, the only action is an error log entry.
        if (!userVerificationTokenManager.hasValidUserToken(username, UserVerificationTokenType.PASSWORD_RESET, token)) {
            LOG.error("reset password error invalid token");
        } else {
            ConfluenceUser user = userAccessor.getUserByName(username);
            try {
                userManager.alterPassword(user, newPassword);
                // The token is cleared only after alterPassword returns, so a failed change leaves
                // the token in place for another attempt.
                userVerificationTokenManager.clearToken(username, UserVerificationTokenType.PASSWORD_RESET);
                // The redirect target includes the context path, so a context of "/wiki" gives
                // "/wiki/login.action".
                response.sendRedirect(request.getContextPath() + "/login.action");
            } catch (EntityException ee) {
                LOG.error("password change error", ee);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (CrowdRuntimeException e) {
                // Only the root cause message is logged for Crowd errors, not the full stack
                // trace.
                String rootCause = ExceptionUtils.getRootCauseMessage(e);
                LOG.error("Failed to update user password {}", rootCause);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    @Override
    public void destroy() {

    }
}
