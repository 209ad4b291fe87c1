// Stand-in for the app's servers, which can't be had here: not the real services.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers (config and content, login, account, MyCME search, push inbox,
 * Parse installations, uploads, certificate e-mail, analytics, device data): not the real
 * services. Listens on 127.0.0.1:80 and, over TLS with the stand-in key of stubs/stub-tls.p12,
 * on 127.0.0.1:443, where alone the TLS_ONLY hosts answer; GET serves stubs/site/&lt;host&gt;/&lt;path&gt;
 * (content types from stubs/site/content-types); the /ws/, /parse/, /b/ss/, MyCME search and
 * account paths take data or answer from it. Run from the project root.
 * <p>
 * Robolectric loads this class once per sandbox class loader, so the server and what tests read
 * are kept in one JDK map under a system property, shared by every copy of the class.
 */
public class StubServer {

    private static final Path SITE = Paths.get("stubs/site");
    private static final String SALT = "SALT_PLACEHOLDER";

    /** The stand-in key (self-signed, for the names of stubs/hosts) of the TLS listener, which the JVMs trust. */
    private static final Path KEY_STORE = Paths.get("stubs/stub-tls.p12");
    private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();

    /** Hosts whose servers enforce TLS: a plain http request to them is refused. */
    private static final Set<String> TLS_ONLY = Set.of("config.example");

    @SuppressWarnings("unchecked")
    private static final Map<String, Object> SHARED = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("stubs.StubServer", k -> new ConcurrentHashMap<String, Object>());

    /** Users of the login stand-in: stubs/users.json (or the kept users) at start, plus registrations. */
    private static final List<Map<String, Object>> USERS = new CopyOnWriteArrayList<>();

    /** Where registrations are kept and read back at start, or null to keep none. */
    private static Path keptUsers;

    /** Parse installations by their installationId: the objectId given and the time first saved. */
    private static final Map<Object, Map<String, Object>> INSTALLATIONS = new ConcurrentHashMap<>();

    /** Starts the server unless it already runs, with the users of stubs/users.json. */
    public static synchronized void start() {
        start(null);
    }

    /** Starts the server unless it already runs; the users kept in the file (when present) replace stubs/users.json, and registrations are kept there. */
    public static synchronized void start(Path usersFile) {
        if (SHARED.containsKey("server")) {
            return;
        }
        try {
            keptUsers = usersFile;
            USERS.clear();
            Path users = usersFile != null && Files.exists(usersFile) ? usersFile : Paths.get("stubs/users.json");
            for (Object u : (List<?>) parse(Files.readString(users))) {
                USERS.add(map(u));
            }
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            HttpsServer tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            for (HttpServer s : List.of(server, tlsServer)) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(executor);
                s.start();
            }
            SHARED.put("server", server);
            SHARED.put("tlsServer", tlsServer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        for (String key : List.of("server", "tlsServer")) {
            HttpServer server = (HttpServer) SHARED.remove(key);
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private static SSLContext tlsContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY_STORE)) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // The JDK's TLS classes set themselves up once, from the providers of that moment; now, before
        // Robolectric puts Conscrypt first, whose EC parameters fail that set-up.
        context.createSSLEngine();
        return context;
    }

    /** Analytics hits received, each the decoded parameters of its query and body (pageName, ...). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> hits() {
        return (List<Map<String, String>>) SHARED.computeIfAbsent("hits", k -> new CopyOnWriteArrayList<>());
    }

    /** Bodies posted to the device-data endpoint. */
    @SuppressWarnings("unchecked")
    public static List<String> deviceData() {
        return (List<String>) SHARED.computeIfAbsent("deviceData", k -> new CopyOnWriteArrayList<>());
    }

    /** "host/path" entries (e.g. "config.example/app/1.3/config/troposphere.json") whose requests are dropped unanswered. */
    @SuppressWarnings("unchecked")
    public static Set<String> downPaths() {
        return (Set<String>) SHARED.computeIfAbsent("down", k -> ConcurrentHashMap.newKeySet());
    }

    /** "host/path" entries requested over TLS. */
    @SuppressWarnings("unchecked")
    public static Set<String> tlsPaths() {
        return (Set<String>) SHARED.computeIfAbsent("tls", k -> ConcurrentHashMap.newKeySet());
    }

    /** While offline every request is dropped unanswered, as if the server could not be reached. */
    public static void setOffline(boolean offline) {
        ((AtomicBoolean) SHARED.computeIfAbsent("offline", k -> new AtomicBoolean())).set(offline);
    }

    private static boolean isOffline() {
        return ((AtomicBoolean) SHARED.computeIfAbsent("offline", k -> new AtomicBoolean())).get();
    }

    private static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String path = x.getRequestURI().getPath();
            String query = x.getRequestURI().getRawQuery();
            String method = x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            boolean tls = x instanceof HttpsExchange;
            if (tls) {
                tlsPaths().add(host + path);
            }
            if (isOffline() || downPaths().contains(host + path)) {
                log("dropped " + method + " " + host + path);
                x.close();
            } else if (!tls && TLS_ONLY.contains(host)) {
                log("403 plain http " + method + " " + host + path);
                send(x, 403, "text/plain", "TLS required".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/b/ss/")) {
                hit(x, query, body);
            } else if (method.equals("POST") && path.equals("/ws/login")) {
                login(x, body);
            } else if (method.equals("POST") && path.equals("/ws/register")) {
                register(x, body);
            } else if (method.equals("POST") && path.startsWith("/ws/inbox/")) {
                inbox(x, host, path, body);
            } else if (method.equals("POST") && path.equals("/ws/upload")) {
                upload(x, body);
            } else if (method.equals("POST") && path.equals("/ws/device_data")) {
                deviceData(x, query, body);
            } else if (method.equals("POST") && path.equals("/parse/classes/_Installation")) {
                installation(x, body);
            } else if (method.equals("GET") && path.matches("/app/1\\.3/mycme/data/search/[^/]+/[^/]+\\.json")) {
                search(x, host, x.getRequestURI().getRawPath());
            } else if (method.equals("GET") && path.matches("/app/1\\.3/mycme/ws/account/[^/]+\\.json")) {
                account(x, x.getRequestURI().getRawPath());
            } else if (method.equals("GET") && path.equals("/ws/email_certificate")) {
                emailCertificate(x, host, query);
            } else if (method.equals("GET")) {
                file(x, host, path);
            } else {
                notFound(x, method, host + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Static files

    private static void file(HttpExchange x, String host, String path) throws Exception {
        Path f = SITE.resolve(host + path);
        if (Files.isDirectory(f)) {
            f = f.resolve("index.json");
        }
        Path sql = SITE.resolve(host + path.replaceAll("\\.sqlite$", ".sql"));
        if (!Files.exists(f) && path.endsWith(".sqlite") && Files.exists(sql)) {
            f = sqlite(Paths.get("target/stub-db", host + path), sql);
        }
        if (!Files.isRegularFile(f)) {
            notFound(x, "GET", host + path);
            return;
        }
        byte[] data = Files.readAllBytes(f);
        x.getResponseHeaders().set("ETag", "\"" + sha256(data) + "\"");
        send(x, 200, contentType(host + path), data);
    }

    /** The content type from stubs/site/content-types ("regex content-type" lines, first match wins), else by extension. */
    private static String contentType(String hostPath) throws IOException {
        Path types = SITE.resolve("content-types");
        for (String line : Files.exists(types) ? Files.readAllLines(types) : List.<String>of()) {
            String[] p = line.trim().split("\\s+", 2);
            if (p.length == 2 && !p[0].startsWith("#") && hostPath.matches(p[0])) {
                return p[1];
            }
        }
        String ext = hostPath.substring(hostPath.lastIndexOf('.') + 1);
        switch (ext) {
            case "json": return "application/json";
            case "html": return "text/html";
            case "png": return "image/png";
            case "jpg": return "image/jpeg";
            case "pdf": return "application/pdf";
            case "js": return "application/javascript";
            case "css": return "text/css";
            default: return "application/octet-stream";
        }
    }

    /** The IDDx sample database: built from its .sql text with sqlite-jdbc, again when the text is newer. */
    private static synchronized Path sqlite(Path db, Path sql) throws Exception {
        if (!Files.exists(db) || Files.getLastModifiedTime(db).compareTo(Files.getLastModifiedTime(sql)) < 0) {
            Files.createDirectories(db.getParent());
            Files.deleteIfExists(db);
            try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db, new Properties());
                    Statement s = c.createStatement()) {
                for (String q : Files.readString(sql).split(";\\s*(\\n|$)")) {
                    if (!q.isBlank()) {
                        s.executeUpdate(q);
                    }
                }
            }
        }
        return db;
    }

    // Endpoints

    /** Login: {"email","password",...} of a known user gives the account; else 401 {"description"}. */
    private static void login(HttpExchange x, byte[] body) throws IOException {
        Map<String, Object> in = map(parse(utf8(body)));
        Map<String, Object> user = user(in.get("email"));
        log("login " + in.get("email") + (user == null ? " unknown" : ""));
        if (user == null || !user.get("password").equals(in.get("password"))) {
            json(x, 401, Map.of("description", "Wrong e-mail or password"));
        } else {
            json(x, 200, account(user));
        }
    }

    /** Registration: the posted JSON with a new e-mail and a password becomes a user; answers 201 with its account. */
    private static void register(HttpExchange x, byte[] body) throws IOException {
        Map<String, Object> user = map(parse(utf8(body)));
        Object email = user.get("email");
        log("register " + email);
        if (!(email instanceof String) || !(user.get("password") instanceof String)) {
            json(x, 400, Map.of("description", "E-mail and password are required"));
        } else if (user(email) != null) {
            json(x, 409, Map.of("description", "This e-mail is already registered"));
        } else {
            user.putIfAbsent("id", String.valueOf(1000 + USERS.size() + 1));
            user.putIfAbsent("EmailAddress", email);
            USERS.add(user);
            if (keptUsers != null) {
                Files.createDirectories(keptUsers.toAbsolutePath().getParent());
                Files.writeString(keptUsers, toJson(USERS));
            }
            json(x, 201, account(user));
        }
    }

    private static Map<String, Object> user(Object email) {
        for (Map<String, Object> u : USERS) {
            if (String.valueOf(u.get("email")).equalsIgnoreCase(String.valueOf(email))) {
                return u;
            }
        }
        return null;
    }

    /** Account service, GET .../ws/account/&lt;id&gt;.json: the account of the user with that id; 404 for none. */
    private static void account(HttpExchange x, String rawPath) throws IOException {
        String id = URLDecoder.decode(rawPath.replaceAll(".*/([^/]+)\\.json$", "$1"), StandardCharsets.UTF_8);
        for (Map<String, Object> u : USERS) {
            if (id.equals(String.valueOf(u.get("id")))) {
                log("account " + id);
                json(x, 200, account(u));
                return;
            }
        }
        notFound(x, "GET", "account " + id);
    }

    private static Map<String, Object> account(Map<String, Object> user) {
        Map<String, Object> account = new LinkedHashMap<>(user);
        account.remove("password");
        return account;
    }

    /**
     * Push inbox, POST /ws/inbox/&lt;product&gt;/&lt;device&gt; with body {} or {"after_id"}: Basic user
     * &lt;product&gt;, password hex SHA-256 of salt + body + device + product. Answers the notifications of
     * stubs/site/&lt;host&gt;/ws/inbox.json (an array, oldest first) after after_id, newest first.
     */
    private static void inbox(HttpExchange x, String host, String path, byte[] body) throws Exception {
        String[] seg = path.split("/");
        String product = seg[3], device = seg[4];
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(SALT.getBytes());
        md.update(body);
        md.update(device.getBytes());
        md.update(product.getBytes());
        String password = String.format("%064x", new java.math.BigInteger(1, md.digest()));
        String expected = "Basic " + Base64.getEncoder().encodeToString((product + ":" + password).getBytes(StandardCharsets.US_ASCII));
        if (!expected.equals(x.getRequestHeaders().getFirst("Authorization"))) {
            log("inbox " + product + "/" + device + ": authorization refused");
            send(x, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object afterId = body.length == 0 ? null : map(parse(utf8(body))).get("after_id");
        Path file = SITE.resolve(host + "/ws/inbox.json");
        List<Object> out = new ArrayList<>();
        for (Object n : Files.exists(file) ? (List<?>) parse(Files.readString(file)) : List.of()) {
            out.add(0, n);
            if (afterId != null && String.valueOf(afterId).equals(String.valueOf(map(n).get("id")))) {
                out.clear();
            }
        }
        log("inbox " + product + "/" + device + " after " + afterId + ": " + out.size());
        json(x, 200, Map.of("notifications", out));
    }

    /**
     * MyCME search, GET .../data/search/&lt;country&gt;/&lt;term&gt;.json: {"CMEs"} of the sample courses
     * (data/courses.json beside it) offered in that country whose title holds the term, ignoring case.
     */
    private static void search(HttpExchange x, String host, String rawPath) throws IOException {
        String[] seg = rawPath.split("/");
        String country = URLDecoder.decode(seg[seg.length - 2], StandardCharsets.UTF_8);
        String term = URLDecoder.decode(seg[seg.length - 1].replaceAll("\\.json$", ""), StandardCharsets.UTF_8).toLowerCase();
        Path courses = SITE.resolve(host + rawPath.replaceAll("/search/.*", "/courses.json"));
        List<Object> found = new ArrayList<>();
        for (Object c : (List<?>) map(parse(Files.readString(courses))).get("CMEs")) {
            Object countries = map(c).get("CountryCodes");
            String title = String.valueOf(map(map(c).get("Overview")).get("Title")).toLowerCase();
            if (title.contains(term) && (countries == null || ((List<?>) countries).contains(country))) {
                found.add(c);
            }
        }
        log("search " + country + " \"" + term + "\": " + found.size());
        json(x, 200, Map.of("CMEs", found));
    }

    /**
     * Parse installation, POST /parse/classes/_Installation: the first save of an installationId gets
     * a new objectId and its time (201); a later save of the same one keeps both (200, with updatedAt).
     */
    private static void installation(HttpExchange x, byte[] body) throws IOException {
        Object id = map(parse(utf8(body))).get("installationId");
        String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
        Map<String, Object> kept = INSTALLATIONS.get(id);
        if (kept == null) {
            kept = Map.of("objectId", java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 10), "createdAt", now);
            INSTALLATIONS.put(id, kept);
            log("parse installation " + id + " saved as " + kept.get("objectId"));
            json(x, 201, kept);
        } else {
            log("parse installation " + id + " saved again as " + kept.get("objectId"));
            json(x, 200, Map.of("objectId", kept.get("objectId"), "createdAt", kept.get("createdAt"), "updatedAt", now));
        }
    }

    /** Certificate upload: multipart parts file and meta stored under target/stub-uploads/&lt;n&gt;/; 201, or 400 text/plain. */
    private static void upload(HttpExchange x, byte[] body) throws IOException {
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> parts = multipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        for (String name : List.of("file", "meta")) {
            if (!parts.containsKey(name)) {
                log("upload refused: no " + name + " part");
                send(x, 400, "text/plain", ("The upload has no " + name + " part").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        Path dir = Paths.get("target/stub-uploads", String.valueOf(System.currentTimeMillis()));
        Files.createDirectories(dir);
        Files.write(dir.resolve("file.jpg"), parts.get("file"));
        Files.write(dir.resolve("meta.json"), parts.get("meta"));
        log("upload stored in " + dir + ": " + utf8(parts.get("meta")));
        send(x, 201, "text/plain", ("Stored in " + dir).getBytes(StandardCharsets.UTF_8));
    }

    /** Parts by name; bytes kept as sent (ISO-8859-1 maps each byte to one char). */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (m.find() && part.endsWith("\r\n")) {
                parts.put(m.group(1), part.substring(h + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    /**
     * Certificate e-mail, GET /ws/email_certificate?user=&lt;id&gt;&amp;course=&lt;id&gt;: {"MessageCode":0} when
     * the user's exam history (stubs/site/&lt;host&gt;/ws/exam_history/&lt;user&gt;.json) has the course, else
     * {"MessageCode":1,"MessageText"}.
     */
    private static void emailCertificate(HttpExchange x, String host, String query) throws IOException {
        Map<String, String> q = params(query);
        Path history = SITE.resolve(host + "/ws/exam_history/" + q.get("user") + ".json");
        boolean found = false;
        for (Object e : Files.exists(history) ? (List<?>) map(parse(Files.readString(history))).get("ExamHistory") : List.of()) {
            Map<String, Object> exam = map(e);
            String idKey = Boolean.TRUE.equals(exam.get("IsExternalExam")) ? "ExternalExamId" : "ActivityId";
            found |= String.valueOf(exam.get(idKey)).equals(q.get("course"));
        }
        log("email certificate user " + q.get("user") + " course " + q.get("course") + (found ? " sent" : " unknown"));
        json(x, 200, found ? Map.of("MessageCode", 0, "MessageText", "Certificate sent")
                : Map.of("MessageCode", 1, "MessageText", "Unknown user or course"));
    }

    /** Analytics hit (Adobe /b/ss/&lt;rsid&gt;/...): its query and form body parameters kept in hits(). */
    private static void hit(HttpExchange x, String query, byte[] body) throws IOException {
        Map<String, String> hit = params(query);
        hit.putAll(params(utf8(body)));
        hits().add(hit);
        log("hit " + x.getRequestURI().getPath() + " pageName=" + hit.get("pageName"));
        send(x, 200, "text/plain", new byte[0]);
    }

    private static void deviceData(HttpExchange x, String query, byte[] body) throws IOException {
        deviceData().add(utf8(body));
        log("device data " + (query == null ? "" : query + " ") + utf8(body));
        json(x, 200, Map.of());
    }

    // Helpers

    private static void notFound(HttpExchange x, String method, String what) throws IOException {
        log("404 " + method + " " + what);
        send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange x, int code, Object value) throws IOException {
        send(x, code, "application/json", toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            x.getResponseBody().write(body);
        }
        x.close();
    }

    private static void log(String message) {
        System.out.println("[stub-server] " + message);
    }

    private static String utf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    private static String sha256(byte[] data) throws Exception {
        return String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)));
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    // Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long or Double.

    static Object parse(String s) {
        return value(s, new int[] {0});
    }

    private static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> obj = new LinkedHashMap<>();
            List<Object> arr = new ArrayList<>();
            p[0]++;
            skip(s, p);
            while (s.charAt(p[0]) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) value(s, p);
                    skip(s, p);
                    p[0]++; // ':'
                    obj.put(key, value(s, p));
                } else {
                    arr.add(value(s, p));
                }
                skip(s, p);
                if (s.charAt(p[0]) == ',') {
                    p[0]++;
                    skip(s, p);
                }
            }
            p[0]++;
            return c == '{' ? obj : arr;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (char ch = s.charAt(++p[0]); ch != '"'; ch = s.charAt(++p[0])) {
                if (ch == '\\') {
                    ch = s.charAt(++p[0]);
                    int i = "bfnrt".indexOf(ch);
                    if (i >= 0) {
                        ch = "\b\f\n\r\t".charAt(i);
                    } else if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16);
                        p[0] += 4;
                    }
                }
                b.append(ch);
            }
            p[0]++;
            return b.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) {
            p[0]++;
        }
        String t = s.substring(start, p[0]);
        return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t)
                : t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
    }

    private static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    static String toJson(Object o) {
        if (o instanceof Map || o instanceof List) {
            boolean isMap = o instanceof Map;
            StringJoiner j = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
            for (Object e : isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o) {
                j.add(isMap ? toJson(String.valueOf(((Map.Entry<?, ?>) e).getKey())) + ":" + toJson(((Map.Entry<?, ?>) e).getValue()) : toJson(e));
            }
            return j.toString();
        }
        if (o instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        return String.valueOf(o);
    }
}
