/*
 * Holds one lazily created, process-wide OkHttp client builder with fixed timeouts, plus a map of
 * parameters that HttpRequest appends to every query. Each HttpRequest build creates its client
 * from this builder, so changes such as withSslConfig apply to requests built after the change.
 */
package org.dalsaren.laboratoryfree.request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientManager {

    private static HttpClientManager instance;

    private OkHttpClient.Builder clientBuilder;

    private Map<String, String> commonParams;

    private HttpClientManager() {
        clientBuilder = new OkHttpClient.Builder();
        // Connecting gives up after 1.5 seconds and reading or writing after 2 seconds; such
        // timeouts reach HttpRequest's retry path as IOExceptions.
        clientBuilder.connectTimeout(1500L, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(2000L, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(2000L, TimeUnit.MILLISECONDS);

        commonParams = new HashMap<>();
    }

    public static HttpClientManager getInstance() {
        if (instance == null) {
            instance = new HttpClientManager();
        }
        return instance;
    }

    public OkHttpClient.Builder getClientBuilder() {
        return clientBuilder;
    }

    public Map<String, String> getCommonParams() {
        return commonParams;
    }

    public HttpClientManager withSslConfig() {
        clientBuilder
                .sslSocketFactory(SslConfig.sslSocketFactory, SslConfig.trustManager)
                .hostnameVerifier(SslConfig.hostnameVerifier);
        return this;
    }
}
