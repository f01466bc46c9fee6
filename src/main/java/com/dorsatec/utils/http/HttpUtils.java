/*
 * Static HTTP toolkit that sends HttpRequest objects through Apache HttpClient and offers
 * servlet-side helpers around that. run() hands a request to the shared cached thread pool and
 * waits up to a timeout, while _run() maps it to an HttpClient method, builds the body entity,
 * sends non-http schemes to handlers in the protocols map, and follows one redirect hop. Clients
 * and pooled connection managers are built once and kept in two static maps keyed by trust-all
 * mode, a default key, or the MD5 of a client certificate. The remaining static methods cover
 * query and form encoding, Basic auth, header and parameter maps, cookies, remote address,
 * proxying, and a parameter-overriding request wrapper.
 */
package com.dorsatec.utils.http;

import com.dorsatec.utils.ANSI;
import com.dorsatec.utils.ConnectionException;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.ExecutorUtils;
import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.MimeUtils;
import com.dorsatec.utils.Provider;
import com.dorsatec.utils.ResponseHandler;
import com.dorsatec.utils.StopWatch;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.ValidationUtils;
import com.dorsatec.utils.idl.Data;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;
import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {


    /**
     * System property name; when it reads true, clients and connection managers come from the
     * trust-all branch and are cached under this same string.
     */
    private static final String TRUST_ALL = "httpclient.trustall";
    private static final String DEFAULT = "default";
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);
    /**
     * Maps a URL scheme to a handler; _run consults it only for schemes that do not start with
     * "http".
     */
    private static Map<String, ResponseHandler<HttpResponse, HttpRequest>> protocols = new ConcurrentHashMap<>();
    /**
     * Shared by run() and runAsync(); package-private, and also used as the executor that enforces
     * run()'s timeout.
     */
    static ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Keyed by TRUST_ALL or DEFAULT; getConnectionManager returns a cached entry before any
     * pool-size setters run, so those sizes are applied once per new manager.
     */
    private static Map<String, PoolingHttpClientConnectionManager> connectionManagersCache = new ConcurrentHashMap<>();
    /**
     * Keyed by TRUST_ALL, DEFAULT or the hex MD5 of client certificate bytes; createClient checks
     * it before building and stores the new client after.
     */
    private static Map<String, CloseableHttpClient> httpClientsCache = new ConcurrentHashMap<>();

    private HttpUtils() {
    }

    /**
     * Totals across every route of the manager returned for no certificate, which is the trust-all
     * one while that property is true.
     */
    public static PoolStats getStats() {
        return getConnectionManager().getTotalStats();
    }

    public static void registerProtocol(String protocol, ResponseHandler<HttpResponse, HttpRequest> handler) {
        protocols.put(protocol, handler);
    }

    public static void unregisterProtocol(String protocol) {
        protocols.remove(protocol);
    }


    public static CloseableHttpClient createClient() {
        return createClient(null, null);
    }


    /**
     * Resolves a cache key first: TRUST_ALL when the property is on, DEFAULT when either the
     * certificate bytes or password is empty, otherwise the MD5 of the bytes alone. For example,
     * non-empty bytes with an empty password use DEFAULT. Only on a cache miss is a client built
     * and then stored under the same key.
     */
    public static CloseableHttpClient createClient(byte[] certBytes, String certPass) {

        String certMD5 = Utils.isEmpty(certBytes) ? null : DigestUtils.md5Hex(certBytes);
        if (Utils.prop(false, TRUST_ALL)) {
            if (httpClientsCache.containsKey(TRUST_ALL)) return httpClientsCache.get(TRUST_ALL);
        } else {
            if (Utils.isEmpty(certBytes) || Utils.isEmpty(certPass)) {
                if (httpClientsCache.containsKey(DEFAULT)) return httpClientsCache.get(DEFAULT);
            } else if (certMD5 != null && httpClientsCache.containsKey(certMD5)) {
                return httpClientsCache.get(certMD5);
            }
        }

        // The client keeps no cookies: the store drops every added cookie and reports none, so
        // pooled clients shared between callers carry no state between requests; cookies travel
        // only through the Cookie header _run builds.
        HttpClientBuilder builder = HttpClients.custom()
                .setDefaultSocketConfig(SocketConfig.custom()
                        .setSoTimeout(Utils.prop(60000, "httpclient.socket.timeout"))
                        .setSoKeepAlive(Utils.prop(true, "httpclient.keepalive"))
                        .build())
                .setDefaultCookieStore(new CookieStore() {
                    @Override
                    public void addCookie(Cookie cookie) {
                    }

                    @Override
                    public List<Cookie> getCookies() {
                        return Collections.emptyList();
                    }

                    @Override
                    public boolean clearExpired(Date date) {
                        return false;
                    }

                    @Override
                    public void clear() {
                    }
                })
                .useSystemProperties()
                .setRedirectStrategy(new RedirectStrategy() {
                    @Override
                    public boolean isRedirected(org.apache.http.HttpRequest httpRequest, org.apache.http.HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                        return false;
                    }

                    @Override
                    public HttpUriRequest getRedirect(org.apache.http.HttpRequest httpRequest, org.apache.http.HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
                        return null;
                    }
                })
                .setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()))
                .setRetryHandler(new StandardHttpRequestRetryHandler(Utils.prop(1, "httpclient.retry"), Utils.prop(true, "httpclient.requestsentretryenabled")));

        // Trust-all mode swaps in a socket factory accepting self-signed chains, a context with
        // no-op trust checks, and a verifier that accepts any host name.
        if (Utils.prop(false, TRUST_ALL)) {
            builder.setSSLSocketFactory(trustAllFactory())
                    .setSslcontext(trustAllContext())
                    .setHostnameVerifier(new AllowAllHostnameVerifier());
        }

        // The connection manager decides the TLS material actually used for https, including the
        // client certificate when one is given.
        CloseableHttpClient client = builder.setConnectionManager(getConnectionManager(certBytes, certPass))
                .build();


        if (Utils.prop(false, TRUST_ALL)) {
            httpClientsCache.put(TRUST_ALL, client);
        } else {
            if (Utils.isEmpty(certBytes) || Utils.isEmpty(certPass)) {
                httpClientsCache.put(DEFAULT, client);
            } else {
                httpClientsCache.put(certMD5, client);
            }
        }
        return client;
    }

    private static PoolingHttpClientConnectionManager getConnectionManager() {
        return getConnectionManager(null, null);
    }

    /**
     * Three paths: trust-all builds a registry with the self-signed-accepting factory; a
     * certificate with password builds a TLS context from a PKCS12 key store; anything else, or a
     * failure while loading the certificate, falls through to the shared DEFAULT manager. New
     * managers get limits of 100 connections in total and 10 per route unless properties override
     * them.
     */
    private static PoolingHttpClientConnectionManager getConnectionManager(byte[] certBytes, String certPass) {
        PoolingHttpClientConnectionManager result = null;
        if (Utils.prop(false, TRUST_ALL)) {
            if (connectionManagersCache.containsKey(TRUST_ALL)) return connectionManagersCache.get(TRUST_ALL);
            log.warn(ANSI.red("Trusting all SSL certificates MITM attacks are possible - 1"));
            SSLConnectionSocketFactory factory = trustAllFactory();
            // Also changes the JVM-wide default verifier for HttpsURLConnection, so the effect
            // reaches beyond clients made here.
            HttpsURLConnection.setDefaultHostnameVerifier(new AllowAllHostnameVerifier());
            Registry<ConnectionSocketFactory> registry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", factory)
                    .build();
            result = new PoolingHttpClientConnectionManager(registry);
            connectionManagersCache.put(TRUST_ALL, result);
        } else if (Utils.isEmpty(certBytes) || Utils.isEmpty(certPass)) {
        } else {
            String certMD5 = DigestUtils.md5Hex(certBytes);
            if (connectionManagersCache.containsKey(certMD5)) return connectionManagersCache.get(certMD5);
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(certBytes), certPass.toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(keyStore, certPass.toCharArray());
                KeyManager[] keyManagers = kmf.getKeyManagers();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers make the context use the JVM's default trust store, so only
                // the client key material is custom.
                sslContext.init(keyManagers, null, null);

                Registry<ConnectionSocketFactory> registry = RegistryBuilder
                        .<ConnectionSocketFactory>create()
                        .register("http", new PlainConnectionSocketFactory())
                        .register("https", new SSLConnectionSocketFactory(sslContext))
                        .build();

                result = new PoolingHttpClientConnectionManager(registry);

            } catch (Exception e) {
                log.error("Unable to create PoolingHttpClientConnectionManager for given certificate", e);
            }
        }
        if (result == null) {
            if (connectionManagersCache.containsKey(DEFAULT)) return connectionManagersCache.get(DEFAULT);
            result = new PoolingHttpClientConnectionManager();
            connectionManagersCache.put(DEFAULT, result);
        }

        result.setMaxTotal(Utils.prop(100, "http.pool.total"));
        result.setDefaultMaxPerRoute(Utils.prop(10, "http.pool.defaultPerHost"));
        return result;

    }


    /**
     * Deprecated string helpers: each runs the request and returns getString() of the response
     * without inspecting the status code.
     */
    @Deprecated
    public static String execute(HttpRequest request) {
        return run(request).getString();
    }

    @Deprecated
    public static String post(String url, Object body) {
        return run(HttpRequest.post(url, body)).getString();
    }

    @Deprecated
    public static String post(String url, Object body, Map headers) {
        return run(HttpRequest.post(url, body).headers(headers)).getString();
    }

    @Deprecated
    public static String get(String url) {
        return run(HttpRequest.get(url)).getString();
    }

    @Deprecated
    public static String put(String url, Object body) {
        return run(HttpRequest.put(url, body)).getString();
    }

    @Deprecated
    public static String put(String url, Object body, Map<String, String> headers) {
        return run(HttpRequest.put(url, body).headers(headers)).getString();
    }

    @Deprecated
    public static String delete(String url) {
        return run(HttpRequest.delete(url)).getString();
    }

    @Deprecated
    public static String get(String url, Map<String, String> headers) {
        return run(HttpRequest.get(url).headers(headers)).getString();
    }

    /**
     * The caller owns the returned stream and must close it to release the pooled connection.
     */
    @Deprecated
    public static InputStream read(String url) {
        return run(HttpRequest.get(url)).getInputStream();
    }

    /**
     * A 404 closes the response and yields null; any other status passes through maybeThrowError
     * before the body stream is handed back.
     */
    public static InputStream read(String url, Map<String, String> headers) {
        HttpResponse response = run(HttpRequest.get(url).headers(headers));

        if (response.getCode() == 404) {
            response.close();
            return null;
        }
        return response.maybeThrowError().getInputStream();
    }

    /**
     * Only GET is matched case-insensitively; the other verbs must be uppercase, so "post" reaches
     * the RuntimeException.
     */
    private static HttpRequestBase getMethod(HttpRequest request) {
        if ("GET".equalsIgnoreCase(request.getMethod())) {
            return new HttpGet(request.getUrl());
        } else if ("DELETE".equals(request.getMethod())) {
            return new HttpDelete(request.getUrl());
        } else if ("POST".equals(request.getMethod())) {
            return new HttpPost(request.getUrl());
        } else if ("PUT".equals(request.getMethod())) {
            return new HttpPut(request.getUrl());
        } else if ("OPTIONS".equals(request.getMethod())) {
            return new HttpOptions(request.getUrl());
        } else if ("HEAD".equals(request.getMethod())) {
            return new HttpHead(request.getUrl());
        }
        throw new RuntimeException("Unsupported method: " + request.getMethod());
    }

    /**
     * Timeout is the request's own value or the property default of 7200000 ms (two hours). A
     * positive value runs _run on the pool and waits; zero or negative runs _run directly on the
     * caller's thread with no limit.
     */
    public static HttpResponse run(HttpRequest request) {

        int timeout = Utils.def(request.getTimeout(), Utils.prop(7200000, "http.request.timeout")).intValue();
        if (timeout > 0) {
            long start = DateUtils.epoch();
            Future<HttpResponse> future = pool.submit(new FutureRequest(request));
            try {
                return future.get(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Interruption of the waiting thread is reported as a timeout exception carrying
                // the elapsed milliseconds.
                throw new ExecutorUtils.TimeoutException(request + " interrupted after " + (DateUtils.epoch() - start));
            } catch (ExecutionException e) {
                // The worker's exception is unwrapped so callers see the original failure, not
                // ExecutionException.
                throw Utils.wrapIfNecessary(e.getCause());
            } catch (TimeoutException e) {
                // _request is set by _run just before execute and cleared after, so it is non-null
                // only while the HTTP call is in flight; aborting it makes the worker's execute
                // fail.
                HttpRequestBase req = (HttpRequestBase) request._request;
                // custom schemes have no HttpClient request to abort
                if (req != null) req.abort();
                // This local shadows the static pool; per-route stats are added to the message
                // only when no connection was available, pointing at pool exhaustion as the cause.
                PoolStats pool = HttpUtils.getConnectionManager().getStats(getRoute(request));
                if (pool != null && pool.getAvailable() == 0)
                    throw new ExecutorUtils.TimeoutException(request + " timed out after " + (DateUtils.epoch() - start) + "ms pool(available=" + pool.getAvailable() + ", max=" + pool.getMax() + ", pending=" + pool.getPending());
                else
                    throw new ExecutorUtils.TimeoutException(request + " timed out after " + (DateUtils.epoch() - start) + "ms");
            }
        }

        return _run(request);
    }

    /**
     * Port is -1 when the URL has none, so the route is keyed by host plus explicit port only.
     */
    private static HttpRoute getRoute(HttpRequest request) {
        return new HttpRoute(
                new HttpHost(request.getUri().getHost(),
                        request.getUri().getPort()));
    }

    /**
     * No timeout is applied here; the worker reads the whole body to a string and closes the
     * response, so the future's value needs no closing.
     */
    public static Future<HttpResponse> runAsync(HttpRequest request) {
        return pool.submit(new AutoCloseFutureRequest(request));
    }

    /**
     * Runs on the calling thread or a pool thread; the logger name ends in the method, for example
     * com.dorsatec.utils.http.GET, so logging can be tuned per verb.
     */
    public static HttpResponse _run(HttpRequest request) {
        Logger log = LoggerFactory.getLogger("com.dorsatec.utils.http." + request.method);
        StopWatch timer = new StopWatch();
        HttpRequestBase method = getMethod(request);
        // Proxy credentials come from JVM system properties and are sent as a Basic
        // Proxy-Authorization header on every request.
        if (!Utils.isEmpty(System.getProperty("http.proxyUser"))) {
            method.addHeader("Proxy-Authorization", encodeBasic(System.getProperty("http.proxyUser"),
                    System.getProperty("http.proxyPassword")));
        }

        RequestConfig.Builder cfg = RequestConfig.custom();
        // Expect-Continue is a marker header: it enables the 100-continue handshake and is removed
        // so it is never sent, which also removes it from the caller's request.
        if (request.getHeaders().containsKey("Expect-Continue")) {
            cfg.setExpectContinueEnabled(true);
            request.getHeaders().remove("Expect-Continue");
        }
        method.setConfig(cfg.build());

        // This is the request's own map, so the Content-Type, Authorization and Cookie entries
        // added below stay on the HttpRequest after the call.
        Map<String, String> headers = request.getHeaders();
        // Built before the scheme check because it may set Content-Type in headers, for example
        // for a Map body.
        HttpEntity requestEntity = getRequestEntity(request.getBody(), headers, method);


        String scheme = request.getUri().getScheme();
        ValidationUtils.notNull(scheme, "Invalid URL: " + request.getUrl());
        // A registered custom scheme bypasses HttpClient entirely; http and https always go
        // through HttpClient even if a handler is registered for them.
        if (!scheme.startsWith("http") && protocols.containsKey(scheme)) {
            HttpResponse response = protocols.get(scheme).handle(request);
            if (log.isDebugEnabled())
                log.debug(request + " -> via " + protocols.get(scheme) + "(" + timer + ")");
            return response;
        }

        try {
            if (!Utils.isEmpty(request.getUsername())) {
                headers.put("Authorization", encodeBasic(request.getUsername(), request.getPassword()));
            }

            // Applied after getRequestEntity, so a Content-Type chosen for a Map body is kept and
            // only bodies without one default to octet-stream.
            if (!headers.containsKey("Content-Type")) {
                headers.put("Content-Type", "application/octet-stream");
            }

            if (!request.getCookies().isEmpty()) {
                // Cookie values are joined with ";" into a single header.
                headers.put("Cookie", Utils.toString(request.getCookies(), ";"));
            }

            for (String key : headers.keySet()) {
                method.addHeader(key, headers.get(key));
            }
            // Only POST and PUT carry a body; for GET, DELETE, OPTIONS and HEAD the built entity
            // is never attached.
            if (method instanceof HttpEntityEnclosingRequest) {
                ((HttpEntityEnclosingRequest) method).setEntity(requestEntity);
            }

            request._request = method;
            // Certificate settings select the cached client, so requests with the same certificate
            // bytes share one client and pool.
            CloseableHttpClient client = HttpUtils.createClient(request.settings.certBytes, request.settings.certPass);
            CloseableHttpResponse closeableResponse = client.execute(method);
            int code = closeableResponse.getStatusLine().getStatusCode();
            // One hop only: the Location is resolved against the original URL and the same method
            // object is sent again, keeping the verb and entity even for 303; a second redirect is
            // returned as is.
            if (request.isFollowRedirects() && (code == 301 || code == 302 || code == 303 || code == 307)) {
                String location = closeableResponse.getFirstHeader("Location").getValue();
                method.setURI(URIUtils.resolve(new URI(request.url), location));
                closeableResponse.close();
                closeableResponse = client.execute(method);
            }

            request._request = null;
            // The connection stays open for streaming; the HttpResponse wraps the live response
            // and its content stream.
            final HttpResponse response = new HttpResponse(request, closeableResponse);
            // HttpClient adds Content-Length to its own copy of the headers, so the entity gives it
            if (requestEntity != null && requestEntity.getContentLength() >= 0) {
                response.setRequestLength(requestEntity.getContentLength());
            }

            if (closeableResponse.getEntity() != null)
                response.setInputStream(closeableResponse.getEntity().getContent());
            // Code is taken from the final response, so after a followed redirect it reflects the
            // second call.
            response.setCode(closeableResponse.getStatusLine().getStatusCode());
            response.setRequest(request);
            if (log.isDebugEnabled()) log.debug(request + " -> " + response.getCode() + "(" + timer + ")");

            // Headers go into a map keyed by name, so for repeated names such as Set-Cookie only
            // the last value remains.
            for (Header header : closeableResponse.getAllHeaders()) {
                response.getHeaders().put(header.getName(), header.getValue());
            }
            return response;
        } catch (ConnectException e) {
            log.debug("Connection failed to: " + request, e);
            throw new ConnectionException(request + "-> " + e.getMessage());
        } catch (NoRouteToHostException e) {
            throw new RuntimeException("No route to: " + request.getUrl() + " " + e.getMessage());
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        }
    }



    /**
     * Picks an entity by body type; Data and Provider bodies are unwrapped and re-dispatched
     * recursively. A Map becomes multipart when any value is binary, otherwise form-urlencoded,
     * and both forms overwrite the Content-Type header. Any other type throws.
     */
    private static HttpEntity getRequestEntity(Object body, Map<String, String> headers, HttpRequestBase method) {

        if (body == null) return null;

        if (body instanceof InputStream) {
            return new RepeatableInputStreamEntity((InputStream) body);
        } else if (body instanceof File) {
            return new FileEntity((File) body);
        } else if (body instanceof byte[]) {
            return new ByteArrayEntity((byte[]) body);
        } else if (body instanceof Data) {
            return getRequestEntity(((Data) body).save(), headers, method);
        } else if (body instanceof String) {
            try {
                // StringEntity(String) encodes with ISO-8859-1, so characters outside that set do
                // not survive unchanged.
                return new StringEntity((String) body);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } else if (body instanceof Map) {
            if (requiresMultipart((Map) body)) {
                HttpEntity entity = getMultiPart((Map) body, method);
                headers.put("Content-Type", entity.getContentType().getValue());
                return entity;
            } else {
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                try {
                    return new StringEntity(HttpUtils.encode((Map) body));
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        } else if (body instanceof Provider) {
            Provider provider = (Provider) body;
            return getRequestEntity(provider.get(), headers, method);
        } else {
            throw new RuntimeException("Unsupported body: " + body.getClass().getName());
        }
    }

    /**
     * Same five types that getMultiPart writes as binary parts; a map of only strings and other
     * objects stays form-urlencoded.
     */
    private static boolean requiresMultipart(Map<String, ?> params) {
        for (String key : params.keySet()) {
            Object val = params.get(key);
            if (val instanceof InputStream ||
                    val instanceof File ||
                    val instanceof FileObject ||
                    val instanceof byte[] ||
                    val instanceof Data) return true;
        }
        return false;
    }

    /**
     * Streams, byte arrays and Data are first written to files through FileUtils.toFile and sent
     * as binary parts without a filename. A File part gets a MIME type guessed from its name, and
     * a FileObject keeps its own content type and filename. Every other value is sent as text via
     * toString().
     */
    private static HttpEntity getMultiPart(Map<String, ?> params, HttpRequestBase method) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        try {
            for (String key : params.keySet()) {
                if (params.get(key) instanceof InputStream) {
                    builder.addBinaryBody(key, FileUtils.toFile((InputStream) params.get(key)));
                } else if (params.get(key) instanceof File) {
                    File f = (File) params.get(key);
                    builder.addBinaryBody(key, f, ContentType.create(MimeUtils.getMimeType(f.getName())), f.getName());
                } else if (params.get(key) instanceof byte[]) {
                    File file = FileUtils.toFile((byte[]) params.get(key));
                    builder.addBinaryBody(key, file);
                } else if (params.get(key) instanceof Data) {
                    File file = FileUtils.toFile(((Data) params.get(key)).save());
                    builder.addBinaryBody(key, file);
                } else if (params.get(key) instanceof FileObject) {
                    FileObject fileObject = (FileObject) params.get(key);
                    // The FileObject's extension is passed through so the stored file keeps it,
                    // for example "pdf" from "report.pdf".
                    File file = FileUtils.toFile(fileObject.getInputStream(), FilenameUtils.getExtension(fileObject.getFilename()));
                    builder.addBinaryBody(key, new FileInputStream(file), ContentType.create(fileObject.getContentType()), fileObject.getFilename());
                } else {
                    builder.addTextBody(key, params.get(key).toString());
                }
            }
            return builder.build();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Codes 200 through 300 count as success, and 1223 is also excluded; for example 204 and 300
     * give false, 301 and 404 give true.
     */
    public static boolean hasError(int status) {
        return (status < 200) || (status > 300 && status != 1223);
    }

    public static Map<String, String> decode(String url) {
        return decode(url, null);
    }

    /**
     * Splits on "?" so text on both sides is parsed as parameters: "a?b=1&c" yields a→null, b→"1",
     * c→null. A pair with more than one "=" or an empty value also keeps null. The filter gets the
     * lowercased key and true skips it; with duplicate keys the last wins.
     */
    public static Map<String, String> decode(String url, Predicate filter) {
        Map<String, String> params = new HashMap<String, String>();
        if (Utils.isEmpty(url)) return params;

        final String[] urlParts = url.split("\\?");
        for (String query : urlParts) {
            for (String param : query.split("&")) {
                String[] pair = param.split("=");
                String key = null;
                String value = null;
                try {
                    key = URLDecoder.decode(pair[0], "UTF-8");
                    if (filter != null && filter.apply(key.toLowerCase())) continue;
                    if (pair.length == 2) {
                        value = URLDecoder.decode(pair[1], "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                }
                params.put(key, value);
            }
        }
        return params;
    }

    /**
     * Keys are appended raw and only values are URL-encoded, so {a:"x y"} gives "a=x+y"; a null
     * value gives "a=".
     */
    public static String encode(Map<String, String> map) {
        StringBuilder s = new StringBuilder();
        for (String key : map.keySet()) {
            if (s.length() > 0) s.append("&");
            Object val = map.get(key);
            if (val == null) {
                s.append(key).append("=");
            } else {
                s.append(key).append("=").append(URLEncoder.encode(val.toString()));
            }
        }
        return s.toString();
    }

    /**
     * Percent-encodes characters not allowed in a URI path, using Jetty's path encoding.
     */
    public static String encode(String s) {
        try {
            return URIUtil.encodePath(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String appendParams(String url, Map<String, String> params) {
        return prepareUrl(url, HttpUtils.encode(params));
    }

    /**
     * Params alternate name, value, so an odd count makes params[i + 1] run past the end; neither
     * part is encoded.
     */
    public static URL appendParams(URL url, String... params) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (query.length() > 0) query.append("&");
            query.append(params[i]).append("=").append(params[i + 1]);
        }
        String str = prepareUrl(url.toString(), query.toString());
        try {
            return new URL(str);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts the query right after an existing "?", as in "h/p?x=1" with "a=b" giving
     * "h/p?a=b&x=1"; else before "#", as "h/p#f" giving "h/p?a=b#f"; else appends. replaceAll acts
     * on every "?" in the URL, not just the first.
     */
    private static String prepareUrl(String url, String query) {
        if (url.contains("?")) {
            url = url.replaceAll("\\?", "?" + query + "&");
        } else if (url.contains("#")) {
            url = url.replaceAll("#", "?" + query + "#");
        } else {
            url = url + "?" + query;
        }
        return url;
    }

    public static Map<String, String> getHeaderMap(HttpServletRequest request) {
        return getHeaderMap(request, Predicates.alwaysFalse());
    }

    /**
     * The filter receives the lowercased header name and returning true drops it; for repeated
     * headers getHeader keeps the first value only.
     */
    public static Map<String, String> getHeaderMap(HttpServletRequest request, Predicate filter) {
        Map<String, String> headers = new HashMap<String, String>();
        Enumeration<?> e = request.getHeaderNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            if (filter != null && filter.apply(name.toLowerCase())) continue;

            String value = request.getHeader(name);
            headers.put(name, value);
        }
        return headers;
    }

    public static Map<String, String> getParamMap(HttpServletRequest req) {
        return getParamMap(req, null);
    }

    /**
     * Names starting with "_" are always dropped, and each parameter keeps only its first value. A
     * null request gives an immutable empty map.
     */
    public static Map<String, String> getParamMap(HttpServletRequest req, Predicate filter) {
        if (req == null) return Collections.emptyMap();
        final Map<String, String> map = new HashMap<>();
        final Enumeration<String> iter = req.getParameterNames();
        while (iter.hasMoreElements()) {
            String name = iter.nextElement();
            if ((filter == null || !filter.apply(name.toLowerCase())) && !name.startsWith("_")) {
                map.put(name, req.getParameter(name));
            }
        }
        return map;
    }

    /**
     * Name match is exact and case-sensitive; the first matching cookie wins and null means none
     * or no cookies at all.
     */
    public static javax.servlet.http.Cookie findCookie(HttpServletRequest request, String name) {
        if (request.getCookies() == null) {
            return null;
        }
        for (javax.servlet.http.Cookie cookie : request.getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    public static boolean isMultiPart(HttpServletRequest req) {
        if (req == null || req.getHeader("Content-Type") == null) return false;
        return req.getHeader("Content-Type").toLowerCase().startsWith("multipart/form-data");
    }

    /**
     * Invalidating first drops all attributes of the old session, so the new one starts empty with
     * a fresh id.
     */
    public static void newSession(HttpServletRequest req) {
        HttpSession session = req.getSession(false);
        if (session != null) session.invalidate();
        req.getSession(true);
    }

    public static String getRemoteAddress(HttpServletRequest req) {
        if (req == null) return "";
        // The client sets X-Forwarded-For itself, so it is read only where disable.xforward is
        // false, behind a proxy that sets it.
        if (!Utils.prop(true, "disable.xforward") && req.getHeader("X-Forwarded-For") != null) {
            // The header may hold a comma-separated chain of addresses and is returned whole.
            return req.getHeader("X-Forwarded-For");
        }
        return req.getRemoteAddr();
    }

    /**
     * TrustSelfSignedStrategy accepts chains of length one on top of the default trust store;
     * other chains still go through normal checks.
     */
    private static SSLConnectionSocketFactory trustAllFactory() {
        try {
            SSLContext sslcontext = SSLContexts.custom()
                    .loadTrustMaterial(null, new TrustSelfSignedStrategy())
                    .build();
            // null protocols: whatever the JVM allows
            return new SSLConnectionSocketFactory(sslcontext,
                    null,
                    null,
                    new AllowAllHostnameVerifier());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both check methods return without throwing, so this TLSv1 context accepts any server chain.
     */
    private static SSLContext trustAllContext() {
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{
                    new X509TrustManager() {
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }

                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) {
                        }

                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) {
                        }
                    }
            };


            SSLContext sc = SSLContext.getInstance("TLSv1");
            sc.init(null, trustAllCerts, new SecureRandom());

            return sc;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * The property is read on every createClient and getConnectionManager call, so later calls
     * switch to the TRUST_ALL cache entries while clients cached under other keys stay unchanged.
     */
    public static void trustAllSSLCerts() {
        System.setProperty(TRUST_ALL, "true");
    }

    /**
     * The header's path plus query, or a RuntimeException when the referer is not a valid URI.
     */
    public static String getRefererPath(HttpServletRequest request) {
        return getPathQuery(request.getHeader("referer"));
    }

    /**
     * getQuery() returns the decoded query, so percent-escapes in the input are resolved in the
     * result; "h/p?a=1" gives "?a=1".
     */
    public static String getQuery(String uri) {
        try {
            URI parsedUri = new URI(uri);
            if (Utils.isEmpty(parsedUri.getQuery())) {
                return "";
            } else {
                return "?" + parsedUri.getQuery();
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getPathQuery(String uri) {
        try {
            URI parsedUri = new URI(uri);
            String path = parsedUri.getPath();
            if (!Utils.isEmpty(parsedUri.getQuery())) {
                path += "?" + parsedUri.getQuery();
            }
            return path;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getRootUrl(String url) {
        try {
            URI uri = new URI(url);
            int port = uri.getPort();
            if ("http".equals(uri.getScheme()) && port == 80) {
                port = -1;
            } else if ("https".equals(uri.getScheme()) && port == 443) {
                port = -1;
            }
            return new URL(uri.getScheme(), uri.getHost(), port, "").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * "a=1&b&c=" gives a→"1", b→"", c→""; a part without "=" is stored undecoded, and in "x=1=2"
     * only "1" is kept. An empty form yields a single ""→"" entry.
     */
    public static Map<String, String> decodeFormUrlEncoded(String form) {
        Map formData = new HashMap();
        String[] params = form.split("&");
        for (String param : params) {
            if (param.indexOf('=') >= 0) {
                String[] nv = param.split("=");
                String val = nv.length > 1 ? nv[1] : "";
                formData.put(Utils.decode(nv[0]), Utils.decode(val));
            } else {
                formData.put(param, "");
            }
        }
        return formData;
    }

    /**
     * Takes the text after "Basic " and splits the decoded value at the first colon only, so
     * "user:pa:ss" gives ["user", "pa:ss"]; no colon or a non-Basic header returns null.
     */
    public static String[] decodeBasic(String auth) {
        if (auth == null || !auth.trim().startsWith("Basic") || auth.trim().length() < 6) {
            return null;
        }
        String[] decoded = new String(Base64.decodeBase64(auth.trim().substring("Basic ".length()).getBytes())).split(":", 2);
        if (decoded.length != 2) return null;
        return decoded;
    }

    /**
     * String concatenation turns a null password into the text "null" before encoding.
     */
    public static String encodeBasic(String username, String password) {
        return "Basic " + Utils.toBase64(username + ":" + password);
    }

    /**
     * Status and headers are written before the body; a response without an input stream makes
     * IOUtils.copy throw NullPointerException, which is ignored so the status and headers still go
     * out.
     */
    public static void proxyResponse(HttpResponse response, HttpServletResponse httpResponse) throws IOException {
        Map<String, String> headers = response.getHeaders();
        httpResponse.setStatus(response.getCode());

        for (String header : headers.keySet()) {
            httpResponse.setHeader(header, headers.get(header));
        }

        try {
            IOUtils.copy(response.getInputStream(), httpResponse.getOutputStream());
        } catch (NullPointerException e) {
        }
    }

    /**
     * Content-Length is skipped in any case because HttpClient sets it from the entity and rejects
     * a request that already has one. The URL is host plus request URI plus any query, and the
     * body streams from the servlet input.
     */
    public static HttpRequest proxyRequest(HttpServletRequest req, String host) throws IOException {
        Map<String, String> headers = new HashMap<>();
        String method = req.getMethod().toUpperCase();

        Enumeration<String> headerNames = req.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String header = headerNames.nextElement();
            if (header.toLowerCase().equals("content-length")) continue;
            headers.put(header, req.getHeader(header));
        }

        String fullUrl = host + req.getRequestURI() + (req.getQueryString() != null ? "?" + req.getQueryString() : "");

        return new HttpRequest(method, fullUrl, req.getInputStream(), headers);
    }


    /**
     * Names the pool thread after the request while it runs so thread dumps show the work; the
     * finally restores the name because cached-pool threads are reused.
     */
    private static class FutureRequest implements Callable<HttpResponse> {

        private HttpRequest request;

        private FutureRequest(HttpRequest request) {
            this.request = request;
        }

        @Override
        public HttpResponse call() throws Exception {
            Thread t = Thread.currentThread();
            String name = t.getName();
            try {
                t.setName(request.toString());
                return _run(request);
            } finally {
                t.setName(name);
            }
        }
    }

    private static class AutoCloseFutureRequest extends FutureRequest {

        private AutoCloseFutureRequest(HttpRequest request) {
            super(request);
        }

        @Override
        public HttpResponse call() throws Exception {
            // Reads the whole body into the response and closes it, so the connection returns to
            // the pool before the future completes.
            return super.call().readString().close();
        }
    }


    /**
     * Both checks return without throwing, so every chain passes, and getAcceptedIssuers returns
     * null.
     */
    private static class DefaultTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    /**
     * Overlays replacement parameters on the wrapped request; the merged map is built on first use
     * and then reused, so later changes to the override map are not seen.
     */
    private static class ReplacedParametersRequest extends HttpServletRequestWrapper {
        private final Map<String, String[]> overridenParams;
        private Map<String, String[]> mergedParams;

        public ReplacedParametersRequest(HttpServletRequest req, Map<String, String[]> override) {
            super(req);
            this.overridenParams = override;
        }

        @Override
        public Map getParameterMap() {
            // Originals go in first and overrides second, so an override wins: a=[1] with override
            // a=[2], b=[3] merges to a=[2], b=[3].
            if (mergedParams == null) {
                mergedParams = new HashMap<>();
                mergedParams.putAll(super.getParameterMap());
                mergedParams.putAll(overridenParams);
            }
            return Collections.unmodifiableMap(mergedParams);
        }

        @Override
        public Enumeration getParameterNames() {
            return Collections.enumeration(getParameterMap().keySet());
        }

        @Override
        public String[] getParameterValues(String name) {
            return (String[]) getParameterMap().get(name);
        }

        @Override
        public String getParameter(String name) {
            final String[] values = (String[]) getParameterMap().get(name);
            // Only the first value of a multi-valued parameter is returned.
            if (values != null)
                return values[0];
            else
                return super.getParameter(name);
        }

        /**
         * Rebuilt from the merged map using first values only, form-encoded as UTF-8; pair order
         * follows HashMap iteration and is not the original order.
         */
        @Override
        public String getQueryString() {
            List<NameValuePair> params = new ArrayList<>();
            for (Object param : getParameterMap().keySet()) {
                params.add(new BasicNameValuePair(param.toString(), getParameter(param.toString())));
            }

            return URLEncodedUtils.format(params, "UTF-8");
        }

    }

    /**
     * Returns a wrapper rather than changing req, so only code given the returned request sees the
     * replaced parameters.
     */
    public static HttpServletRequest insertParam(HttpServletRequest req, Map<String, String[]> changes) {
        return new ReplacedParametersRequest(req, changes);
    }
}
