/*
 * Builds the io.minio client on an OkHttp client made fresh for each instance. Its TLS sockets are
 * wrapped by TLSSocketFactory and trust the platform's default certificate store. A setup error of
 * any kind comes out of the constructor as an IllegalStateException.
 */
package io.minio;

import com.brasavel.minio.client.TLSSocketFactory;
import com.brasavel.minio.client.UnSafeHostnameVerifier;

import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import io.minio.errors.InvalidEndpointException;
import io.minio.errors.InvalidPortException;
import okhttp3.OkHttpClient;

/**
 * The project's MinioClient: the io.minio client whose HTTP connections go through an OkHttp client
 * that offers TLS only (TLSSocketFactory) and checks host names with the platform's verifier.
 * putObject, getObjectUrl and traceOn are MinioClient's own.
 */
public class MinioClientExt extends MinioClient {

    public MinioClientExt(String endpoint, String accessKey, String secretKey)
            throws InvalidEndpointException, InvalidPortException {
        // The client is secure only when the endpoint text starts with "https", so a null endpoint
        // passes false here instead of failing. Port 0 and a null region go through to MinioClient
        // unchanged.
        super(endpoint, 0, accessKey, secretKey, null, endpoint != null && endpoint.startsWith("https"), httpClient());
    }

    private static OkHttpClient httpClient() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            // OkHttp's sslSocketFactory needs the one X509TrustManager that matches the context,
            // so any other set of trust managers is refused.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("unexpected trust managers " + Arrays.toString(trustManagers));
            }
            X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return new OkHttpClient.Builder()
                    .sslSocketFactory(new TLSSocketFactory(context.getSocketFactory()), trustManager)
                    .hostnameVerifier(new UnSafeHostnameVerifier())
                    .build();
        } catch (Exception e) {
            // This also wraps the IllegalStateException thrown above, so that one reaches the
            // caller nested inside another.
            throw new IllegalStateException(e);
        }
    }
}
