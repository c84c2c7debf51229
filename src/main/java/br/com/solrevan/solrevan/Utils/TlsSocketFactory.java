/*
 * Wraps another SSL socket factory and, for every socket it creates, turns on TLSv1.2 as the only
 * enabled protocol. Each of the five createSocket overloads hands its arguments to the wrapped
 * factory and passes the result through patch, while the cipher suite queries are forwarded
 * unchanged.
 */
package br.com.solrevan.solrevan.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps an SSLSocketFactory so that every created SSL socket only has TLSv1.2 enabled.
 */

public class TlsSocketFactory extends SSLSocketFactory
{
    private final String[] mEnabledProtocols;
    public static final String TLS_V12 = "TLSv1.2";

    /**
     * All socket creation goes through this wrapped factory; this class only changes the protocols
     * enabled on what it returns.
     */
    final SSLSocketFactory delegate;

    public TlsSocketFactory(SSLSocketFactory base)
    {
        this.delegate = base;
        mEnabledProtocols = new String[] { TLS_V12 };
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
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Sockets that are not SSLSocket come back untouched. setEnabledProtocols replaces the whole
     * list, so every other protocol the delegate enabled is turned off.
     */
    private Socket patch(Socket s) {
        if (s instanceof SSLSocket) {
            ((SSLSocket) s).setEnabledProtocols(mEnabledProtocols);
        }
        return s;
    }

}
