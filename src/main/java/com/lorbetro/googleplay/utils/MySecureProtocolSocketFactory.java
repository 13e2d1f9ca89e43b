/*
 * Supplies commons-httpclient with TLS sockets from one SSLContext whose trust manager runs no
 * checks, so the handshake completes whatever certificate chain the server presents. Every
 * createSocket overload takes that context from getSSLContext, which builds it on first use and
 * returns the same one afterwards.
 */
package com.lorbetro.googleplay.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/** Accepts the server's certificate, so that the game's HTTPS servers, self-signed ones too, are reached. */
public class MySecureProtocolSocketFactory implements SecureProtocolSocketFactory {
    /**
     * Null until the first socket is asked for, then shared by every socket this instance makes.
     */
    private SSLContext sslContext;

    /**
     * Synchronized so that two threads asking for their first socket at once build a single
     * context; a GeneralSecurityException from the TLS provider is wrapped in IOException, the
     * only checked exception the createSocket methods declare.
     */
    private synchronized SSLContext getSSLContext() throws IOException {
        if (sslContext == null) {
            TrustManager trustAll = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, null);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return sslContext;
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // autoClose decides whether closing the returned TLS socket also closes the given, already
        // connected socket.
        return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        // Created unconnected so that the timeout from params can be passed to connect, which the
        // other overloads cannot do.
        Socket socket = getSSLContext().getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        // A timeout of 0, also used when params is null, makes connect wait without limit.
        socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
        return socket;
    }
}
