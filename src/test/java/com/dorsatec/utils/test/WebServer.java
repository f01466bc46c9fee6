/*
 * Wraps a JDK HttpServer and registers the test handlers on it. The constructor also starts the
 * server, so any server passed in is live when the constructor returns. The handlers share
 * respond, which writes a UTF-8 body, or only headers for HEAD. url builds an address from the
 * bound port and picks https when the server is an HttpsServer. A separate pair of static methods
 * starts an embedded Jetty around one servlet and builds URLs for it.
 */
package com.dorsatec.utils.test;

import com.dorsatec.utils.io.IO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A JDK HTTP server on 127.0.0.1 for tests. /echo answers with the method, the Authorization and
 * Cookie headers and the body; /status/N answers N; /redirect sends to /echo; /slow waits two
 * seconds.
 */
public class WebServer {

    public final HttpServer server;

    public WebServer(HttpServer server) throws Exception {
        this.server = server;
        // Replies with five fields joined by |: method, Authorization, Cookie, X-Test and body; a
        // missing header appears as the text null.
        server.createContext("/echo", exchange -> respond(exchange, 200, exchange.getRequestMethod()
                + "|" + exchange.getRequestHeaders().getFirst("Authorization")
                + "|" + exchange.getRequestHeaders().getFirst("Cookie")
                + "|" + exchange.getRequestHeaders().getFirst("X-Test")
                + "|" + IO.read(exchange.getRequestBody())));
        // Contexts match by prefix, so /status/404 lands here and answers 404; a non-numeric tail
        // makes parseInt throw inside the handler.
        server.createContext("/status/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            respond(exchange, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), "status body");
        });
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "/echo");
            // Length -1 sends no body, and the Location is a path on this same server.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            respond(exchange, 200, "late");
        });
        server.start();
    }

    public static WebServer start() throws Exception {
        // Port 0 binds a free port; url reports which one.
        return new WebServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    public static void respond(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For HEAD, length -1 declares no body; otherwise the length is the UTF-8 byte count, not
        // the char count, e.g. 2 for "é".
        exchange.sendResponseHeaders(code, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        if (!"HEAD".equals(exchange.getRequestMethod())) {
            out.write(bytes);
        }
        // Closing the response stream ends the exchange, including for HEAD where nothing was
        // written.
        out.close();
    }

    public String url(String path) {
        // HttpsServer extends HttpServer, so this check tells the two apart.
        String scheme = server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** an embedded Jetty on 127.0.0.1 that hands every request to the servlet */
    public static org.eclipse.jetty.server.Server jetty(javax.servlet.http.HttpServlet servlet) throws Exception {
        // The connector has no port set, so it binds a free one, which url(jetty, path) reads from
        // the first connector.
        org.eclipse.jetty.server.Server jetty = new org.eclipse.jetty.server.Server();
        org.eclipse.jetty.server.ServerConnector connector = new org.eclipse.jetty.server.ServerConnector(jetty);
        connector.setHost("127.0.0.1");
        jetty.addConnector(connector);
        org.eclipse.jetty.servlet.ServletContextHandler context = new org.eclipse.jetty.servlet.ServletContextHandler();
        context.addServlet(new org.eclipse.jetty.servlet.ServletHolder(servlet), "/*");
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    public static String url(org.eclipse.jetty.server.Server jetty, String path) {
        return "http://127.0.0.1:" + ((org.eclipse.jetty.server.ServerConnector) jetty.getConnectors()[0]).getLocalPort() + path;
    }
}
