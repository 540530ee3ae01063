// Stand-in for the app's backend servers (https://www.*.example, not served): a JDK HttpsServer on
// 127.0.0.1:443 answering every path the app calls from a data folder plus in-memory sessions, skeys and
// exchange keys. Names resolve here through -Djdk.net.hosts.file=stubs/backend/hosts; the certificate
// (stubs/backend/backend.p12, password changeit) is trusted through stubs/backend/truststore.p12.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Backend implements HttpHandler {
    private static final String LOGIN_PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Login</title></head><body>"
            + "<form method=\"post\" action=\"https://www.vendor.example/de/de/user/auth_userpassword/login\">"
            + "<input name=\"name\"><input name=\"password\" type=\"password\"><button>Anmelden</button></form></body></html>\n";

    private final File data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();     // session id -> user key
    private final Map<String, String> exchangeKeys = new ConcurrentHashMap<>(); // exchange key -> user key
    private final Map<String, String> changeLogVersions = new ConcurrentHashMap<>(); // user key -> version
    private final Set<String> skeys = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private Backend(File data) {
        this.data = data;
    }

    /** Starts the server once per JVM (later calls return at once); returns when it listens. */
    public static synchronized void start(File dataDir) throws Exception {
        if (System.getProperty("backend.dataDir") != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "stubs/backend/backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first; the JDK's TLS server then fails on its F2m and XDH groups: leave them out.
        System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
        Provider first = Security.getProviders()[0];
        if (first.getName().equals("Conscrypt")) Security.removeProvider("Conscrypt");
        ssl.createSSLEngine();
        if (first.getName().equals("Conscrypt")) Security.insertProviderAt(first, 1);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.host", "127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new Backend(dataDir.getAbsoluteFile()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("backend.dataDir", dataDir.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        start(new File(args.length > 0 ? args[0] : "stubs/backend/data"));
        System.out.println("backend listening on https://127.0.0.1:443, data " + System.getProperty("backend.dataDir"));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex, ex.getRequestURI().getPath(), params(ex), sessionUser(ex));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString());
        } finally {
            System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                    + ex.getRequestURI().getPath() + " -> " + ex.getResponseCode());
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String path, Map<String, String> q, String user) throws Exception {
        if (path.equals("/json/skey")) {
            String skey = token();
            skeys.add(skey);
            send(ex, 200, "application/json", json(skey));
        } else if (path.equals("/de/de/appauth/startLogin")) {
            send(ex, 200, "text/html", LOGIN_PAGE);
        } else if (path.equals("/de/de/user/auth_userpassword/login")) {
            Map<String, Object> u = findUser("name", q.get("name"));
            if (u == null || !u.get("password").equals(q.get("password"))) {
                send(ex, 401, "text/html", LOGIN_PAGE);
                return;
            }
            newSession(ex, (String) u.get("key"));
            ex.getResponseHeaders().set("Location", "https://www.vendor.example/de/de/appauth/createKeyForApp");
            send(ex, 302, "text/plain", "");
        } else if (path.equals("/de/de/appauth/createKeyForApp")) {
            if (user == null) {
                send(ex, 401, "application/json", json("NOT LOGGED IN"));
                return;
            }
            String key = token();
            exchangeKeys.put(key, user);
            ex.getResponseHeaders().set("X-HSK-APPAUTH-EXCHANGEKEY", key);
            send(ex, 200, "application/json", json("OKAY"));
        } else if (path.equals("/de/de/appauth/exchangeKey")) {
            String owner = q.get("skey") == null ? null : exchangeKeys.remove(q.get("skey"));
            Map<String, Object> u = owner == null ? null : findUser("key", owner);
            if (u == null) {
                send(ex, 403, "application/json", json(Map.of("result", "INVALID EXCHANGE KEY")));
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("result", "OKAY");
            answer.put("authkey", u.get("authkey"));
            answer.put("user", u.get("key"));
            answer.put("firebase", u.get("firebaseUid"));
            send(ex, 200, "application/json", json(answer));
        } else if (path.equals("/de/de/user/auth_appauthlogin/login")) {
            Map<String, Object> u = findUser("authkey", q.get("key"));
            if (!skeys.remove(q.getOrDefault("skey", ""))) {
                send(ex, 412, "application/json", json("INVALID SKEY"));
            } else if (u == null) {
                send(ex, 401, "application/json", json("UNKNOWN AUTHKEY"));
            } else {
                newSession(ex, (String) u.get("key"));
                send(ex, 200, "application/json", json("OKAY"));
            }
        } else if (path.equals("/user/getAppUser")) {
            if (user == null) {
                send(ex, 401, "application/json", json("NOT LOGGED IN"));
                return;
            }
            Map<String, Object> skel = new LinkedHashMap<>(findUser("key", user));
            skel.keySet().removeAll(List.of("password", "authkey", "firebaseUid"));
            if (changeLogVersions.containsKey(user)) skel.put("aufmassAppChangeLogVersion", changeLogVersions.get(user));
            send(ex, 200, "application/json", json(skel));
        } else if (path.startsWith("/user/setAufmassAppChangeLogVersion/") || path.equals("/de/de/user/logout")) {
            if (!skeys.remove(q.getOrDefault("skey", ""))) {
                send(ex, 412, "application/json", json("INVALID SKEY"));
            } else if (user == null) {
                send(ex, 401, "application/json", json("NOT LOGGED IN"));
            } else {
                if (path.startsWith("/user/")) {
                    changeLogVersions.put(user, path.substring(path.lastIndexOf('/') + 1));
                } else {
                    sessions.values().removeIf(user::equals);
                    ex.getResponseHeaders().add("Set-Cookie", "viur_session_key=; Max-Age=0; Path=/; HttpOnly; Secure");
                }
                send(ex, 200, "application/json", json("OKAY"));
            }
        } else if (path.startsWith("/json/") && path.endsWith("/list")) {
            File file = new File(data, path.substring(6, path.length() - 5) + ".json");
            if (!file.isFile()) {
                send(ex, 404, "text/plain", "no such list");
                return;
            }
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("cursor", "");
            list.put("action", "list");
            list.put("skellist", filter(read(file), q));
            send(ex, 200, "application/json", json(list));
        } else if (path.startsWith("/de/de/news/view/")) {
            String key = path.substring(17);
            Object entry = ((List<?>) read(new File(data, "news.json"))).stream()
                    .filter(e -> matches(get(e, "key_firebase"), key) || matches(get(e, "key_firebase"), "news_" + key))
                    .findFirst().orElse(null);
            if (entry == null) {
                send(ex, 404, "text/plain", "no such news");
            } else if (user == null && !matches(get(entry, "role"), "6")) {
                send(ex, 200, "text/html", LOGIN_PAGE);
            } else {
                sendFile(ex, new File(data, "news/" + key + ".html"));
            }
        } else if (path.startsWith("/image/")) {
            sendFile(ex, new File(data, "images/" + new File(path).getName().replaceFirst("=s400-c$", "")));
        } else if (path.startsWith("/file/download/")) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + new File(path).getName() + "\"");
            sendFile(ex, new File(data, "files/" + new File(path).getName()));
        } else if (path.equals("/aufmass/getAppHash")) {
            send(ex, 200, "text/plain", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(appZip())));
        } else if (path.equals("/aufmass/downloadApp")) {
            send(ex, 200, "application/zip", appZip());
        } else if (path.startsWith("/static/") && path.endsWith("/lastBuildDate")) {
            File[] files = new File(data, path).getParentFile().listFiles();
            long newest = files == null ? 0 : Arrays.stream(files).mapToLong(File::lastModified).max().orElse(0);
            send(ex, files == null ? 404 : 200, "text/plain", Instant.ofEpochMilli(newest).toString());
        } else if (path.startsWith("/static/")) {
            sendFile(ex, new File(data, path));
        } else if (path.startsWith("/de/de/partnerbereich") || path.startsWith("/de/de/aufmass/view/")) {
            if (user == null) {
                ex.getResponseHeaders().set("Location", "https://www.partner-portal.example/de/de");
                send(ex, 302, "text/plain", "");
            } else {
                send(ex, 200, "text/html", "<!DOCTYPE html>\n<html><body><h1>Partnerbereich</h1><p>" + path + " " + q + "</p>"
                        + "<a href=\"https://www.vendor.example/file/download/aufmass-1.pdf\">PDF</a></body></html>\n");
            }
        } else if (path.equals("/de/de") || path.equals("/")) {
            send(ex, 200, "text/html", "<!DOCTYPE html>\n<html><body><h1>Startseite</h1></body></html>\n");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private List<Object> filter(Object list, Map<String, String> q) {
        return ((List<?>) list).stream()
                .filter(e -> q.entrySet().stream().allMatch(f -> f.getKey().equals("amount") || matches(get(e, f.getKey()), f.getValue())))
                .limit(Long.parseLong(q.getOrDefault("amount", "1000")))
                .collect(Collectors.toList());
    }

    /** A list or map matches when one of its values does; anything else by its text. */
    private static boolean matches(Object value, String wanted) {
        if (value instanceof List) return ((List<?>) value).stream().anyMatch(v -> matches(v, wanted));
        if (value instanceof Map) return ((Map<?, ?>) value).values().stream().anyMatch(v -> matches(v, wanted));
        return value != null && wanted.equals(value.toString());
    }

    private static Object get(Object o, String dottedPath) {
        for (String k : dottedPath.split("\\.")) o = o instanceof Map ? ((Map<?, ?>) o).get(k) : null;
        return o;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findUser(String field, String value) throws IOException {
        for (Object u : (List<?>) read(new File(data, "users.json"))) {
            if (value != null && value.equals(((Map<?, ?>) u).get(field))) return (Map<String, Object>) u;
        }
        return null;
    }

    private String sessionUser(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                String user = cookie.startsWith("viur_session_key=") ? sessions.get(cookie.substring(17)) : null;
                if (user != null) return user;
            }
        }
        return null;
    }

    private void newSession(HttpExchange ex, String user) {
        String id = token();
        sessions.put(id, user);
        ex.getResponseHeaders().add("Set-Cookie", "viur_session_key=" + id + "; Max-Age=28800; Path=/; HttpOnly; Secure");
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The folder aufmassapp/ as a zip (directory entries first, as zip tools write them) with fixed
     * entry times, so equal files give an equal hash.
     */
    private byte[] appZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Path root = data.toPath();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(root.resolve("aufmassapp"))) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                boolean dir = Files.isDirectory(file);
                ZipEntry entry = new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/') + (dir ? "/" : ""));
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                if (!dir) Files.copy(file, zip);
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return params;
    }

    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "no such file");
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Object read(File file) throws IOException {
        return parse(Files.readString(file.toPath()), new int[1]);
    }

    /** JSON to Map, List, String, BigDecimal, Boolean or null. */
    private static Object parse(String s, int[] at) {
        char c = skipSpace(s, at);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (skipSpace(s, at) != (c == '{' ? '}' : ']')) {
                if (c == '{') {
                    String key = (String) parse(s, at);
                    skipSpace(s, at);
                    at[0]++;
                    map.put(key, parse(s, at));
                } else {
                    list.add(parse(s, at));
                }
                if (skipSpace(s, at) == ',') at[0]++;
            }
            at[0]++;
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; (c = s.charAt(at[0]++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(at[0]++);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                    at[0] += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",:}] \t\r\n".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : new BigDecimal(word);
    }

    private static char skipSpace(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        return s.charAt(at[0]);
    }

    private static String json(Object o) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) return ((List<?>) o).stream().map(Backend::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }
}
