package com.dorsatec.utils.http;

import static org.junit.Assert.*;

import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.idl.Data;
import com.dorsatec.utils.io.IO;
import com.dorsatec.utils.test.WebServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebServer web;

    @Before
    public void start() throws Exception {
        web = WebServer.start();
    }

    @After
    public void stop() {
        web.stop();
    }

    @Test
    public void requestsCarryMethodsBodiesHeadersAndCredentials() throws Exception {
        assertEquals("GET|null|null|null|", HttpRequest.get(web.url("/echo")).execute().getString());
        assertEquals("POST|null|null|yes|text", HttpRequest.post(web.url("/echo"), "text").header("X-Test", "yes").execute().getString());
        assertEquals("PUT|null|null|null|bytes", HttpRequest.put(web.url("/echo"), "bytes".getBytes()).execute().getString());
        assertEquals("DELETE|Basic dTpw|null|null|", HttpRequest.delete(web.url("/echo")).basic("u", "p").execute().getString());
        HttpResponse head = HttpRequest.head(web.url("/echo")).execute();
        assertEquals(200, head.getCode());
        head.close();

        Map<String, Object> form = new LinkedHashMap<>();
        form.put("a", "1 2");
        form.put("b", "x&y");
        assertEquals("POST|null|null|null|a=1+2&b=x%26y", HttpRequest.post(web.url("/echo"), form).execute().getString());

        File file = tmp.newFile("part.txt");
        FileUtils.writeStringToFile(file, "file part", "UTF-8");
        Map<String, Object> parts = new LinkedHashMap<>();
        parts.put("stream", new ByteArrayInputStream("stream part".getBytes()));
        parts.put("file", file);
        parts.put("data", (Data) () -> IO.toStream("data part"));
        String multipart = HttpRequest.post(web.url("/echo"), parts).execute().getString();
        assertTrue(multipart, multipart.contains("stream part") && multipart.contains("file part") && multipart.contains("data part"));
        assertTrue(multipart.contains("filename=\"part.txt\""));
        assertEquals("POST|null|null|null|data body", HttpRequest.post(web.url("/echo"), (Data) () -> IO.toStream("data body")).execute().getString());
        // a map holding only Data is sent as multipart too
        Map<String, Object> onlyData = new LinkedHashMap<>();
        onlyData.put("doc", (Data) () -> IO.toStream("only data"));
        assertTrue(HttpRequest.post(web.url("/echo"), onlyData).execute().getString().contains("only data"));
        HttpResponse posted = HttpRequest.post(web.url("/echo"), "abcdef").execute();
        assertEquals(6, posted.getRequestLength());
        posted.close();

        assertEquals("GET|null|a=1|null|", HttpRequest.get(web.url("/echo")).cookie("a", "1").execute().getString());
    }

    @Test
    public void redirectsErrorsAndTimeouts() throws Exception {
        assertEquals(302, HttpRequest.get(web.url("/redirect")).execute().close().getCode());
        assertEquals("POST|null|null|null|again", HttpRequest.post(web.url("/redirect"), IO.toStream("again"))
                .followRedirects(true).execute().getString());

        HttpResponse missing = HttpRequest.get(web.url("/status/404")).execute();
        assertTrue(missing.isClientError());
        try {
            HttpRequest.get(web.url("/status/500")).execute().maybeThrowError();
            fail();
        } catch (HttpException e) {
            assertEquals(500, e.getStatusCode());
            assertTrue(e.getMessage().contains("status body"));
        }
        assertNull(HttpUtils.read(web.url("/status/404"), new LinkedHashMap<>()));
        try {
            HttpRequest.get(web.url("/slow")).timeout(300).execute();
            fail();
        } catch (ExecutorUtils.TimeoutException expected) {
        }
        assertEquals("late", HttpRequest.get(web.url("/slow")).executeAsync().get().getString());
    }

    @Test
    public void legacyCallsAndCustomSchemes() throws Exception {
        assertEquals("GET|null|null|null|", HttpUtils.get(web.url("/echo")));
        assertEquals("POST|null|null|null|p", HttpUtils.post(web.url("/echo"), "p"));
        assertEquals("PUT|null|null|null|q", HttpUtils.put(web.url("/echo"), "q"));
        assertEquals("DELETE|null|null|null|", HttpUtils.delete(web.url("/echo")));
        assertEquals("GET|null|null|null|", IO.read(HttpUtils.read(web.url("/echo"))));

        HttpUtils.registerProtocol("memory", request -> {
            if (request.getUri().getHost().equals("slow")) Utils.sleep(1000);
            return new HttpResponse(request, 200, IO.toStream("from memory " + request.getUri().getHost()));
        });
        try {
            assertEquals("from memory store", HttpRequest.get("memory://store/key").execute().getString());
            try {
                HttpRequest.get("memory://slow/key").timeout(300).execute();
                fail();
            } catch (ExecutorUtils.TimeoutException expected) {
            }
        } finally {
            HttpUtils.unregisterProtocol("memory");
        }
    }

    @Test
    public void codecs() throws Exception {
        assertEquals("a=1&b=x%26y", HttpUtils.encode(Utils.toMap("a", "1", "b", "x&y")));
        assertEquals("x&y", HttpUtils.decode("http://h/p?a=1&b=x%26y").get("b"));
        assertEquals("a%20b", HttpUtils.encode("a b"));
        assertEquals("http://h/p?a=1&z=2#f", HttpUtils.appendParams("http://h/p?z=2#f", Utils.toMap("a", "1")));
        assertEquals(new URL("http://h/p?a=1&b=2"), HttpUtils.appendParams(new URL("http://h/p"), "a", "1", "b", "2"));
        assertEquals("?x=1", HttpUtils.getQuery("http://h/p?x=1"));
        assertEquals("/p?x=1", HttpUtils.getPathQuery("http://h/p?x=1"));
        assertEquals("https://h", HttpUtils.getRootUrl("https://h:443/p"));
        assertArrayEquals(new String[]{"user", "pw"}, HttpUtils.decodeBasic(HttpUtils.encodeBasic("user", "pw")));
        assertArrayEquals(new String[]{"user", "p:w"}, HttpUtils.decodeBasic(HttpUtils.encodeBasic("user", "p:w")));
        assertNull(HttpUtils.decodeBasic("Bearer x"));
        assertEquals("b c", HttpUtils.decodeFormUrlEncoded("a=b+c&d").get("a"));
    }
}
