/*
 * Runs a loopback HTTP server that is also the app JVM's proxy. An accept thread hands each socket
 * to a daemon pool. serveConnection either terminates TLS on a CONNECT tunnel or reads plain
 * requests. httpLoop parses each request into a Request for dispatch, which records it and then
 * tries overrides before routes. start keeps one shared instance and applies the proxy and trust
 * properties again on every call; once that instance is stopped, the next call builds a new one on
 * a new ephemeral port.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the app's content servers (the fixed https hosts *.example that the app code
 * names: www.news-portal.example, www.portal.example, www.video-site.example, config.example ...),
 * for tests and local runs on this machine, where those hosts do not exist.
 *
 * <p>It is one plain JDK program listening on 127.0.0.1 (an ephemeral port by default) that is
 * also an HTTP proxy: the JVM that runs the app is given https.proxyHost/https.proxyPort (and
 * http.*) pointing here, so the app keeps its own URLs. A "CONNECT host:443" for a *.example host
 * is answered by this server itself: it terminates TLS with its own certificate
 * (stubs/data/tls/server.p12, SAN for every host the code names) and then serves HTTP/1.1 on the
 * tunnel, dispatching by Host. The client trusts that certificate through
 * javax.net.ssl.trustStore = stubs/data/tls/truststore.p12 (set by start() and, for the whole test
 * JVM, by surefire's argLine). Nothing is forwarded anywhere: other hosts get 502.
 *
 * <p>Every answer is computed from the request and the data files under stubs/data (see
 * ContentRoutes, AccountRoutes and stubs/README.md for the routes and the URL forms of the app
 * they answer).
 *
 * <p>Harness: {@code StubServer server = StubServer.start();} (idempotent; sets the JVM
 * properties), {@code server.data()} to read or change the content and state,
 * {@code server.requests()} for what the app asked, {@code server.route(...)} to add routes.
 * Runner: {@code java -cp target/test-classes stubserver.StubServer [port]} prints the JVM
 * options that point another JVM at it.
 */
public final class StubServer {

    /** Computes the answer to one request. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static final class Route {
        final String host;
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String host, String method, String path, Handler handler) {
            this.host = host.toLowerCase(Locale.ROOT);
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }

        boolean hostMatches(String h) {
            if (host.equals("*")) {
                return true;
            }
            if (host.startsWith("*.")) {
                return h.endsWith(host.substring(1));
            }
            return host.equals(h);
        }
    }

    public static final String STORE_PASSWORD = "stubserver";

    private static StubServer instance;

    private final Path dataDir;
    private final ContentData data;
    private final List<Route> overrides = new CopyOnWriteArrayList<>();
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final KeyManager[] keyManagers;
    private final Map<String, SSLContext> tlsByProvider = new ConcurrentHashMap<>();
    private final ExecutorService pool;
    private ServerSocket serverSocket;
    private volatile boolean closed;

    public StubServer(Path dataDir) throws Exception {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        this.data = new ContentData(this.dataDir);
        this.keyManagers = loadKeys(this.dataDir.resolve("tls/server.p12"));
        AtomicInteger n = new AtomicInteger();
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        ContentRoutes.register(this);
        AccountRoutes.register(this);
    }

    /**
     * Starts the shared server of this class loader on an ephemeral port if it is not running,
     * points this JVM's proxy and trust settings at it, and returns it.
     */
    public static synchronized StubServer start() {
        try {
            if (instance == null || instance.closed) {
                StubServer s = new StubServer(findDataDir());
                s.listen(0);
                instance = s;
            }
            instance.applyJvmSettings();
            return instance;
        } catch (Exception e) {
            throw new IllegalStateException("content server stand-in did not start", e);
        }
    }

    /** Binds to 127.0.0.1:port (0 = any free port) and starts accepting. */
    public StubServer listen(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::acceptLoop, "stub-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public ContentData data() {
        return data;
    }

    /** The account side's data and state (the same object as data().accounts()). */
    public AccountData accounts() {
        return data.accounts();
    }

    /**
     * Answers one request without a connection (it is recorded like the others), e.g. to follow
     * the authorization URL the app opens in a browser:
     * {@code fetch("GET", url, Map.of(), null).headers.get("Location")}.
     */
    public Response fetch(String method, String url, Map<String, String> headers, byte[] body) {
        boolean secure = url.startsWith("https://");
        String rest = url.substring(url.indexOf("//") + 2);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String target = slash < 0 ? "/" : rest.substring(slash);
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            host = host.substring(0, colon);
        }
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        h.putAll(headers);
        return dispatch(new Request(method, host, target, h, body == null ? new byte[0] : body, secure));
    }

    public Path dataDir() {
        return dataDir;
    }

    /** Requests received so far, as "METHOD https://host/path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    /**
     * Adds a route: host is an exact name, "*.suffix" or "*"; method "GET", "POST" ... or "*";
     * pathRegex must match the whole path (its groups are Request.group(i)). The first route that
     * matches answers, so routes added here come after the content routes.
     */
    public StubServer route(String host, String method, String pathRegex, Handler handler) {
        routes.add(new Route(host, method, pathRegex, handler));
        return this;
    }

    /** Like route, but placed before every other route, e.g. for a test that wants a failure. */
    public StubServer override(String host, String method, String pathRegex, Handler handler) {
        // Each override goes in at index 0, so the one added last is tried first.
        overrides.add(0, new Route(host, method, pathRegex, handler));
        return this;
    }

    /** Drops the routes added with override. */
    public void clearOverrides() {
        overrides.clear();
    }

    /** System properties that point a JVM at this server (proxy and trust store). */
    public Map<String, String> jvmSettings() {
        Map<String, String> p = new TreeMap<>();
        String port = Integer.toString(port());
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        p.put("https.proxyHost", loopback);
        p.put("https.proxyPort", port);
        p.put("http.proxyHost", loopback);
        p.put("http.proxyPort", port);
        p.put("javax.net.ssl.trustStore", dataDir.resolve("tls/truststore.p12").toString());
        p.put("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        p.put("javax.net.ssl.trustStoreType", "PKCS12");
        return p;
    }

    /**
     * Sets the properties of jvmSettings() (read by OkHttp each time a client is built, and by
     * the JDK's proxy selector on each connection) and an HttpsURLConnection factory that trusts
     * the stand-in's certificate (for HttpURLConnection). An OkHttpClient built before this call
     * keeps its old trust: call start() before the app builds its HTTP client.
     */
    public void applyJvmSettings() {
        for (Map.Entry<String, String> e : jvmSettings().entrySet()) {
            System.setProperty(e.getKey(), e.getValue());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(new TrustingSocketFactory(dataDir.resolve("tls/truststore.p12")));
    }

    /**
     * HttpURLConnection's TLS sockets, trusting the stand-in's certificate, made with the security
     * provider that is first when a connection is made (Robolectric puts Conscrypt first after the
     * server may have started; the JDK's own TLS then no longer starts).
     */
    static final class TrustingSocketFactory extends SSLSocketFactory {
        private final Path trustStore;
        private final Map<String, SSLSocketFactory> byProvider = new ConcurrentHashMap<>();

        TrustingSocketFactory(Path trustStore) {
            this.trustStore = trustStore;
        }

        private SSLSocketFactory delegate() {
            return byProvider.computeIfAbsent(Security.getProviders()[0].getName(), name -> {
                try {
                    KeyStore trust = KeyStore.getInstance("PKCS12");
                    try (InputStream in = Files.newInputStream(trustStore)) {
                        trust.load(in, STORE_PASSWORD.toCharArray());
                    }
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trust);
                    SSLContext ctx = SSLContext.getInstance("TLS");
                    ctx.init(null, tmf.getTrustManagers(), null);
                    return ctx.getSocketFactory();
                } catch (Exception e) {
                    throw new IllegalStateException("trust for the stand-in's certificate", e);
                }
            });
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate().getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate().getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return delegate().createSocket(s, host, port, autoClose);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate().createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return delegate().createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate().createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return delegate().createSocket(address, port, localAddress, localPort);
        }
    }

    public void stop() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        pool.shutdownNow();
    }

    /** stubs/data: -Dstubserver.data, else found from the working directory upwards. */
    static Path findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) {
            return Paths.get(prop);
        }
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs/data");
            if (Files.isRegularFile(candidate.resolve("site.json"))) {
                return candidate;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/data not found from " + System.getProperty("user.dir"));
    }

    private static KeyManager[] loadKeys(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        return kmf.getKeyManagers();
    }

    /**
     * The server side of the tunnel uses the provider that is first in this JVM at the time of
     * the handshake: where a test framework put Conscrypt first (Robolectric), the JDK's own
     * TLS cannot start any more (its EC groups fail to initialise under Conscrypt), so Conscrypt
     * serves; elsewhere the JDK's.
     */
    private SSLContext tls() throws Exception {
        Provider first = Security.getProviders()[0];
        String name = first.getName().equals("Conscrypt") ? "Conscrypt" : "SunJSSE";
        SSLContext ctx = tlsByProvider.get(name);
        if (ctx == null) {
            // A JDK-side context is always taken from SunJSSE by name, whichever provider is
            // first, so the key managers from loadKeys (also SunJSSE) fit it.
            ctx = SSLContext.getInstance("TLS", name.equals("Conscrypt") ? first : Security.getProvider("SunJSSE"));
            ctx.init(keyManagers, null, null);
            tlsByProvider.put(name, ctx);
        }
        return ctx;
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = serverSocket.accept();
                pool.execute(() -> serveConnection(s));
            } catch (IOException e) {
                if (closed) {
                    return;
                }
            }
        }
    }

    /** Hosts this server answers for; anything else is refused, never forwarded. */
    static boolean servedHost(String host) {
        return host.endsWith(".example") || host.equals("localhost") || host.equals("127.0.0.1");
    }

    private void serveConnection(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(120_000);
            InputStream rawIn = s.getInputStream();
            OutputStream rawOut = s.getOutputStream();
            // Read the first request line unbuffered, so nothing of a TLS hello is swallowed.
            String first = readLine(rawIn);
            if (first == null) {
                return;
            }
            // A real forward proxy would open a tunnel to the named host. Here the 200 is followed
            // by a TLS handshake with this server's own key, so the client's TLS session ends here
            // and nothing reaches the real host.
            if (first.startsWith("CONNECT ")) {
                String authority = first.split(" ")[1];
                while (true) {
                    String h = readLine(rawIn);
                    if (h == null || h.isEmpty()) {
                        break;
                    }
                }
                int colon = authority.lastIndexOf(':');
                String host = (colon < 0 ? authority : authority.substring(0, colon)).toLowerCase(Locale.ROOT);
                int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
                // Hosts outside servedHost get 502 and the connection closes; nothing is ever
                // relayed.
                if (!servedHost(host)) {
                    rawOut.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    rawOut.flush();
                    return;
                }
                rawOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                rawOut.flush();
                // The TLS socket is layered over the already-open socket, and with autoClose true
                // it closes that socket when it closes. setUseClientMode(false) must precede
                // startHandshake, or this side would act as the client.
                SSLSocket ssl = (SSLSocket) tls().getSocketFactory().createSocket(s, host, port, true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                httpLoop(null, new BufferedInputStream(ssl.getInputStream()), new BufferedOutputStream(ssl.getOutputStream()), host, true);
            } else {
                httpLoop(first, new BufferedInputStream(rawIn), new BufferedOutputStream(rawOut), null, false);
            }
        } catch (SocketException | EOFException e) {
            // client went away
        } catch (Exception e) {
            if (!closed) {
                System.err.println("stub server: " + e);
            }
        }
    }

    private void httpLoop(String firstLine, InputStream in, OutputStream out, String tunnelHost, boolean secure) throws IOException {
        String line = firstLine;
        while (true) {
            if (line == null) {
                line = readLine(in);
            }
            if (line == null) {
                return;
            }
            if (line.isEmpty()) {
                line = null;
                continue;
            }
            String[] parts = line.split(" ");
            if (parts.length < 3) {
                writeResponse(out, Response.text(400, "bad request line"), false, true);
                return;
            }
            String method = parts[0];
            String target = parts[1];
            String version = parts[2];
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            while (true) {
                String h = readLine(in);
                if (h == null) {
                    return;
                }
                if (h.isEmpty()) {
                    break;
                }
                int c = h.indexOf(':');
                if (c > 0) {
                    headers.put(h.substring(0, c).trim(), h.substring(c + 1).trim());
                }
            }
            byte[] body = readBody(in, headers);
            boolean reqSecure = secure;
            String host = tunnelHost;
            // absolute-form target: a plain-http proxy request
            if (target.startsWith("http://") || target.startsWith("https://")) {
                reqSecure = target.startsWith("https://");
                String rest = target.substring(target.indexOf("//") + 2);
                int slash = rest.indexOf('/');
                host = slash < 0 ? rest : rest.substring(0, slash);
                target = slash < 0 ? "/" : rest.substring(slash);
            } else if (headers.get("Host") != null) {
                host = headers.get("Host");
            }
            if (host == null) {
                host = "localhost";
            }
            int colon = host.lastIndexOf(':');
            // The ']' test keeps a bare IPv6 literal such as "[::1]" whole, while "[::1]:8080"
            // still loses its port.
            if (colon > 0 && host.indexOf(']') < colon) {
                host = host.substring(0, colon);
            }
            // HTTP/1.1 stays open unless the client sends "Connection: close", while HTTP/1.0
            // always closes here, even when it asks for keep-alive as many servers allow.
            boolean close = "close".equalsIgnoreCase(headers.get("Connection")) || version.equals("HTTP/1.0");
            Request req = new Request(method, host, target, headers, body, reqSecure);
            Response resp = dispatch(req);
            writeResponse(out, resp, method.equals("HEAD"), close);
            if (close) {
                return;
            }
            line = null;
        }
    }

    /** Finds the first matching route and runs it; 404 when none matches, 500 when it throws. */
    public Response dispatch(Request req) {
        requests.add(req.toString());
        if (!servedHost(req.host)) {
            return Response.text(502, "the stand-in serves only *.example hosts: " + req.host);
        }
        boolean pathKnown = false;
        List<Route> all = new ArrayList<>(overrides);
        all.addAll(routes);
        for (Route r : all) {
            if (!r.hostMatches(req.host)) {
                continue;
            }
            Matcher m = r.path.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            // A route for GET also answers HEAD. writeResponse then sends the Content-Length of
            // the full body but omits the body itself.
            if (!r.method.equals("*") && !r.method.equalsIgnoreCase(req.method)
                    && !(req.method.equals("HEAD") && r.method.equals("GET"))) {
                continue;
            }
            req.match = m;
            try {
                Response resp = r.handler.handle(req);
                if (resp != null) {
                    return resp;
                }
            } catch (Exception e) {
                return Response.text(500, "stand-in error: " + e);
            }
        }
        return pathKnown ? Response.text(405, "method not allowed: " + req.method)
                : Response.notFound(req.url());
    }

    private static void writeResponse(OutputStream out, Response resp, boolean head, boolean close) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(Response.reason(resp.status)).append("\r\n");
        if (resp.contentType != null) {
            sb.append("Content-Type: ").append(resp.contentType).append("\r\n");
        }
        sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        // Every answer is marked no-store, whatever the handler set, so a client cache never hands
        // an older answer to a later test.
        sb.append("Cache-Control: no-store\r\n");
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append(close ? "Connection: close\r\n" : "Connection: keep-alive\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) {
            out.write(resp.body);
        }
        out.flush();
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String te = headers.get("Transfer-Encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException();
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    // trailers up to the blank line
                    while (true) {
                        String t = readLine(in);
                        if (t == null || t.isEmpty()) {
                            break;
                        }
                    }
                    return buf.toByteArray();
                }
                buf.write(readFully(in, size));
                // The CRLF after each chunk's data is read but not checked.
                readLine(in);
            }
        }
        String cl = headers.get("Content-Length");
        if (cl != null) {
            return readFully(in, Integer.parseInt(cl.trim()));
        }
        return new byte[0];
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return b;
    }

    /** One CRLF- or LF-terminated line in ISO-8859-1, or null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            // A bare LF ends a line just as CRLF does, which is more lenient than strict HTTP.
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            sb.append((char) c);
            if (sb.length() > 65536) {
                throw new IOException("line too long");
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Runner: starts on the given port (default: any free port) and prints how to use it. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = new StubServer(findDataDir()).listen(port);
        System.out.println("content server stand-in on 127.0.0.1:" + s.port() + ", data " + s.dataDir());
        StringBuilder opts = new StringBuilder();
        for (Map.Entry<String, String> e : s.jvmSettings().entrySet()) {
            opts.append(" -D").append(e.getKey()).append('=').append(e.getValue());
        }
        System.out.println("JVM options:" + opts);
        System.out.flush();
        Thread.currentThread().join();
    }
}
