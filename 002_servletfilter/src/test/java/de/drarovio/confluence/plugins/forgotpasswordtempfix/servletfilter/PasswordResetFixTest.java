/*
 * Drives the stub host's password-reset form over HTTP, checking that a wrong token leaves the
 * password alone and that a valid token changes it, redirects to login and is then used up.
 */
package de.drarovio.confluence.plugins.forgotpasswordtempfix.servletfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.host.HostClient;

class PasswordResetFixTest {

    private static HttpResponse<String> reset(HostClient client, String token) throws Exception {
        // Every reset uses the same user and new password, so only the token differs between
        // calls.
        String form = "username=user&newPassword=secret2&token=" + token;
        return client.send("POST", "/resetuserpassword.action", null, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void wrongTokenChangesNothingAndValidTokenResetsThePassword() throws Exception {
        try (HostClient client = new HostClient()) {
            String token = client.host.getUsers().forgotPassword("user");
            assertNotNull(token);

            assertEquals(200, reset(client, "wrong").statusCode());
            assertNotNull(client.host.getUsers().authenticate("user", "user"));

            HttpResponse<String> response = reset(client, token);
            assertEquals(302, response.statusCode());
            // The scheme and host are stripped, so an absolute or a relative Location both compare
            // equal to /login.action.
            assertEquals("/login.action", response.headers().firstValue("Location").orElse("").replaceAll("^https?://[^/]+", ""));
            assertEquals("user", client.host.getUsers().authenticate("user", "secret2").getName());
            assertEquals(200, reset(client, token).statusCode(), "the token is cleared");
        }
    }
}
