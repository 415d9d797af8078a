/*
 * Makes a self-signed certificate for one host name and builds a server SSLContext that presents
 * it and a client SSLContext that trusts only it. It also runs a minimal CONNECT proxy on
 * loopback. The test must call tunnelTo() before a client connects. Each accepted connection has
 * its request header skipped and is answered with 200, and two daemon pipe threads then copy bytes
 * in each direction. close() stops new connections.
 */
package com.quaronia.nicecertmanager;

import com.nortevia.xecure.TestPki;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The test machine's network for an https server the code names: a certificate for that host
 * that the test trusts, and an https proxy on 127.0.0.1 whose CONNECT tunnels lead to the local
 * stand-in server, whatever host is asked for.
 */
final class TlsTestNetwork implements AutoCloseable {
    final SSLContext serverContext;
    final SSLContext clientContext;
    private final ServerSocket proxy;
    /**
     * This field is volatile because the test thread writes it and the acceptor thread reads it.
     */
    private volatile int targetPort;

    TlsTestNetwork(String host) throws Exception {
        KeyPair keys = TestPki.keys();
        long now = System.currentTimeMillis();
        // Subject and issuer are the same name, so the certificate signs itself. It has serial 1
        // and is valid from TestPki.DAY before now to TestPki.DAY after.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + host), BigInteger.ONE,
                new Date(now - TestPki.DAY), new Date(now + TestPki.DAY), new X500Name("CN=" + host), keys.getPublic());
        // The dNSName entry lets https host-name verification accept the certificate for this
        // host.
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore, which must happen before any entries are
        // set.
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), "pw".toCharArray(), new Certificate[]{cert});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password must be the same "pw" given to setKeyEntry, or the private key cannot
        // be read.
        keyManagers.init(store, "pw".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Trust managers and randomness are left null, so the defaults are used.
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        // Port 0 takes any free port, with a backlog of 50, and the socket listens on loopback
        // only.
        proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept);
        // The thread is a daemon so it cannot keep the JVM alive after the tests finish.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int proxyPort() {
        return proxy.getLocalPort();
    }

    void tunnelTo(int port) {
        targetPort = port;
    }

    private void accept() {
        // close() closes the socket, which makes accept() throw. The handler then returns and the
        // loop ends.
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                InputStream in = client.getInputStream();
                // the CONNECT request, up to its blank line
                int matched = 0;
                // The loop counts consecutive CR or LF bytes and resets on any other byte, so four
                // in a row marks the "\r\n\r\n" that ends the request header. If the stream ends
                // first, the loop stops early.
                while (matched < 4) {
                    // Reading one byte at a time from the raw socket stream reads nothing beyond
                    // the header, so the client's first TLS bytes are left for the pipe.
                    int b = in.read();
                    if (b < 0) {
                        break;
                    }
                    matched = (b == '\r' || b == '\n') ? matched + 1 : 0;
                }
                // targetPort is only set by tunnelTo(), which must be called before the first
                // client arrives.
                Socket server = new Socket("127.0.0.1", targetPort);
                // The 200 reply is sent only after the server connection is open, so the client
                // begins its TLS handshake once the tunnel exists.
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("US-ASCII"));
                pipe(in, server.getOutputStream());
                pipe(server.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Each direction gets its own daemon thread, which copies until end of stream. Flushing after
     * each chunk passes handshake records on at once. Closing out at the end carries the close
     * through to the other side.
     */
    private static void pipe(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
                out.close();
            } catch (IOException ignored) {
                // the other side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        proxy.close();
    }
}
