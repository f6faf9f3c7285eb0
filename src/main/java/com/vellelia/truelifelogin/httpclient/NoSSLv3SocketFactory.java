/*
 * Gives TLSSocketFactory a second name in this package; all behaviour comes from the parent, which
 * receives the wrapped factory.
 */
package com.vellelia.truelifelogin.httpclient;

import com.brasavel.minio.client.TLSSocketFactory;

import javax.net.ssl.SSLSocketFactory;

/**
 * The sign-in library's name for TLSSocketFactory: wraps an SSLSocketFactory so that none of the
 * sockets it makes can speak SSLv3.
 */
public class NoSSLv3SocketFactory extends TLSSocketFactory {

    public NoSSLv3SocketFactory(SSLSocketFactory delegate) {
        super(delegate);
    }
}
