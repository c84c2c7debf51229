/*
 * Wraps another SSLSocketFactory so that every SSL socket it creates has only TLS 1.2 enabled.
 * Cipher-suite queries and socket creation are forwarded unchanged to the delegate. Each of the
 * five createSocket overloads then replaces the enabled protocols when the returned socket is an
 * SSLSocket.
 */
package com.jalvolia.zoom.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class TlsSocketFactory extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole list, so every other protocol version is turned off.
     * A socket that doesn't support TLSv1.2 makes that call throw IllegalArgumentException.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.2"};

    private final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        final Socket socket = delegate.createSocket(s, host, port, autoClose);
        // Sockets from the delegate that are not SSLSocket instances are returned unchanged.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        final Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        final Socket socket = delegate.createSocket(host, port, localHost, localPort);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        final Socket socket = delegate.createSocket(host, port);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        final Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }

}
