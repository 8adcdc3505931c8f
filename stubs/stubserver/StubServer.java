/*
 * Stand-in for the app's servers (article, user, shop, pay and tracing servers, and the APK download):
 * one small HTTP server on 127.0.0.1 that keeps all its data in memory. The app's hosts do not exist
 * here; point the JVM's proxy setting (http.proxyHost/http.proxyPort) at this server and every request
 * arrives with its full URL, so one server answers for all hosts. Each *Routes file holds one server's paths.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {

    /** Answers one request, or returns null when the path is not its own. */
    public interface Handler {
        Reply handle(Request request) throws IOException;
    }

    /** A logged-in user: the token and session id the servers issued. */
    public static class Session {
        public final String phone;
        public final String alias;
        public final String token;
        public final String sessionId;

        Session(String phone, String alias, String token, String sessionId) {
            this.phone = phone;
            this.alias = alias;
            this.token = token;
            this.sessionId = sessionId;
        }
    }

    private final HttpServer http;
    private final List<String> prefixes = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private int issued;

    public final ArticleRoutes article = new ArticleRoutes(this);
    public final UserRoutes user = new UserRoutes(this);
    public final ShopRoutes shop = new ShopRoutes(this);
    public final TracingRoutes tracing = new TracingRoutes(this);
    public final ApkRoutes apk = new ApkRoutes(this);
    public final ArticleMediaRoutes articleMedia = new ArticleMediaRoutes(this);

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    /** Starts the server on a free port of 127.0.0.1 and points the JVM's proxy setting at it. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        http.stop(0);
    }

    /** Registers a handler for the URLs that start with the prefix ("host:port/path", no scheme). */
    public void route(String prefix, Handler handler) {
        prefixes.add(prefix);
        handlers.add(handler);
    }

    /** Opens a session for a phone: a new token and session id. */
    public synchronized Session login(String phone, String alias) {
        issued++;
        Session s = new Session(phone, alias, "token" + issued + "-" + Long.toHexString(System.nanoTime()),
                "session" + issued);
        sessions.put(s.sessionId, s);
        sessions.put(s.token, s);
        return s;
    }

    /** The session that a session id or token names, or null. */
    public Session session(String idOrToken) {
        return idOrToken == null ? null : sessions.get(idOrToken);
    }

    /** Ends a session (the app's next request with it is refused). */
    public void expire(Session s) {
        sessions.remove(s.sessionId);
        sessions.remove(s.token);
    }

    /** Opens an ended session again under the same token and session id (a re-login of its device). */
    public void restore(Session s) {
        sessions.put(s.sessionId, s);
        sessions.put(s.token, s);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = null;
            for (int i = 0; i < handlers.size() && reply == null; i++) {
                if (request.target().startsWith(prefixes.get(i))) {
                    reply = handlers.get(i).handle(request);
                }
            }
            if (reply == null) {
                reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        exchange.sendResponseHeaders(reply.status, reply.chunked ? 0 : (reply.body.length == 0 ? -1 : reply.body.length));
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** What a handler answers. */
    public static class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        boolean chunked;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** Sends the body without a content length. */
        public Reply chunked() {
            chunked = true;
            return this;
        }
    }

    /** One request: the full URL, headers, query and form fields, and uploaded files. */
    public static class Request {
        public final String method;
        public final URI uri;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final Map<String, List<String>> fields = new LinkedHashMap<>();
        public final Map<String, Part> files = new LinkedHashMap<>();
        /** Every uploaded file of each field, in order (files keeps the last one of a field). */
        public final Map<String, List<Part>> fileLists = new LinkedHashMap<>();
        private final String target;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI();
            headers = exchange.getRequestHeaders();
            body = readAll(exchange.getRequestBody());
            String host = uri.getHost() != null
                    ? uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                    : exchange.getRequestHeaders().getFirst("Host");
            target = host + uri.getRawPath();
            parseQuery(uri.getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** "host:port/path" */
        public String target() {
            return target;
        }

        public String path() {
            return uri.getPath();
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        /** A query or form field, or null. */
        public String field(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public List<String> fieldList(String name) {
            List<String> values = fields.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        private void add(String name, String value) {
            List<String> values = fields.get(name);
            if (values == null) {
                values = new ArrayList<>();
                fields.put(name, values);
            }
            values.add(value);
        }

        private void parseQuery(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }

        private void parseMultipart(String boundary) {
            if (boundary.startsWith("\"")) {
                boundary = boundary.substring(1, boundary.length() - 1);
            }
            byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, mark, 0);
            while (pos >= 0) {
                int start = pos + mark.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(body, mark, start);
                if (next < 0) {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attribute(head, "name");
                String filename = attribute(head, "filename");
                if (filename != null) {
                    files.put(name, new Part(filename, content));
                    if (!fileLists.containsKey(name)) {
                        fileLists.put(name, new ArrayList<Part>());
                    }
                    fileLists.get(name).add(files.get(name));
                    add(name, filename);
                } else if (name != null) {
                    add(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String attribute(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) {
                i = head.indexOf(";" + key + "=\"");
            }
            if (i < 0) {
                return null;
            }
            int from = i + key.length() + 3;
            return head.substring(from, head.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** An uploaded file. */
    public static class Part {
        public final String filename;
        public final byte[] content;

        Part(String filename, byte[] content) {
            this.filename = filename;
            this.content = content;
        }
    }

    /** Quotes a string as a JSON value. */
    public static String quote(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('"').toString();
    }
}
