/*
 * Authenticates chat users by asking the external account API whether the supplied password is
 * accepted as an access token for the account linked to the user. authenticate normalizes the
 * username and looks up the existing local user. It then reads the external account id from a user
 * property whose name comes from configuration, and passes it to the API client. Failures map to
 * UnauthorizedException, or to ConnectionException for network errors. Password retrieval,
 * password setting and SCRAM are not supported, so those methods throw or return false.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import java.io.IOException;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.AuthProvider;
import org.jivesoftware.openfire.auth.ConnectionException;
import org.jivesoftware.openfire.auth.InternalUnauthenticatedException;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserAlreadyExistsException;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.JiveProperties;
import org.jivesoftware.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RcclAuthProvider implements AuthProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(RcclAuthProvider.class);

    private RcclAuthProviderConfig authProviderConfig;

    private RcclApiClient apiClient;

    /**
     * The API URL prefix and app key are copied into the client once, so later changes to those
     * properties are not seen by this instance. The account-id property name is still read from
     * the live map on each call.
     */
    public RcclAuthProvider() {
        JiveProperties jiveProperties = JiveProperties.getInstance();
        authProviderConfig = new RcclAuthProviderConfig(jiveProperties);
        apiClient = new RcclApiClient(authProviderConfig.getApiUrlPrefix(), authProviderConfig.getAppKey());
    }

    @Override
    public void authenticate(String username, String password) throws UnauthorizedException, ConnectionException, InternalUnauthenticatedException {

        LOGGER.debug("trying to getAccountDetails user [{}]", username);

        // Null or empty credentials are rejected before any lookup or network call.
        if (username == null || password == null || password.isEmpty() || username.isEmpty()) {
            throw new UnauthorizedException();
        }

        // "Bob@host " becomes "bob" when host is the server's XMPP domain; any other domain fails
        // here.
        username = validateXMPPDomain(username);

        UserManager userManager = UserManager.getInstance();

        try {
            // The user must already exist locally; otherwise the UserNotFoundException becomes an
            // UnauthorizedException below.
            User user = userManager.getUser(username);
            String vdsId = user.getProperties().get(authProviderConfig.getUserAccountIdProperty());
            if (vdsId == null || vdsId.isEmpty()) {
                throw new UnauthorizedException();
            }

            // The password is sent as the API access token, and any non-200 answer rejects the
            // login.
            if (!apiClient.getAccountDetails(vdsId, password))
                throw new UnauthorizedException();

            // authenticated; make sure the account exists in openfire
            createUser(username);
        } catch (UserNotFoundException e) {
            throw new UnauthorizedException(e);
        } catch (IOException e) {
            // A transport failure is reported as ConnectionException, so the caller can tell it
            // apart from bad credentials.
            LOGGER.error("error while trying to getAccountDetails user: " + username, e);
            throw new ConnectionException(e);
        } catch (Exception e) {
            // This also catches the UnauthorizedExceptions thrown inside this try, so those are
            // logged at error level and rethrown wrapped in a new UnauthorizedException.
            LOGGER.error("error while trying to getAccountDetails user: " + username, e);
            throw new UnauthorizedException(e);
        }
    }

    private String validateXMPPDomain(String username) throws UnauthorizedException {
        // The name is split at the first '@', and the part after it must equal the server domain
        // exactly. A bare name is only trimmed and lowercased.
        username = username.trim().toLowerCase();
        if (username.contains("@")) {
            // Check that the specified domain matches the server's domain.
            int index = username.indexOf("@");
            String domain = username.substring(index + 1);
            if (domain.equals(XMPPServer.getInstance().getServerInfo().getXMPPDomain())) {
                username = username.substring(0, index);
            } else {
                // Unknown domain. Return authentication failed.
                throw new UnauthorizedException();
            }
        }
        return username;
    }

    /**
     * Ensures a local account exists. A new account gets a random 8-character password, which this
     * provider never checks, since authentication goes through the API.
     */
    protected void createUser(String username) {
        UserManager userManager = UserManager.getInstance();
        try {
            userManager.getUser(username);
        }
        catch (UserNotFoundException ee) {
            try {

                LOGGER.debug("Automatically creating new user account for " + username);
                // If another caller creates the same user first, the resulting
                // UserAlreadyExistsException is ignored, because the account then exists as
                // required.
                UserManager.getUserProvider().createUser(username, StringUtils.randomString(8), null, null);
            }
            catch (UserAlreadyExistsException eee) {
                // That's ok, ignore.
            }
        }
    }

    @Override
    public String getPassword(String username) throws UserNotFoundException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Passwords are one-way hashed and cannot be recovered");
    }

    @Override
    public void setPassword(String username, String password) throws UserNotFoundException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Passwords are managed by external system and cannot be set");
    }

    @Override
    public boolean supportsPasswordRetrieval() {
        return false;
    }

    /**
     * Returning false here matches the SCRAM getters below, which all throw, so no salt,
     * iterations or keys are ever offered.
     */
    @Override
    public boolean isScramSupported() {
        return false;
    }

    @Override
    public String getSalt(String username) throws UnsupportedOperationException, UserNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getIterations(String username) throws UnsupportedOperationException, UserNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getServerKey(String username) throws UnsupportedOperationException, UserNotFoundException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getStoredKey(String username) throws UnsupportedOperationException, UserNotFoundException {
        throw new UnsupportedOperationException();
    }
}
