/*
 * Wraps another SSLSocketFactory so that each SSLSocket it creates has its enabled protocols
 * narrowed to the supported ones that do not have "SSL" in their name. The constructor builds the
 * protocol list, and below Lollipop a cipher suite list, by probing a socket from the platform
 * default factory rather than from the delegate. Each createSocket overload delegates and then
 * passes the result through upgradeTLS, while cipher suite queries are answered by the delegate
 * unchanged.
 */
package com.brasavel.minio.client;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TLSSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    /**
     * Both stay null if the probe socket is null, and cipherSuites also stays null on Lollipop and
     * later; upgradeTLS then leaves those settings untouched.
     */
    private String[] protocols;
    private String[] cipherSuites;

    public TLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
        try {
            SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            if (socket != null) {
                List<String> protocolList = new LinkedList<>();
                for (String protocol : socket.getSupportedProtocols()) {
                    // The match ignores case, so names such as "SSLv3" and "SSLv2Hello" are
                    // dropped while "TLSv1.2" is kept.
                    if (!protocol.toUpperCase().contains("SSL")) {
                        protocolList.add(protocol);
                    }
                }
                protocols = protocolList.toArray(new String[protocolList.size()]);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // Keep the supported preferred suites and add all currently enabled ones.
                    List<String> preferredCipherSuites = Arrays.asList("TLS_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                            "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
                            "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                            "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"
                    );
                    List<String> supportedCipherSuites = Arrays.asList(socket.getSupportedCipherSuites());
                    // Keeps only the preferred suites that the probe socket supports, then adds
                    // every suite it already enables; the HashSet removes duplicates and gives no
                    // fixed order. A preferred suite that is unsupported is dropped, while an
                    // enabled suite missing from the preferred list is still included.
                    Set<String> cipherSuitesSet = new HashSet<>(preferredCipherSuites);
                    cipherSuitesSet.retainAll(supportedCipherSuites);
                    cipherSuitesSet.addAll(new HashSet<>(Arrays.asList(socket.getEnabledCipherSuites())));
                    cipherSuites = cipherSuitesSet.toArray(new String[cipherSuitesSet.size()]);
                }
            }
        } catch (IOException e) {
            // An IOException from creating the probe socket aborts construction as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return upgradeTLS(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return upgradeTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return upgradeTLS(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return upgradeTLS(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return upgradeTLS(delegate.createSocket(address, port, localAddress, localPort));
    }

    private Socket upgradeTLS(Socket socket) {
        // Sockets that are not SSLSocket are returned unchanged. Cipher suites are applied only
        // below Lollipop and only when the constructor built a list.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            if (protocols != null) {
                sslSocket.setEnabledProtocols(protocols);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && cipherSuites != null) {
                sslSocket.setEnabledCipherSuites(cipherSuites);
            }
        }
        return socket;
    }
}
