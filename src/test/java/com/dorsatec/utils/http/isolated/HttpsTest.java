package com.dorsatec.utils.http.isolated;

import static org.junit.Assert.*;

import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.test.Certs;
import com.dorsatec.utils.test.TlsServers;
import com.dorsatec.utils.test.WebServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM of its own (see the pom): the default trust store is read once per JVM.
 */
public class HttpsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpsThroughTheDefaultTrustStoreTrustAllAndAClientCertificate() throws Exception {
        Certs trusted = new Certs("localhost", "localhost");
        Certs unknown = new Certs("unknown", "localhost");
        Certs client = new Certs("client", null);
        TlsServers.trustByDefault(tmp.newFile("trust.p12"), trusted);
        WebServer known = TlsServers.https(0, trusted, null);
        WebServer stranger = TlsServers.https(0, unknown, null);
        WebServer mutual = TlsServers.https(0, trusted, client);
        try {
            assertEquals("GET|null|null|null|", HttpRequest.get(known.url("/echo")).execute().getString());
            try {
                HttpRequest.get(stranger.url("/echo")).execute();
                fail();
            } catch (RuntimeException expected) {
            }

            System.setProperty("httpclient.trustall", "true");
            try {
                assertEquals("GET|null|null|null|", HttpRequest.get(stranger.url("/echo")).execute().getString());
            } finally {
                System.clearProperty("httpclient.trustall");
            }

            try {
                HttpRequest.get(mutual.url("/echo")).execute().getString();
                fail();
            } catch (RuntimeException expected) {
            }
            ByteArrayOutputStream p12 = new ByteArrayOutputStream();
            client.keyStore("PKCS12", "client", "pw").store(p12, "pw".toCharArray());
            assertEquals("POST|null|null|null|signed", HttpRequest.post(mutual.url("/echo"), "signed")
                    .certificate(new ByteArrayInputStream(p12.toByteArray()), "pw").execute().getString());
        } finally {
            known.stop();
            stranger.stop();
            mutual.stop();
        }
    }
}
