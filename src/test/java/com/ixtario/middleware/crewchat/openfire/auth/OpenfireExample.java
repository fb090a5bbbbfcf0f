/*
 * Brings up just enough of Openfire in one JVM to run RcclAuthProvider through AuthFactory. start
 * makes a temporary home whose openfire.xml selects the embedded connection provider, creates the
 * three tables, stores the domain and provider settings as Jive properties and then constructs
 * XMPPServer. addUser relies on the UserManager that start brings up, so it must come after start.
 * main runs the arguments through both steps and creates every user=accountId user before it tries
 * any user:password login.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.auth.AuthFactory;
import org.jivesoftware.openfire.user.User;
import org.jivesoftware.openfire.user.UserManager;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.StringUtils;

/**
 * Does Openfire's part in running RcclAuthProvider, and no more: an Openfire home with the embedded
 * database and the tables these jobs touch, the settings, the users, and an XMPPServer in setup
 * mode. Each login then goes through AuthFactory, as Openfire's SASL does. The tests use start and
 * addUser too; Openfire allows one start per JVM.
 *
 * Run: OpenfireExample apiUrlPrefix appKey [user=accountId ...] [user:password ...]
 */
public class OpenfireExample {

    /**
     * The xmpp.domain value: in the tests a login ending in this domain is accepted, and one
     * naming another domain is refused.
     */
    public static final String DOMAIN = "example.org";

    /**
     * The user property name that addUser writes and that start passes to the provider as
     * rcclAuthProvider.userAccountIdProperty, so both sides agree on where the account id lives.
     */
    public static final String ACCOUNT_ID_PROPERTY = "rcclAccountId";

    /**
     * The tables, with the columns that Openfire's own SQL for them names.
     */
    private static final String[] TABLES = {
        "CREATE TABLE ofProperty (name VARCHAR(100) PRIMARY KEY, propValue VARCHAR(4000), encrypted INTEGER)",
        "CREATE TABLE ofUser (username VARCHAR(64) PRIMARY KEY, storedKey VARCHAR(32), serverKey VARCHAR(32),"
                + " salt VARCHAR(32), iterations INTEGER, name VARCHAR(100), email VARCHAR(100),"
                + " creationDate CHAR(15), modificationDate CHAR(15))",
        "CREATE TABLE ofUserProp (username VARCHAR(64), name VARCHAR(100), propValue VARCHAR(4000),"
                + " PRIMARY KEY (username, name))"
    };

    /**
     * Makes the Openfire home and its tables, sets the settings and starts Openfire in setup mode.
     */
    public static void start(String apiUrlPrefix, String appKey) throws Exception {
        Path home = Files.createTempDirectory("openfire");
        Files.createDirectory(home.resolve("conf"));
        Files.write(home.resolve("conf/openfire.xml"), ("<jive><connectionProvider><className>"
                + "org.jivesoftware.database.EmbeddedConnectionProvider</className></connectionProvider></jive>")
                .getBytes(StandardCharsets.UTF_8));
        // This must happen before DbConnectionManager.getConnection below, which finds its
        // connection provider in conf/openfire.xml under this home.
        JiveGlobals.setHomeDirectory(home.toString());
        System.setProperty("openfireHome", home.toString());
        // The tables are plain CREATE TABLE statements with no IF NOT EXISTS, which works only
        // because each call gets a fresh temporary home; try-with-resources closes the statement
        // and connection before the settings are written.
        try (Connection connection = DbConnectionManager.getConnection();
                Statement statement = connection.createStatement()) {
            for (String table : TABLES) {
                statement.execute(table);
            }
        }
        // The settings come after the tables because JiveGlobals keeps its properties in
        // ofProperty; provider.auth.className is what makes AuthFactory load RcclAuthProvider.
        JiveGlobals.setProperty("xmpp.domain", DOMAIN);
        JiveGlobals.setProperty("provider.auth.className", RcclAuthProvider.class.getName());
        JiveGlobals.setProperty("rcclAuthProvider.apiUrlPrefix", apiUrlPrefix);
        JiveGlobals.setProperty("rcclAuthProvider.appKey", appKey);
        JiveGlobals.setProperty("rcclAuthProvider.userAccountIdProperty", ACCOUNT_ID_PROPERTY);
        // This comes last so the server starts with every setting above already stored; the
        // instance is not kept, and later calls reach Openfire through static accessors such as
        // UserManager.getInstance and AuthFactory.
        new XMPPServer();
    }

    /**
     * Makes an Openfire user, as an admin would, carrying the account id unless it is null.
     */
    public static void addUser(String username, String accountId) throws Exception {
        // createUser needs a password, so it gets a random one; in the tests logins succeed with
        // the API token, never with this stored password, and name and email stay null.
        User user = UserManager.getInstance().createUser(username, StringUtils.randomString(8), null, null);
        // A null account id leaves the user with no property; the test user "nobody" is made this
        // way and its login is refused.
        if (accountId != null) {
            user.getProperties().put(ACCOUNT_ID_PROPERTY, accountId);
        }
    }

    /**
     * Starts Openfire, makes the users, then prints a verdict for each login.
     */
    public static void main(String[] args) throws Exception {
        start(args[0], args[1]);
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps any later '=' in the account id, so "bob=10=01" gives "10=01";
            // the ':' check skips a login such as "bob:x=y", whose part before '=' is "bob:x".
            String[] user = args[i].split("=", 2);
            if (user.length == 2 && !user[0].contains(":")) {
                addUser(user[0], user[1]);
            }
        }
        for (int i = 2; i < args.length; i++) {
            // The mirror of the first loop: "a=b:c" splits to "a=b" and "c" and is skipped for the
            // '=', while "bob:tok=en" is a login with password "tok=en"; an argument with neither
            // sign is ignored by both loops.
            String[] login = args[i].split(":", 2);
            if (login.length == 2 && !login[0].contains("=")) {
                try {
                    // Any exception counts as refused, so an unreachable API (ConnectionException)
                    // and a wrong token (UnauthorizedException) print the same way, told apart
                    // only by e's text.
                    AuthFactory.authenticate(login[0], login[1]);
                    System.out.println("login '" + login[0] + "': accepted");
                } catch (Exception e) {
                    System.out.println("login '" + login[0] + "': refused, " + e);
                }
            }
        }
        System.exit(0);
    }
}
