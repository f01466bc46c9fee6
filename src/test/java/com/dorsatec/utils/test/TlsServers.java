package com.dorsatec.utils.test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS for tests: a JDK HTTPS server on 127.0.0.1 with a test certificate, optionally requiring
 * a client certificate, and a trust store file the client side can point at.
 */
public class TlsServers {

    /**
     * port may be 0 for a free port; url on the result reports the bound one.
     */
    public static WebServer https(int port, Certs server, Certs client) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key store and its key share the fixed password changeit.
        kmf.init(server.keyStore("PKCS12", "server", "changeit"), "changeit".toCharArray());
        TrustManagerFactory tmf = null;
        if (client != null) {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore(client));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // With no client Certs, null trust managers leave the context to its default trust.
        context.init(kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // through SSLParameters: the plain setters let want-client-auth clear need
                javax.net.ssl.SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                // Without client Certs the handshake does not require a client certificate.
                ssl.setNeedClientAuth(client != null);
                params.setSSLParameters(ssl);
            }
        });
        return new WebServer(https);
    }

    public static KeyStore trustStore(Certs... trusted) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Each certificate gets the alias trusted plus its index, e.g. trusted0 and trusted1, so
        // aliases never collide.
        for (int i = 0; i < trusted.length; i++) {
            ks.setCertificateEntry("trusted" + i, trusted[i].certificate);
        }
        return ks;
    }

    /** writes a trust store and makes it the JVM's default */
    public static void trustByDefault(File file, Certs... trusted) throws Exception {
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            trustStore(trusted).store(out, "changeit".toCharArray());
        }
        // Set only after the file is written and closed.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
