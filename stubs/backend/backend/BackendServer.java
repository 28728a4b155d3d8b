/*
 * A stand-in for the app's REST backend (every https://*.example/... URL in the app; only the path
 * matters), for local runs and tests. It is not the real server: it keeps everything in memory,
 * stores what the app sends and answers from that. Plain JDK (com.sun.net.httpserver), no other
 * dependency, so it carries its own small JSON reader and writer.
 *
 * Run: java -cp target/backend backend.BackendServer 8080   (binds 127.0.0.1, serves until killed)
 * Tests: BackendServer.start(0), port(), log(), stop().
 *
 * There is no SMS here: whatever the real server would text to a user (OTPs, a new password) is
 * written to the log, which is printed to stdout and kept in memory (log()).
 *
 * This class holds routing, the token and licence checks, JSON and the error body (the app's
 * ErrorModel {statusCode, error, message, code, object}). Each area of paths lives in its own class
 * (AccountRoutes, PgRoutes, ...) that registers handlers through open()/user().
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {

    /** Every permission string the app checks. */
    static final List<String> PERMISSIONS = List.of(
            "View dashboard", "View profit stats", "View reports", "View Tax Info",
            "View bookings", "Add bookings", "Edit bookings", "Check-In", "View availability",
            "View inmates", "Edit inmates", "View payments", "Add payments", "Collect payments",
            "Approve payments", "Send rent due reminders", "View issue", "Add issue", "Edit issue",
            "View notice", "Add notice", "Edit notice", "Checkout", "View expense", "Add expense",
            "Edit expense", "Add PG", "Modify PG", "View flats", "Add flats", "Edit flats",
            "View rooms", "Add rooms", "Edit rooms", "View beds", "Edit beds", "View staff",
            "Add staff", "Edit staff", "Add user", "Edit user", "Manage licence", "Renew licence",
            "Buy additional beds", "View payment configurations", "Add payment configurations",
            "Edit payment configurations", "View SMS Credits", "Purchase SMS Credits",
            "Configure SMS Notifications", "View WhatsApp Credits", "Purchase WhatsApp Credits",
            "Configure WhatsApp Notifications", "View KYC Credits", "Purchase KYC Credits");

    /** Role -> permissions. */
    static final Map<String, List<String>> ROLES = Map.of("Owner", PERMISSIONS, "Partner", PERMISSIONS,
            "Manager", List.of("View dashboard", "View bookings", "Add bookings", "Edit bookings", "Check-In",
                    "View availability", "View inmates", "Edit inmates", "View payments", "Add payments",
                    "Collect payments", "Send rent due reminders", "View issue", "Add issue", "Edit issue",
                    "View notice", "Add notice", "Edit notice", "Checkout", "View expense", "Add expense",
                    "View flats", "View rooms", "View beds", "View staff", "Add staff", "Edit staff"));

    static final long ACCESS_MS = 30 * 60_000L, REFRESH_MS = 30 * 24 * 3600_000L, GRACE_MS = 60_000L;

    static final class User {
        String uuid = UUID.randomUUID().toString(), mobile, password, pan = "";
        Map<String, Object> details = new LinkedHashMap<>();   // UserDetailsDto as sent

        String name() {
            return (Json.str(details, "firstName") + " " + Json.str(details, "lastName")).trim();
        }
    }

    static final class Pg {
        String uuid = UUID.randomUUID().toString();
        Map<String, Object> dto = new LinkedHashMap<>();        // PGDto as sent, plus server fields
        Map<String, String> roles = new LinkedHashMap<>();      // user uuid -> role
        LocalDate licenceExpiry;
        Map<String, Long> credits = new HashMap<>(Map.of("sms", 0L, "whatsapp", 0L, "kyc", 0L));   // credits left
        final Layout layout = new Layout(this);                 // blocks, floors, flats, rooms and beds
        final List<InmatesRoutes.Notice> notices = new ArrayList<>();   // notices to leave, at most one a check-in
        boolean walletCreated;
        double walletBalance;
        List<Map<String, Object>> walletTransactions = new ArrayList<>();   // WalletTransactionDto, oldest first
        Map<String, List<String>> permissions = new HashMap<>();  // user uuid -> permissions given in place of the role's
        final Tenancy tenancy = new Tenancy(this);              // tenants, check-ins and dues
        final Map<Long, Map<String, Object>> bookings = new LinkedHashMap<>();   // booking id -> BookingModel (DashboardRoutes)

        List<String> permissionsOf(String user) {
            return permissions.getOrDefault(user, ROLES.getOrDefault(roles.get(user), List.of()));
        }

        boolean licenceExpired() {
            return LocalDate.now().isAfter(licenceExpiry);
        }
    }

    /** An access token, or a refresh token (which names the access token issued with it). */
    record Token(String user, boolean refresh, long expiresAt, String access) {}

    /** An answer with its own status or headers; handlers may also return a body directly. */
    record Reply(int status, Map<String, String> headers, Object body) {}

    /** Ends a call with an ErrorModel body. */
    static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final Object object;

        ApiError(int status, String message, String code, Object object) {
            super(message);
            this.status = status;
            this.code = code;
            this.object = object;
        }
    }

    static ApiError fail(int status, String message) {
        return new ApiError(status, message, null, null);
    }

    /** A date as the app sends it (dd-MM-yyyy); a missing or malformed one is refused. */
    static LocalDate date(String text) {
        try {
            return LocalDate.parse(text, PgRoutes.DATE);
        } catch (java.time.format.DateTimeParseException e) {
            throw fail(400, "A date (dd-MM-yyyy) is missing or malformed");
        }
    }

    /** Refuses a caller whose permissions in the PG lack this one. */
    static void need(Call c, String permission) {
        if (!c.pg.permissionsOf(c.user.uuid).contains(permission))
            throw fail(403, "You do not have the permission to do this (" + permission + ")");
    }

    /** One request: path variables, query and form params, headers (lower-case names), JSON body, caller. */
    static final class Call {
        String method, path;
        Map<String, String> vars = new HashMap<>(), params = new HashMap<>(), headers = new HashMap<>();
        Object body;
        byte[] raw;   // the request body as sent
        User user;
        Pg pg;

        String var(String name) {
            return vars.get(name);
        }

        /** A required query or form parameter. */
        String param(String name) {
            String v = params.get(name);
            if (v == null || v.isBlank()) throw fail(400, name + " is missing");
            return v;
        }

        /** The bytes of a required multipart/form-data field (the app's uploads). */
        byte[] part(String name) {
            String type = headers.getOrDefault("content-type", "");
            int at = type.indexOf("boundary=");
            if (at < 0 || raw == null) throw fail(400, "A multipart body is expected");
            String boundary = "--" + type.substring(at + 9).split(";")[0].replace("\"", "").trim();
            // Latin-1 maps each byte to one char and back, so the file's bytes survive the split.
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"") && part.endsWith("\r\n")
                        && part.length() > head + 6)
                    return part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
            throw fail(400, name + " is missing");
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            if (!(body instanceof Map)) throw fail(400, "A JSON object is expected");
            return (Map<String, Object>) body;
        }
    }

    /**
     * Returns null (200, no body), a String (text), a Map or List (JSON), a byte[] (a file, typed by
     * a Reply's headers), or a Reply.
     */
    interface Handler {
        Object handle(Call call) throws Exception;
    }

    private record Route(String method, String[] parts, boolean open, Handler handler) {}

    // State. Every request runs on the server's one dispatcher thread, so none of it is locked.
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Pg> pgs = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> tables = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    private long ids;

    private final List<Route> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        BackendServer server = start(Integer.parseInt(args[0]));
        server.log("Backend stand-in listening on http://127.0.0.1:" + server.port());
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        AccountRoutes.register(server);
        PgRoutes.register(server);
        ResourcesRoutes.register(server);
        CheckinRoutes.register(server);
        DashboardRoutes.register(server);
        InmatesRoutes.register(server);
        PaymentsRoutes.register(server);
        IssuesRoutes.register(server);
        ProfileRoutes.register(server);
        PeopleRoutes.register(server);
        HomeRoutes.register(server);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::exchange);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public List<String> log() {
        synchronized (log) {
            return List.copyOf(log);
        }
    }

    void log(String line) {
        synchronized (log) {
            log.add(line);
        }
        System.out.println(line);
    }

    /** A path served without a token. */
    void open(String method, String template, Handler handler) {
        routes.add(new Route(method, template.split("/"), true, handler));
    }

    /** A path for a signed-in user; with {pgId} in it, also for a member of a PG with a live licence. */
    void user(String method, String template, Handler handler) {
        routes.add(new Route(method, template.split("/"), false, handler));
    }

    /** A named store of records (id -> record) for an area's own data. */
    Map<String, Object> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** A fresh numeric id. */
    long nextId() {
        return ++ids;
    }

    User userByMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    List<Pg> pgsOf(User user) {
        return pgs.values().stream().filter(p -> p.roles.containsKey(user.uuid)).toList();
    }

    /** A new access/refresh pair for the user, as the response headers that carry it. */
    Map<String, String> issueTokens(User user) {
        long now = System.currentTimeMillis();
        String access = newToken(), refresh = newToken();
        tokens.put(access, new Token(user.uuid, false, now + ACCESS_MS, null));
        tokens.put(refresh, new Token(user.uuid, true, now + REFRESH_MS, access));
        return Map.of("Authorization", access, "refreshToken", refresh);
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /**
     * Swaps a refresh token for a new pair. Its access token goes stale at once; the old refresh
     * token still works for a minute, for other calls in flight that meet the stale token too.
     */
    Map<String, String> refresh(String refreshToken) {
        Token t = refreshToken == null ? null : tokens.get(refreshToken);
        long now = System.currentTimeMillis();
        if (t == null || !t.refresh() || t.expiresAt() < now || !users.containsKey(t.user()))
            throw fail(401, "Your session has expired. Please sign in again.");
        tokens.remove(t.access());
        tokens.put(refreshToken, new Token(t.user(), true, Math.min(t.expiresAt(), now + GRACE_MS), null));
        return issueTokens(users.get(t.user()));
    }

    void dropTokens(User user) {
        tokens.values().removeIf(t -> t.user().equals(user.uuid));
    }

    String otp() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    // ---------------------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        Call call = new Call();
        call.method = ex.getRequestMethod();
        call.path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            ex.getRequestHeaders().forEach((k, v) -> call.headers.put(k.toLowerCase(), v.get(0)));
            readParams(ex.getRequestURI().getRawQuery(), call.params);
            // The legacy client (PgApiClient) glues its parameters onto the path with '&', without a '?'.
            String rawPath = ex.getRequestURI().getRawPath();
            if (rawPath.contains("&")) {
                readParams(rawPath.substring(rawPath.indexOf('&') + 1), call.params);
                call.path = call.path.substring(0, call.path.indexOf('&'));
            }
            byte[] raw = call.raw = ex.getRequestBody().readAllBytes();
            String type = call.headers.getOrDefault("content-type", "");
            if (type.contains("x-www-form-urlencoded")) readParams(decode(raw), call.params);
            else if (type.contains("json") && raw.length > 0) call.body = Json.parse(decode(raw));
            Object out = dispatch(call);
            reply = out instanceof Reply r ? r : new Reply(200, Map.of(), out);
        } catch (ApiError e) {
            reply = error(e);
        } catch (Exception e) {
            log("  " + e);
            reply = error(new ApiError(500, "Server error: " + e, null, null));
        }
        reply.headers().forEach(ex.getResponseHeaders()::set);
        byte[] body = new byte[0];
        if (reply.body() instanceof String s) {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            body = s.getBytes(StandardCharsets.UTF_8);
        } else if (reply.body() instanceof byte[] b) {
            body = b;   // a file; its Content-Type comes with the reply's headers
        } else if (reply.body() != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = Json.write(reply.body()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
        log(call.method + " " + call.path + " -> " + reply.status());   // once the answer is on its way
    }

    private Object dispatch(Call call) throws Exception {
        String[] parts = call.path.split("/");
        Route found = null;
        boolean pathKnown = false;
        int best = -1;
        for (Route r : routes) {
            Map<String, String> vars = match(r.parts(), parts);
            if (vars == null) continue;
            pathKnown = true;
            int literals = r.parts().length - vars.size();
            if (r.method().equals(call.method) && literals > best) {
                found = r;
                best = literals;
                call.vars = vars;
            }
        }
        if (found == null) throw fail(pathKnown ? 405 : 404, "No " + call.method + " " + call.path + " here");
        if (!found.open()) authorize(call);
        return found.handler().handle(call);
    }

    private static Map<String, String> match(String[] template, String[] parts) {
        if (template.length != parts.length) return null;
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < parts.length; i++) {
            String t = template[i];
            if (t.startsWith("{")) vars.put(t.substring(1, t.length() - 1), parts[i]);
            else if (!t.equals(parts[i])) return null;
        }
        return vars;
    }

    /** Token (Authorization, or the legacy client's authToken), then PG membership and licence. */
    private void authorize(Call call) {
        String token = call.headers.get("authorization");
        if (token == null || token.isBlank()) token = call.headers.get("authtoken");
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.refresh() || t.expiresAt() < System.currentTimeMillis() || !users.containsKey(t.user()))
            throw fail(406, "The session token is stale");
        call.user = users.get(t.user());
        String pgId = call.var("pgId");
        if (pgId == null) return;
        call.pg = pgs.get(pgId);
        if (call.pg == null) throw fail(404, "No such PG");
        if (!call.pg.roles.containsKey(call.user.uuid)) throw fail(403, "You have no access to this PG");
        // The licence's own details and its renewal stay open, so that an expired licence can be renewed.
        if (call.pg.licenceExpired() && !call.path.matches("/rest/[^/]+/licence(/details)?"))
            throw new ApiError(403, "The licence of " + Json.str(call.pg.dto, "name")
                    + " has expired. Renew it to continue.", "E100001", call.pg.uuid);
    }

    private static Reply error(ApiError e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("statusCode", e.status);
        m.put("error", switch (e.status) {
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 406 -> "Not Acceptable";
            case 409 -> "Conflict";
            default -> "Internal Server Error";
        });
        m.put("message", e.getMessage());
        m.put("code", e.code);
        m.put("object", e.object);
        return new Reply(e.status, Map.of(), m);
    }

    private static void readParams(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** UTF-8, or Latin-1 where the bytes are not UTF-8 (the app's StringEntity default). */
    private static String decode(byte[] raw) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** JSON: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.space();
            if (j.i != text.length()) throw j.bad();
            return v;
        }

        /** A field as text: "" when absent or null. */
        static String str(Map<String, Object> m, String key) {
            Object v = m == null ? null : m.get(key);
            return v == null ? "" : String.valueOf(v);
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Object o) {
            return o instanceof Map ? (Map<String, Object>) o : Map.of();
        }

        /** A number field: 0 when absent or not a number. */
        static double num(Map<String, Object> m, String key) {
            return m.get(key) instanceof Number n ? n.doubleValue() : 0;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> obj(Map<String, Object> m, String key) {
            return m != null && m.get(key) instanceof Map ? (Map<String, Object>) m.get(key) : new LinkedHashMap<>();
        }

        private ApiError bad() {
            return fail(400, "Malformed JSON at " + i);
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private Object value() {
            space();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    space();
                    if (!s.startsWith("\"", i)) throw bad();
                    String key = string();
                    if (!eat(':')) throw bad();
                    m.put(key, value());
                } while (eat(','));
                if (!eat('}')) throw bad();
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                if (!eat(']')) throw bad();
                return l;
            }
            if (s.startsWith("\"", i)) return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            try {
                return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException e) {
                throw bad();
            }
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                if (i >= s.length()) break;
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    case 'r' -> b.append('\r');
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw bad();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    }
                    default -> b.append(e);
                }
            }
            throw bad();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                b.append(v);
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Iterable<?> l) {
                b.append('[');
                String sep = "";
                for (Object o : l) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(']');
            } else {
                b.append('"');
                for (char c : String.valueOf(v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
