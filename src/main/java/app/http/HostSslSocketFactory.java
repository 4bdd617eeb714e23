/*
 * Dialing and naming are split: connectSocket opens a TCP connection to whatever address the
 * client's connection manager passes, possibly a bare IP. It then runs the TLS handshake and
 * checks the certificate, both under the fixed host given to the constructor. Each call builds a
 * fresh SSLSocket from a factory taken once at construction, so one instance serves exactly one
 * host.
 */
package app.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Connects to the address it is given while TLS names the request's host: SNI and the host name
 * check use that host. Certificates are checked against the default SSLContext's trust.
 */
public class HostSslSocketFactory extends SSLSocketFactory {
    private final String host;
    private final javax.net.ssl.SSLSocketFactory factory;

    public HostSslSocketFactory(KeyStore keyStore, String host) throws GeneralSecurityException {
        super(keyStore);
        this.host = host;
        // Read once here, so a later SSLContext.setDefault only affects instances built after it.
        this.factory = SSLContext.getDefault().getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String address, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // When the caller passes no socket, an unconnected one comes from createSocket; the cast
        // holds because that factory makes SSLSockets.
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // A localPort of -1 or 0 becomes 0, which lets the system pick any free port.
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        SSLParameters sslParameters = socket.getSSLParameters();
        // SNI carries host, not address, so a server reached through an IP still picks the
        // certificate for the request's host.
        sslParameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        socket.setSSLParameters(sslParameters);
        // A connection timeout of 0 in params waits without limit.
        socket.connect(new InetSocketAddress(address, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // The handshake is started explicitly so the peer certificate exists before the verifier
        // reads it; TLS failures surface here as IOExceptions.
        socket.startHandshake();
        // Throws when the certificate does not name host, so a mismatched server never gets a
        // request.
        getHostnameVerifier().verify(host, socket);
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String address, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket in TLS; host is passed instead of address, so SNI and
        // the check both use the request's host.
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }
}
