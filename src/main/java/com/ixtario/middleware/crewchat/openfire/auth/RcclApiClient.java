/*
 * Checks a guest account against an external HTTP API by sending a GET with the caller's access
 * token and the stored app key as headers. getAccountDetails builds the URL from the configured
 * base URI and reduces the outcome to whether the status was 200. All calls share one lazily built
 * OkHttp client.
 */
package com.ixtario.middleware.crewchat.openfire.auth;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RcclApiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(RcclApiClient.class);

    public static final String HEADER_APP_KEY = "AppKey";

    public static final String HEADER_ACCESS_TOKEN = "Access-Token";

    private String apiUri;

    private String appKey;

    private OkHttpClient httpClient;

    public RcclApiClient(String apiUri, String appKey) {
        this.apiUri = apiUri;
        this.appKey = appKey;
    }

    public String getApiUri() {
        return apiUri;
    }

    public String getAppKey() {
        return appKey;
    }

    public OkHttpClient getHttpClient() {
        // The client is built on the first call with a 15 s connect timeout and a 10 s read
        // timeout. Later calls return the same instance.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build();
        }
        return httpClient;
    }

    /**
     * The path and id are appended to the base URI as given, so base "X" and id "42" become
     * "X/guestAccounts/enriched/42". Network failures surface as IOException.
     */
    public Boolean getAccountDetails(String vdsId, String accessToken) throws IOException {
        StringBuilder url = new StringBuilder(getApiUri());
        url.append("/guestAccounts/enriched/")
           .append(vdsId);

        Request request = new Request.Builder()
                .url(url.toString())
                .addHeader(HEADER_APP_KEY, getAppKey())
                .addHeader(HEADER_ACCESS_TOKEN, accessToken)
                .get()
                .build();

        LOGGER.debug("doing api call to [{}]", url.toString());

        Call call = getHttpClient().newCall(request);
        Response response = call.execute();

        // The body is read here even when debug logging is off, because the argument is evaluated
        // before the call.
        LOGGER.debug("api response: {}", response.body().string());

        // Only status 200 counts as success, so 204, 401 or 404 all yield false.
        return response.code() == 200;
    }
}
