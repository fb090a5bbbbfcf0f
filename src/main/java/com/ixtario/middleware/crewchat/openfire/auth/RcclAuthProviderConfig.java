/*
 * Reads the provider's three settings by key from a string map supplied at construction, and
 * rejects a null map up front. Each getter looks its key up on every call and returns null when
 * the key is absent.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import java.util.Map;

public class RcclAuthProviderConfig {

    private static final String API_URL_PREFIX = "rcclAuthProvider.apiUrlPrefix";

    public static final String APP_KEY = "rcclAuthProvider.appKey";

    private static final String USER_ACCOUNT_ID = "rcclAuthProvider.userAccountIdProperty";

    private Map<String, String> configProperties;

    public RcclAuthProviderConfig(Map<String, String> configProperties) {
        if (configProperties == null) {
            throw new IllegalArgumentException("Configuration properties not defined");
        }
        this.configProperties = configProperties;
    }
    public String getApiUrlPrefix() {
        return configProperties.get(API_URL_PREFIX);
    }

    public String getAppKey() {
        return configProperties.get(APP_KEY);
    }

    /**
     * This returns the name of the user property that holds the external account id, not the id
     * itself.
     */
    public String getUserAccountIdProperty() {
        return configProperties.get(USER_ACCOUNT_ID);
    }

}
