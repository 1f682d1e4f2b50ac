/*
 * Builds a trust manager and a TLS socket factory once, when the class loads, from the platform's
 * default trust store, and keeps the default hostname verifier beside them.
 */
package org.dalsaren.laboratoryfree.request;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings handed to the shared OkHttpClient.Builder: the platform's default trust store and
 * hostname check.
 */
class SslConfig {

    static final X509TrustManager trustManager;

    static final SSLSocketFactory sslSocketFactory;

    static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    static {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            factory.init((KeyStore) null);
            trustManager = (X509TrustManager) factory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure aborts class initialisation, so the first use of SslConfig then
            // fails with ExceptionInInitializerError.
            throw new IllegalStateException(e);
        }
    }
}
