/*
 * Wraps the socket factory of a freshly initialised TLS SSLContext and limits each socket it
 * creates to TLS 1.1 and 1.2. HttpDownload installs it on connections below API 21. Every
 * createSocket overload delegates to the wrapped factory and passes the result through enableTls.
 */
package com.evdarix.lib.mlkc.utilities.download;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext instance = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        instance.init(null, null, null);
        this.delegate = instance.getSocketFactory();
    }

    /**
     * Cipher suites pass straight through; only the enabled protocols differ from the wrapped
     * factory.
     */
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    public Socket createSocket() throws IOException {
        return enableTls(this.delegate.createSocket());
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTls(this.delegate.createSocket(socket, host, port, autoClose));
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return enableTls(this.delegate.createSocket(host, port));
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(this.delegate.createSocket(host, port));
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
    }

    // Turns on TLS 1.1 and 1.2, which older Android versions leave disabled
    private Socket enableTls(Socket socket) {
        // Sockets that are not SSLSockets are returned unchanged. setEnabledProtocols replaces the
        // whole list, so any other protocol is switched off, and it throws
        // IllegalArgumentException if the platform lacks either name.
        if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }
}
