/*
 * Checks that RcclAuthProviderConfig refuses a null settings map with IllegalArgumentException.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import org.junit.Test;

public class RcclAuthProviderConfigTest {

    @Test(expected = IllegalArgumentException.class)
    public void rejectsANullMap() {
        new RcclAuthProviderConfig(null);
    }
}
