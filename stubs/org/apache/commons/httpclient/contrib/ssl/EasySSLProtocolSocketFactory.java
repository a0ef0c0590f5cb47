// Stand-in for commons-httpclient contrib's org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory
// (not served in a form that runs on Java 17): an https socket factory that accepts the self-signed certificates of
// the devices' web UI. Used by FirmwareUpgrader.
package org.apache.commons.httpclient.contrib.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    /**
     * Builds a new SSLContext on every call, where the contrib class creates its context once and
     * reuses it; a setup failure becomes an IOException here rather than the contrib class's
     * HttpClientError.
     */
    private static SSLContext context() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return context().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        // Null params give a NullPointerException here; the contrib class throws
        // IllegalArgumentException first.
        int timeout = params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        SocketFactory factory = context().getSocketFactory();
        Socket socket = factory.createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return context().getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return context().getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
