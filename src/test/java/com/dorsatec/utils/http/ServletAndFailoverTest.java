package com.dorsatec.utils.http;

import static org.junit.Assert.*;

import com.dorsatec.utils.test.WebServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

public class ServletAndFailoverTest {

    @Test
    public void servletRequestsAreReadAndProxied() throws Exception {
        final WebServer backend = WebServer.start();
        Server jetty = WebServer.jetty(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                Map<String, String> headers = HttpUtils.getHeaderMap(req);
                Map<String, String> params = HttpUtils.getParamMap(req);
                Cookie cookie = HttpUtils.findCookie(req, "token");
                if (req.getRequestURI().startsWith("/info")) {
                    resp.getWriter().print(headers.get("X-Test") + "|" + params.get("q") + "|" + cookie.getValue()
                            + "|" + HttpUtils.findCookie(req, "none") + "|" + HttpUtils.getRemoteAddress(req));
                } else {
                    HttpResponse response = HttpUtils.proxyRequest(req, "http://127.0.0.1:" + backend.server.getAddress().getPort())
                            .execute();
                    HttpUtils.proxyResponse(response, resp);
                }
            }
        });
        try {
            String base = WebServer.url(jetty, "");
            // a forwarded-for header is not taken for the client's address unless asked for
            assertEquals("yes|42|t1|null|127.0.0.1", HttpRequest.get(base + "/info?q=42").header("X-Test", "yes")
                    .header("Cookie", "token=t1").header("X-Forwarded-For", "10.9.8.7").execute().getString());
            HttpResponse proxied = HttpRequest.post(base + "/echo", "through the proxy").header("X-Test", "p").execute();
            assertEquals(200, proxied.getCode());
            assertEquals("POST|null|null|p|through the proxy", proxied.getString());
        } finally {
            jetty.stop();
            backend.stop();
        }
    }

    @Test
    public void failoverMovesToTheGoodHostAndRoundRobinShares() throws Exception {
        WebServer good = WebServer.start();
        WebServer other = WebServer.start();
        WebServer stopped = WebServer.start();
        stopped.stop();
        try {
            String down = "127.0.0.1:" + stopped.server.getAddress().getPort();
            String up = "127.0.0.1:" + good.server.getAddress().getPort();
            HttpFailoverManager failover = new HttpFailoverManager(Arrays.asList(down, up));
            // the first request goes to the first host, which is down and is taken out of the pool
            assertEquals(-1, failover.get("/echo").execute().getCode());
            assertEquals(Arrays.asList("http://" + down), failover.getBad());
            assertEquals("GET|null|null|null|", failover.get("/echo").execute().getString());
            assertEquals("GET|null|null|null|", failover.get("/echo").executeAsync().get().getString());
            assertEquals(Arrays.asList("http://" + up), failover.getGood());

            HttpFailoverManager shared = new HttpFailoverManager(Arrays.asList(up, "127.0.0.1:" + other.server.getAddress().getPort())).roundRobin();
            String a = shared.post("/echo", "1").execute().getRequest().getUrl();
            String b = shared.post("/echo", "2").execute().getRequest().getUrl();
            assertNotEquals(a, b);
        } finally {
            good.stop();
            other.stop();
        }
    }
}
