/*
 * Checks getAccountDetails against MockWebServer, which serves the queued responses in order: the
 * first call gets 200 and returns true, the second gets 204 and returns false, and after shutdown
 * nothing answers, so the call throws IOException.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class RcclApiClientTest {

    @Test
    public void trueOnlyFor200AndIOExceptionWhenNothingAnswers() throws Exception {
        MockWebServer api = new MockWebServer();
        api.enqueue(new MockResponse().setResponseCode(200));
        api.enqueue(new MockResponse().setResponseCode(204));
        RcclApiClient client = new RcclApiClient(api.url("/v1").toString(), "key");
        assertTrue(client.getAccountDetails("42", "token"));
        assertFalse(client.getAccountDetails("42", "token"));
        api.shutdown();
        assertThrows(IOException.class, () -> client.getAccountDetails("42", "token"));
    }
}
