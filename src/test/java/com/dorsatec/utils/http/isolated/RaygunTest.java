package com.dorsatec.utils.http.isolated;

import static org.junit.Assert.*;

import com.dorsatec.utils.apm.RaygunServletClient;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.test.Certs;
import com.dorsatec.utils.test.TlsServers;
import com.dorsatec.utils.test.WebServer;
import com.mindscapehq.raygun4java.core.messages.RaygunIdentifier;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs in a JVM of its own whose hosts file (src/test/resources/hosts, see the pom) points the
 * error service's host name at 127.0.0.1, where this test serves HTTPS on port 443.
 */
public class RaygunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void errorsArePostedWithTheirRequest() throws Exception {
        Certs service = new Certs("api.raygun.io", "api.raygun.io");
        TlsServers.trustByDefault(tmp.newFile("trust.p12"), service);
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebServer raygun = TlsServers.https(443, service, null);
        raygun.server.createContext("/entries", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("X-ApiKey") + "|" + IO.read(exchange.getRequestBody()));
            WebServer.respond(exchange, 202, "");
        });
        final RaygunServletClient client = new RaygunServletClient("key-123", "1.2.3");
        Server jetty = WebServer.jetty(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                client.send(new IllegalStateException("in the servlet"), req, new RaygunIdentifier("jsmith"));
            }
        });
        try {
            client.send(new RuntimeException("plain failure", new IllegalArgumentException("its cause")));
            String plain = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(plain);
            assertTrue(plain, plain.startsWith("key-123|"));
            assertTrue(plain, plain.contains("plain failure") && plain.contains("its cause") && plain.contains("1.2.3"));
            assertFalse(plain, plain.contains("java.util.concurrent"));

            com.dorsatec.utils.http.HttpRequest.get(WebServer.url(jetty, "/page?x=1")).execute().close();
            String withRequest = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(withRequest);
            assertTrue(withRequest, withRequest.contains("in the servlet") && withRequest.contains("/page") && withRequest.contains("jsmith"));
        } finally {
            jetty.stop();
            raygun.stop();
        }
    }
}
