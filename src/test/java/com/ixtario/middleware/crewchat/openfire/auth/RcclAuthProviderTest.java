/*
 * Runs RcclAuthProvider inside a started Openfire, with MockWebServer standing in for the account
 * API, and drives it only through AuthFactory's static calls. The @BeforeClass hook starts the
 * API, then starts Openfire pointed at it, then adds bob with account 1001 and nobody with none.
 * Every test shares that one server and those users.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.jivesoftware.openfire.auth.AuthFactory;
import org.jivesoftware.openfire.auth.ConnectionException;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logins and password management through Openfire's AuthFactory, as Openfire loads the provider.
 */
public class RcclAuthProviderTest {

    /**
     * This is static so that one dispatcher and one Openfire serve all the tests; it is never shut
     * down.
     */
    private static final MockWebServer API = new MockWebServer();

    /**
     * Starts Openfire with the API played by MockWebServer: 200 only for account 1001's request
     * with the right app key and token, a dropped connection for the token "no-answer", else 401.
     */
    @BeforeClass
    public static void startOpenfire() throws Exception {
        API.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The token is checked before the path, so "no-answer" drops the connection for
                // any user; the provider then throws ConnectionException, not
                // UnauthorizedException.
                if ("no-answer".equals(request.getHeader("Access-Token"))) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                // The path must match exactly, so any other account id or prefix gets 401.
                boolean right = "/v1/guestAccounts/enriched/1001".equals(request.getPath())
                        && "test-key".equals(request.getHeader("AppKey"))
                        && "token-1001".equals(request.getHeader("Access-Token"));
                return new MockResponse().setResponseCode(right ? 200 : 401);
            }
        });
        API.start();
        // Openfire is given the mock's /v1 URL as its prefix, so bob's login arrives as
        // /v1/guestAccounts/enriched/1001.
        OpenfireExample.start(API.url("/v1").toString(), "test-key");
        OpenfireExample.addUser("bob", "1001");
        OpenfireExample.addUser("nobody", null);
    }

    @Test
    public void loginAcceptedAsBareNameAndWithTheServerDomain() throws Exception {
        AuthFactory.authenticate("bob", "token-1001");
        // This shows that surrounding spaces, capital letters and the server's own domain do not
        // keep the name from matching bob.
        AuthFactory.authenticate(" Bob@EXAMPLE.org ", "token-1001");
    }

    @Test
    public void loginRefused() {
        // The cases, in order: a wrong token (401), a foreign domain, carol with no Openfire user,
        // nobody with no account id, and an empty username or empty password.
        assertRefused("bob", "token-1002");
        assertRefused("bob@other.org", "token-1001");
        assertRefused("carol", "token-1001");
        assertRefused("nobody", "token-1001");
        assertRefused("", "token-1001");
        assertRefused("bob", "");
        assertThrows(ConnectionException.class, () -> AuthFactory.authenticate("bob", "no-answer"));
    }

    @Test
    public void passwordsCannotBeReadOrSet() {
        // The provider keeps no passwords, so reading or setting one throws, and neither password
        // retrieval nor SCRAM is offered.
        assertThrows(UnsupportedOperationException.class, () -> AuthFactory.getPassword("bob"));
        assertThrows(UnsupportedOperationException.class, () -> AuthFactory.setPassword("bob", "new"));
        assertFalse(AuthFactory.supportsPasswordRetrieval());
        assertFalse(AuthFactory.supportsScram());
    }

    private static void assertRefused(String username, String password) {
        // The username:password message names the failing case, for example "bob:" for the empty
        // password.
        assertThrows(username + ":" + password, UnauthorizedException.class,
                () -> AuthFactory.authenticate(username, password));
    }
}
