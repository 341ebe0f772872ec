// Stands for the site's API (oauth.reddit.com, www.reddit.com), the app's token service
// (token-service.example) and the other outside HTTP services the app calls (redgifs, gfycat,
// streamable, imgur): a local replacement server that does their work in memory.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Start with {@link #start()}; point the app at {@link #baseUrl()} (SettingsStore's server
 * override) and {@link #stop()} it at the end. All the outside hosts share this one server: the
 * token service answers POST /, the site's API every other path of its own, and the media APIs
 * their paths (/v2/... redgifs, /v1/gfycats/... gfycat, /videos/... streamable, /3/image imgur).
 */
public class LocalServer {

    static final long TOKEN_LIFETIME = 3600;

    /** A bearer token: the user it was issued to (null for an app-only token) and its expiry. */
    static class Session {
        final String user;
        final long expires;

        Session(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private final HttpServer server;
    final SiteData data;
    private final SiteApi api;
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> redgifsTokens = new HashMap<>();

    private LocalServer(SiteData data) throws IOException {
        this.data = data;
        this.api = new SiteApi(data);
        // The server binds only to the loopback address, on a port the system picks, so all the
        // outside hosts are served here from one origin over plain HTTP rather than from their own
        // HTTPS hosts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on its seed data on a free port. */
    public static LocalServer start() throws Exception {
        return new LocalServer(SiteData.load());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Issues an authorization code for the user, as the site's login page does when the user
     * allows the app; the token service exchanges it for tokens.
     */
    public synchronized String issueCode(String user) {
        String code = UUID.randomUUID().toString();
        codes.put(code, data.user(user).name);
        return code;
    }

    // ---------------------------------------------------------------------------------------
    // Plumbing
    // ---------------------------------------------------------------------------------------

    /** One request: method, path (without .json and trailing slash), query and form values. */
    static class Request {
        String method;
        String path;
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> headers = new HashMap<>();
        byte[] body;
        Session session;
    }

    /** What a handler answers: status, content type, body; or a redirect. */
    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        String location;

        static Reply json(int status, Object json) {
            Reply r = new Reply();
            r.status = status;
            r.body = (json instanceof JSONObject ? ((JSONObject) json).toJSONString()
                    : json instanceof JSONArray ? ((JSONArray) json).toJSONString()
                    : String.valueOf(json)).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply error(int status, String message) {
            JSONObject o = new JSONObject();
            o.put("message", message);
            o.put("error", status);
            return json(status, o);
        }

        static Reply redirect(String location) {
            Reply r = new Reply();
            r.status = 302;
            r.location = location;
            return r;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            synchronized (this) {
                reply = route(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        if (path.endsWith(".json")) {
            path = path.substring(0, path.length() - 5);
        }
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        request.path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        for (String name : exchange.getRequestHeaders().keySet()) {
            request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        request.body = body.toByteArray();
        String type = request.headers.get("content-type");
        if (request.body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(request.body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    static void parseForm(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(name, value);
        }
    }

    private Reply route(Request r) throws Exception {
        String p = r.path;
        // the app's token service
        if (p.equals("/") && r.method.equals("POST")) {
            return tokenService(r);
        }
        // the site's login and token endpoints
        if (p.equals("/api/v1/access_token")) {
            return accessToken(r);
        }
        if (p.startsWith("/api/v1/authorize")) {
            return authorize(r);
        }
        // media and image services
        if (p.equals("/v2/auth/temporary")) {
            String token = UUID.randomUUID().toString();
            redgifsTokens.put(token, now() + TOKEN_LIFETIME);
            JSONObject o = new JSONObject();
            o.put("token", token);
            return Reply.json(200, o);
        }
        if (p.startsWith("/v2/gifs/")) {
            Long expires = redgifsTokens.get(bearer(r));
            if (expires == null || expires < now()) {
                return Reply.error(401, "Unauthorized");
            }
            JSONObject gif = data.redgifs.get(p.substring("/v2/gifs/".length()).toLowerCase());
            if (gif == null) {
                return Reply.error(404, "gif not found");
            }
            JSONObject o = new JSONObject();
            o.put("gif", gif);
            return Reply.json(200, o);
        }
        if (p.startsWith("/v1/gfycats/")) {
            JSONObject gfy = data.gfycats.get(p.substring("/v1/gfycats/".length()).toLowerCase());
            if (gfy == null) {
                return Reply.error(404, "gfycat not found");
            }
            JSONObject o = new JSONObject();
            o.put("gfyItem", gfy);
            return Reply.json(200, o);
        }
        if (p.startsWith("/videos/")) {
            JSONObject video = data.streamables.get(p.substring("/videos/".length()));
            return video == null ? Reply.error(404, "video not found") : Reply.json(200, video);
        }
        if (p.equals("/3/image") && r.method.equals("POST")) {
            return imageUpload(r);
        }
        // imgur's image host (i.imgur.com/<id>.<ext>): the uploaded images
        if (r.method.equals("GET") && p.matches("/\\w+\\.(jpg|jpeg|png|gif)") && data.images.containsKey(p.substring(1, p.indexOf('.')))) {
            Reply image = new Reply();
            image.contentType = "image/" + p.substring(p.indexOf('.') + 1);
            image.body = data.images.get(p.substring(1, p.indexOf('.')));
            return image;
        }
        // share links and short video links redirect to the post
        String target = api.redirectFor(p);
        if (target != null) {
            return Reply.redirect(target);
        }
        // the site's API: every call carries a valid bearer token
        String token = bearer(r);
        Session session = token == null ? null : tokens.get(token);
        if (session == null || session.expires < now()) {
            return Reply.error(401, "Unauthorized");
        }
        r.session = session;
        return api.handle(r);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String bearer(Request r) {
        String auth = r.headers.get("authorization");
        if (auth == null || !auth.toLowerCase().startsWith("bearer ")) {
            return null;
        }
        return auth.substring(7).trim();
    }

    // ---------------------------------------------------------------------------------------
    // Tokens
    // ---------------------------------------------------------------------------------------

    private JSONObject issueTokens(String user, boolean withRefreshToken) {
        String access = UUID.randomUUID().toString();
        tokens.put(access, new Session(user, now() + TOKEN_LIFETIME));
        JSONObject o = new JSONObject();
        o.put("access_token", access);
        o.put("token_type", "bearer");
        o.put("expires_in", TOKEN_LIFETIME);
        o.put("scope", "*");
        if (withRefreshToken) {
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, user);
            o.put("refresh_token", refresh);
        }
        return o;
    }

    /** The site's login page: the user allows the app and goes back to redirect_uri with a code. */
    private Reply authorize(Request r) {
        String redirect = r.params.get("redirect_uri");
        if (redirect == null || r.params.get("client_id") == null) {
            return Reply.error(400, "missing client_id or redirect_uri");
        }
        // Unlike the site's login page, no sign-in or consent screen is shown and the code is
        // issued at once. The user comes from a user parameter, or else from whichever user the
        // users map yields first. Any client_id and redirect_uri are taken without being checked
        // against a registered app.
        String user = r.params.containsKey("user") ? r.params.get("user") : data.users.values().iterator().next().name;
        String state = r.params.get("state");
        return Reply.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "state="
                + (state == null ? "" : state) + "&code=" + issueCode(user));
    }

    /**
     * The token service: exchanges an authorization code for tokens, for attested devices of a
     * known subscriber only.
     */
    private Reply tokenService(Request r) {
        String attestation = r.headers.get("x-firebase-appcheck");
        if (attestation == null || attestation.trim().isEmpty()) {
            return Reply.error(401, "attestation token missing");
        }
        if (!"authorization_code".equals(r.params.get("grant_type"))) {
            return Reply.error(400, "unsupported_grant_type");
        }
        // the subscriber the billing service knows the app by; without one the service can't
        // look up the subscription
        String subscriber = r.params.get("rc_id");
        if (subscriber == null || subscriber.trim().isEmpty()) {
            return Reply.error(403, "subscriber id missing");
        }
        String user = codes.remove(r.params.get("code"));
        if (user == null) {
            return Reply.error(400, "invalid_grant");
        }
        return Reply.json(200, issueTokens(user, true));
    }

    /** The site's token endpoint: the app authenticates with its client id (HTTP Basic). */
    private Reply accessToken(Request r) {
        String auth = r.headers.get("authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return Reply.error(401, "Unauthorized");
        }
        String client = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        // Any Basic credential passes unless its decoded text starts with a colon, meaning an
        // empty client id. The client id and secret are never checked against registered apps, as
        // the site's token endpoint checks them.
        if (client.startsWith(":")) {
            return Reply.error(401, "Unauthorized");
        }
        String grant = String.valueOf(r.params.get("grant_type"));
        switch (grant) {
            case "authorization_code": {
                String user = codes.remove(r.params.get("code"));
                return user == null ? Reply.error(400, "invalid_grant") : Reply.json(200, issueTokens(user, true));
            }
            case "refresh_token": {
                String user = refreshTokens.get(r.params.get("refresh_token"));
                if (user == null) {
                    return Reply.error(400, "invalid_grant");
                }
                JSONObject o = issueTokens(user, false);
                o.put("refresh_token", r.params.get("refresh_token"));
                return Reply.json(200, o);
            }
            case "https://oauth.reddit.com/grants/installed_client": {
                String device = r.params.get("device_id");
                if (device == null || device.length() < 20 || device.length() > 30) {
                    return Reply.error(400, "invalid device_id");
                }
                return Reply.json(200, issueTokens(null, false));
            }
            default:
                return Reply.error(400, "unsupported_grant_type");
        }
    }

    /** imgur's anonymous upload: stores the image and answers its id and link. */
    private Reply imageUpload(Request r) {
        String auth = r.headers.get("authorization");
        // Any Client-ID value passes here; imgur rejects ids that are not registered with it.
        if (auth == null || !auth.startsWith("Client-ID ")) {
            return Reply.error(403, "Authentication required");
        }
        String image = r.params.get("image");
        if (image == null || image.isEmpty()) {
            return Reply.error(400, "No image data was sent to the upload api");
        }
        byte[] bytes = "base64".equals(r.params.get("type")) ? Base64.getMimeDecoder().decode(image)
                : image.getBytes(StandardCharsets.ISO_8859_1);
        String id = data.newId();
        data.images.put(id, bytes);
        JSONObject d = new JSONObject();
        d.put("id", id);
        // The link always ends in .jpg whatever the uploaded bytes are, while imgur names the file
        // type it detects.
        d.put("link", "https://i.imgur.com/" + id + ".jpg");
        d.put("size", bytes.length);
        JSONObject o = new JSONObject();
        o.put("data", d);
        o.put("success", true);
        o.put("status", 200);
        return Reply.json(200, o);
    }
}
