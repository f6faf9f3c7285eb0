/*
 * Stand-in for the TrueID sign-in service that the library com.vellelia.truelifelogin talks to:
 * its remote config files (AAA_CONFIG / AAA_ERROR_CODE / AAA_GA.json on sdk-config.example and
 * app-config.example), the web sign-in, sign-up, recovery and Thai-ID mapping pages, the OAuth
 * token endpoint (authorization code with PKCE, refresh token, login code and password grants),
 * the JWKS, user info, revoke, QR sign-in, root credential, TrueMoney binding, server time and the
 * connectivity probe (http://clients3.google.com/generate_204, an empty 204).
 *
 * Everything listens on 127.0.0.1 only: an HTTPS server (a self-signed certificate made at start)
 * and a small HTTP proxy. route() sends the library's fixed host names to the proxy (a default
 * ProxySelector), which answers the probe itself and tunnels HTTPS to the server, and makes
 * HttpsURLConnection trust the certificate; every URL in the served config points at the server.
 * DNS for the names (www.google.co.th is only resolved) comes from the hosts file that the test
 * JVM is given (-Djdk.net.hosts.file, see pom.xml). Access tokens are RS256 JWTs signed with an
 * RSA key made at start, whose public half is served as the JWKS.
 */
package com.brasavel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.jose4j.json.JsonUtil;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Serves every endpoint from one in-memory instance. Users, sessions, one-time codes and QR codes
 * live in maps for as long as the JVM runs, and start() returns the same instance each time, so
 * this state and the request log carry over from one caller to the next. handle() records each
 * HTTPS request in requests before dispatching by path, while the proxy records only connectivity
 * probes, and lastRequest() reads back what the library sent. Tokens come only from tokens(),
 * which registers one Session under both its access and refresh token. Revoking through either
 * token therefore sets the shared flag and ends both tokens.
 */
public class SignInStandIn {

    /** The host names the library calls on its own (not taken from the config). */
    public static final List<String> ROUTED_HOSTS = Arrays.asList("sdk-config.example", "app-config.example",
            "clients3.google.com", "www.google.co.th", "time.google.com");
    public static final String KID_ANDROID = "android-local";

    private static SignInStandIn running;

    private final SecureRandom random = new SecureRandom();
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "sign-in-stand-in");
        t.setDaemon(true);
        return t;
    });
    private KeyPair jwtKey;
    private SSLContext sslContext;
    private HttpsServer https;
    private ServerSocket proxy;
    private String base;

    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, Session> byAccess = new ConcurrentHashMap<>();
    private final Map<String, Session> byRefresh = new ConcurrentHashMap<>();
    private final Map<String, String[]> authCodes = new ConcurrentHashMap<>(); // code -> user id, client, challenge, redirect
    private final Map<String, String[]> loginCodes = new ConcurrentHashMap<>();  // code -> user id, client id
    private final Map<String, String> qrCodes = new ConcurrentHashMap<>();     // qr data -> approving user id ("" = pending)
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private volatile int accessTokenLifetime = 3600;

    public static class User {
        public final String id;
        public final String username;
        public volatile String password;
        public final String name;
        public volatile String thaiId = "";
        public final List<String> trueMoneyBindings = new CopyOnWriteArrayList<>();

        User(String id, String username, String password, String name) {
            this.id = id;
            this.username = username;
            this.password = password;
            this.name = name;
        }
    }

    static class Session {
        User user;
        String clientId;
        String scope;
        long exp;
        volatile boolean revoked;
    }

    /** A request the server received: path, form/query parameters (or JSON body), bearer token. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String bearer;

        Request(String method, String path, Map<String, String> params, String bearer) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.bearer = bearer;
        }
    }

    /** Starts the stand-in once per class loader and (again) routes the library's hosts to it. */
    public static synchronized SignInStandIn start() throws Exception {
        if (running == null) {
            SignInStandIn s = new SignInStandIn();
            s.open();
            running = s;
        }
        running.route();
        return running;
    }

    private void open() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        jwtKey = kpg.generateKeyPair();
        KeyPair tlsKey = kpg.generateKeyPair();
        X509Certificate cert = selfSigned(tlsKey);

        char[] pass = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        keys.load(null, null);
        keys.setKeyEntry("server", tlsKey.getPrivate(), pass, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, pass);
        // trusts exactly this certificate; TLS itself comes from the first provider (Conscrypt under Robolectric)
        X509TrustManager trustStandIn = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw new CertificateException("no client certificates");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0 || !chain[0].equals(cert)) {
                    throw new CertificateException("not the sign-in stand-in's certificate");
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{cert};
            }
        };
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), new TrustManager[]{trustStandIn}, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.setExecutor(threads);
        https.createContext("/", this::handle);
        https.start();
        base = "https://127.0.0.1:" + https.getAddress().getPort();

        proxy = new ServerSocket(0, 50, loopback);
        threads.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    threads.execute(() -> serveProxy(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Sends the library's fixed hosts to this stand-in and trusts its certificate in HttpsURLConnection. */
    public void route() {
        final Proxy viaStandIn = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
                return Collections.singletonList(ROUTED_HOSTS.contains(host) ? viaStandIn : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }

    public String baseUrl() {
        return base;
    }

    public SSLContext sslContext() {
        return sslContext;
    }

    /* ---------------- state a run sets up or reads back ---------------- */

    public User addUser(String username, String password, String name) {
        User u = new User("u" + (users.size() + 1000), username, password, name);
        users.put(u.id, u);
        return u;
    }

    public User findUser(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    /** Lifetime in seconds of the access tokens issued from now on. */
    public void setAccessTokenLifetime(int seconds) {
        accessTokenLifetime = seconds;
    }

    /** Tokens for a user signed in elsewhere (e.g. in the TrueID app), as the token endpoint gives them. */
    public Map<String, Object> issueTokens(User user, String clientId, String scope) throws Exception {
        return tokens(user, clientId, scope, true);
    }

    /** Revokes every session of the user (signed out on the server). */
    public void revokeSessionsOf(User user) {
        for (Session s : byRefresh.values()) {
            if (s.user == user) {
                s.revoked = true;
            }
        }
    }

    /** A new QR code, as another device would show it, waiting to be approved. */
    public String newQrCode() {
        String code = "qr-signin:" + token(12);
        qrCodes.put(code, "");
        return code;
    }

    /** The id of the user who approved the QR code, or "" while it waits. */
    public String qrApprovedBy(String code) {
        return qrCodes.get(code);
    }

    /** The latest request received on the path, or null. */
    public Request lastRequest(String path) {
        Request last = null;
        for (Request r : requests) {
            if (r.path.equals(path)) {
                last = r;
            }
        }
        return last;
    }

    /* ---------------- HTTPS ---------------- */

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) {
                for (Map.Entry<String, Object> e : JsonUtil.parseJson(body).entrySet()) {
                    p.put(e.getKey(), String.valueOf(e.getValue()));
                }
            } else {
                p.putAll(form(body));
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            requests.add(new Request(ex.getRequestMethod(), path, p, bearer));

            switch (path) {
                case "/AAA_CONFIG.json": json(ex, 200, config()); break;
                case "/AAA_ERROR_CODE.json": json(ex, 200, errorCodes()); break;
                case "/AAA_GA.json": json(ex, 200, tracking()); break;
                case "/jwks": jwks(ex); break;
                case "/time": json(ex, 200, map("date", System.currentTimeMillis() / 1000)); break;
                case "/oauth/token": token(ex, p); break;
                case "/oauth/credential": credential(ex, p); break;
                case "/oauth/revoke": revoke(ex, bearer); break;
                case "/oauth/qr": qr(ex, p); break;
                case "/userinfo": userInfo(ex, bearer); break;
                case "/tmn/binding": binding(ex, p, bearer); break;
                case "/web/signin": signIn(ex, p); break;
                case "/web/signup": signUp(ex, p); break;
                case "/web/recovery": recovery(ex, p); break;
                case "/web/mapping": mapping(ex, p); break;
                case "/web/policy":
                case "/web/termofuse": html(ex, "<h1>" + path.substring(5) + "</h1><p>Terms of the local sign-in stand-in.</p>"); break;
                default: json(ex, 404, error("4040", "Not found"));
            }
        } catch (Exception e) {
            json(ex, 500, error("5000", e.toString()));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> config() {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("web_signin_url", base + "/web/signin");
        env.put("web_signup_url", base + "/web/signup");
        env.put("web_verify_thaiid_url", base + "/web/mapping");
        env.put("jwk_url", base + "/jwks");
        env.put("web_recovery_url", base + "/web/recovery");
        env.put("api_get_token_url", base + "/oauth/token");
        env.put("api_get_user_info_url", base + "/userinfo");
        env.put("policy_th_url", base + "/web/policy");
        env.put("policy_en_url", base + "/web/policy");
        env.put("term_th_url", base + "/web/termofuse");
        env.put("term_en_url", base + "/web/termofuse");
        env.put("api_revoke_url", base + "/oauth/revoke");
        env.put("timeout", 3600);
        env.put("time_refresh_token", 3000);
        env.put("api_get_root_token_credential", base + "/oauth/credential");
        env.put("kid_android", KID_ANDROID);
        env.put("default_scope", "public_profile,mobile,email,references");
        env.put("api_auth_qrcode", base + "/oauth/qr");
        env.put("server_datetime", base + "/time");
        env.put("tmn_binding_url", base + "/tmn/binding");
        // One map is returned for alpha, staging and production. Whichever environment the library
        // picks, every URL leads to this server, and timeout and time_refresh_token are always
        // 3600 and 3000.
        return map("alpha", env, "staging", env, "production", env);
    }

    private Map<String, Object> errorCodes() {
        Map<String, Object> codes = new LinkedHashMap<>();
        String[][] list = {
                {"1403001", "Your session has ended. Please log in again."},
                {"1403002", "Your access has ended. Please log in again."},
                {"1400038", "The user name or password is wrong."},
                {"1400100", "The request is not valid."},
                {"1404001", "This QR code is not valid any more."}};
        for (String[] c : list) {
            codes.put(c[0], map("service", "SSO", "service_code", c[0], "message_default", c[1],
                    "message_en", c[1], "message_th", c[1]));
        }
        return codes;
    }

    private Map<String, Object> tracking() {
        Map<String, Object> actions = new LinkedHashMap<>();
        actions.put("Get_Profile", map("name", "Get profile", "reason", Arrays.asList("success", "failed"), "status_code", ""));
        actions.put("Logout", map("name", "Logout", "reason", Arrays.asList("success", "failed"), "status_code", ""));
        return map("Events", map("Account", map("Category", "Account", "Action", actions)),
                "Screens", map("LOGIN", "Login", "LOGIN_NATIVE", "Native login"));
    }

    private void jwks(HttpExchange ex) throws Exception {
        RsaJsonWebKey jwk = new RsaJsonWebKey((RSAPublicKey) jwtKey.getPublic());
        jwk.setKeyId(KID_ANDROID + "-1");
        jwk.setAlgorithm(AlgorithmIdentifiers.RSA_USING_SHA256);
        jwk.setUse("sig");
        send(ex, 200, "application/json", new JsonWebKeySet(jwk).toJson());
    }

    private void token(HttpExchange ex, Map<String, String> p) throws Exception {
        String grant = p.getOrDefault("grant_type", "");
        boolean root = "1".equals(p.get("root_token"));
        if (p.containsKey("login_code")) {
            String[] code = loginCodes.remove(p.get("login_code"));
            if (code == null) {
                json(ex, 400, error("1400100", "The login code is not valid."));
            } else {
                json(ex, 200, tokens(users.get(code[0]), code[1], p.getOrDefault("scope", ""), root));
            }
        } else if (grant.equals("authorization_code")) {
            String[] code = authCodes.remove(p.getOrDefault("code", ""));
            if (code == null || !code[1].equals(p.get("client_id")) || !code[3].equals(p.get("redirect_uri"))
                    || !code[2].equals(s256(p.getOrDefault("code_verifier", "")))) {
                json(ex, 400, error("1400100", "The authorization code is not valid."));
            } else {
                json(ex, 200, tokens(users.get(code[0]), code[1], p.getOrDefault("scope", ""), root));
            }
        } else if (grant.equals("refresh_token")) {
            Session s = byRefresh.get(p.getOrDefault("refresh_token", ""));
            if (s == null || s.revoked) {
                json(ex, 400, error("1403001", "The refresh token is not valid or was revoked."));
            } else {
                s.revoked = true;   // a refresh token is used once
                json(ex, 200, tokens(s.user, p.getOrDefault("client_id", s.clientId), p.getOrDefault("scope", s.scope), root));
            }
        } else if (grant.equals("password")) {
            User u = findUser(p.getOrDefault("username", ""));
            String password = new String(Base64.getUrlDecoder().decode(p.getOrDefault("password", "").trim()), StandardCharsets.UTF_8);
            if (u == null || !u.password.equals(password)) {
                json(ex, 400, error("1400038", "The user name or password is wrong."));
            } else {
                json(ex, 200, tokens(u, p.getOrDefault("client_id", ""), p.getOrDefault("scope", ""), root));
            }
        } else {
            json(ex, 400, error("1400100", "Unsupported grant type."));
        }
    }

    private void credential(HttpExchange ex, Map<String, String> p) throws Exception {
        String tail = p.getOrDefault("access_token", "");
        Session found = null;
        for (Map.Entry<String, Session> e : byAccess.entrySet()) {
            if (!tail.isEmpty() && e.getKey().endsWith(tail) && live(e.getValue())) {
                found = e.getValue();
            }
        }
        if (found == null || !"client_credentials".equals(p.get("grant_type"))) {
            json(ex, 400, error("1403002", "The access token is not valid."));
        } else {
            Map<String, Object> t = tokens(found.user, p.getOrDefault("member_client_id", ""), p.getOrDefault("scope", ""), false);
            json(ex, 200, map("access_token", t.get("access_token"), "refresh_token", t.get("refresh_token")));
        }
    }

    /**
     * This reads the token from the Authorization header and answers 401 for an unknown token. The
     * OAuth token revocation standard instead takes the token as a form parameter and answers 200
     * even for a token it does not know. The check only needs the token to be registered, so an
     * expired or already revoked access token still gets 200.
     */
    private void revoke(HttpExchange ex, String bearer) throws IOException {
        Session s = byAccess.get(bearer);
        if (s == null) {
            json(ex, 401, error("1403002", "The access token is not valid."));
        } else {
            s.revoked = true;
            json(ex, 200, map("status", "ok"));
        }
    }

    private void userInfo(HttpExchange ex, String bearer) throws IOException {
        Session s = byAccess.get(bearer);
        if (s == null || !live(s)) {
            json(ex, 401, error("1403002", "The access token is not valid."));
        } else {
            User u = s.user;
            json(ex, 200, map("sub", u.id, "display_name", u.name, "username", u.username,
                    "thai_id_verified", !u.thaiId.isEmpty(), "truemoney_bindings", u.trueMoneyBindings));
        }
    }

    private void qr(HttpExchange ex, Map<String, String> p) throws IOException {
        Session s = byRefresh.get(p.getOrDefault("refresh_token", ""));
        String data = p.getOrDefault("qr_data", "");
        if (s == null || s.revoked) {
            json(ex, 400, error("1403001", "The refresh token is not valid or was revoked."));
        } else if (!"qr_code".equals(p.get("grant_type")) || !"".equals(qrCodes.get(data))) {
            json(ex, 400, error("1404001", "This QR code is not valid any more."));
        } else {
            qrCodes.put(data, s.user.id);
            json(ex, 200, map("status", "ok"));
        }
    }

    private void binding(HttpExchange ex, Map<String, String> p, String bearer) throws IOException {
        Session s = byAccess.get(bearer);
        if (s == null || !live(s)) {
            json(ex, 401, error("1403002", "The access token is not valid."));
        } else {
            s.user.trueMoneyBindings.add(p.getOrDefault("binding_ids", ""));
            json(ex, 200, map("status", "ok"));
        }
    }

    /* ---------------- web pages: a browser submits the form with the page's own query ---------------- */

    private void signIn(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!p.containsKey("username")) {
            form(ex, "Log in", "username", "password");
            return;
        }
        User u = findUser(p.get("username"));
        if (u == null || !u.password.equals(p.get("password"))) {
            html(ex, "<p>The user name or password is wrong.</p>");
            return;
        }
        String code = token(16);
        authCodes.put(code, new String[]{u.id, p.getOrDefault("client_id", ""), p.getOrDefault("code_challenge", ""),
                p.getOrDefault("redirect_uri", "")});
        finish(ex, "code_success", map("state", p.getOrDefault("state", ""), "code", code));
    }

    private void signUp(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!p.containsKey("username")) {
            form(ex, "Sign up", "username", "password", "name");
            return;
        }
        if (findUser(p.get("username")) != null) {
            html(ex, "<p>This account exists already.</p>");
            return;
        }
        User u = addUser(p.get("username"), p.getOrDefault("password", ""), p.getOrDefault("name", ""));
        finish(ex, "register_success", loginCode(u, p));
    }

    private void recovery(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!p.containsKey("username")) {
            form(ex, "Reset password", "username", "password");
            return;
        }
        User u = findUser(p.get("username"));
        if (u == null) {
            html(ex, "<p>No account was found.</p>");
            return;
        }
        u.password = p.getOrDefault("password", "");
        finish(ex, "forgotpassword_success", loginCode(u, p));
    }

    private void mapping(HttpExchange ex, Map<String, String> p) throws Exception {
        if (!p.containsKey("thai_id")) {
            form(ex, "Verify your Thai ID", "thai_id");
            return;
        }
        Session s = byAccess.get(p.getOrDefault("access_token", ""));
        if (s == null || !live(s) || !p.get("thai_id").matches("\\d{13}")) {
            finish(ex, "mapping_failed", map());
        } else if (!s.user.thaiId.isEmpty()) {
            finish(ex, "mapping_already", map());
        } else {
            s.user.thaiId = p.get("thai_id");
            finish(ex, "mapping_success", map());
        }
    }

    private Map<String, Object> loginCode(User u, Map<String, String> p) {
        String code = token(16);
        loginCodes.put(code, new String[]{u.id, p.getOrDefault("client_id", "")});
        return map("login_code", code, "client_id", p.getOrDefault("client_id", ""));
    }

    /** The page's last step: it sends the browser to trueid://<result>?<JSON>. */
    private void finish(HttpExchange ex, String result, Map<String, Object> data) throws IOException {
        ex.getResponseHeaders().add("Location", "trueid://" + result + "?"
                + URLEncoder.encode(JsonUtil.toJson(data), "UTF-8").replace("+", "%20"));
        ex.sendResponseHeaders(302, -1);
    }

    private void form(HttpExchange ex, String title, String... fields) throws IOException {
        StringBuilder sb = new StringBuilder("<h1>" + title + "</h1><form method=\"get\">");
        for (Map.Entry<String, String> e : form(ex.getRequestURI().getRawQuery()).entrySet()) {
            sb.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(e.getValue()).append("\">");
        }
        for (String f : fields) {
            sb.append("<input name=\"").append(f).append("\" placeholder=\"").append(f).append("\">");
        }
        html(ex, sb.append("<button>OK</button></form>").toString());
    }

    /* ---------------- tokens ---------------- */

    private Map<String, Object> tokens(User user, String clientId, String scope, boolean root) throws Exception {
        Session s = new Session();
        s.user = user;
        s.clientId = clientId;
        s.scope = scope;
        s.exp = System.currentTimeMillis() / 1000 + accessTokenLifetime;
        String access = jwt(user, clientId, scope, s.exp);
        String refresh = token(32);
        byAccess.put(access, s);
        byRefresh.put(refresh, s);
        Map<String, Object> out = map("access_token", access, "refresh_token", refresh, "token_type", "Bearer",
                "expires_in", accessTokenLifetime);
        if (root) {
            Map<String, Object> r = tokens(user, "root", "GLOBAL", false);
            out.put("root_access_token", r.get("access_token"));
            out.put("root_refresh_token", r.get("refresh_token"));
        }
        return out;
    }

    private String jwt(User user, String clientId, String scope, long exp) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer(base);
        claims.setAudience(clientId);
        claims.setSubject(user.id);
        claims.setExpirationTime(org.jose4j.jwt.NumericDate.fromSeconds(exp));
        claims.setIssuedAtToNow();
        claims.setGeneratedJwtId();
        claims.setClaim("scope", scope);
        claims.setClaim("name", user.name);
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(jwtKey.getPrivate());
        jws.setKeyIdHeaderValue(KID_ANDROID + "-1");
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        return jws.getCompactSerialization();
    }

    private boolean live(Session s) {
        return !s.revoked && s.exp > System.currentTimeMillis() / 1000;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String s256(String verifier) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
    }

    /* ---------------- helpers ---------------- */

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> error(String code, String message) {
        return map("error", map("code", code, "message", message, "messages", map("en", message, "th", message)));
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, "application/json", JsonUtil.toJson(body));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", "<html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    /* ---------------- proxy for the fixed hosts ---------------- */

    private void serveProxy(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] line = readHead(in).split(" ");
            if (line.length > 1 && line[0].equals("CONNECT")
                    && ROUTED_HOSTS.contains(line[1].substring(0, line[1].lastIndexOf(':')).toLowerCase())) {
                Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                threads.execute(() -> pipe(client, server));
                pipe(server, client);
                return;
            }
            URI uri = line.length > 1 ? URI.create(line[1]) : URI.create("/");
            boolean probe = uri.getHost() != null && ROUTED_HOSTS.contains(uri.getHost()) && "/generate_204".equals(uri.getPath());
            if (probe) {
                requests.add(new Request(line[0], "/generate_204", new LinkedHashMap<>(), ""));
            }
            out.write((probe ? "HTTP/1.1 204 No Content\r\n" : "HTTP/1.1 403 Forbidden\r\n")
                    .concat("Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            client.close();
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String s = head.toString("US-ASCII");
            if (s.endsWith("\r\n\r\n")) {
                return s.substring(0, s.indexOf("\r\n"));
            }
        }
        return "";
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }

    /* ---------------- a self-signed certificate for 127.0.0.1 and the routed names (DER by hand) ---------------- */

    private static final byte[] SHA256_RSA = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
    private static final byte[] NULL = {0x05, 0x00};
    private static final byte[] COMMON_NAME = {0x06, 0x03, 0x55, 0x04, 0x03};
    private static final byte[] SUBJECT_ALT_NAME = {0x06, 0x03, 0x55, 0x1d, 0x11};

    private static X509Certificate selfSigned(KeyPair kp) throws Exception {
        byte[] alg = tlv(0x30, SHA256_RSA, NULL);
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, COMMON_NAME, tlv(0x0c, "sign-in stand-in".getBytes(StandardCharsets.UTF_8)))));
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = tlv(0x30, tlv(0x17, f.format(new Date(now - 86400000L)).getBytes(StandardCharsets.US_ASCII)),
                tlv(0x17, f.format(new Date(now + 365 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String host : ROUTED_HOSTS) {
            names.write(tlv(0x82, host.getBytes(StandardCharsets.US_ASCII)));
        }
        names.write(tlv(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)));
        names.write(tlv(0x87, new byte[]{127, 0, 0, 1}));
        byte[] extensions = tlv(0xa3, tlv(0x30, tlv(0x30, SUBJECT_ALT_NAME, tlv(0x04, tlv(0x30, names.toByteArray())))));
        byte[] tbs = tlv(0x30, tlv(0xa0, tlv(0x02, new byte[]{2})), tlv(0x02, BigInteger.valueOf(now).toByteArray()),
                alg, name, validity, name, kp.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(kp.getPrivate());
        signature.update(tbs);
        byte[] sig = signature.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        byte[] der = tlv(0x30, tbs, alg, tlv(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        int n = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (n < 0x80) {
            out.write(n);
        } else if (n < 0x100) {
            out.write(0x81);
            out.write(n);
        } else {
            out.write(0x82);
            out.write(n >> 8);
            out.write(n & 0xff);
        }
        out.write(body.toByteArray(), 0, n);
        return out.toByteArray();
    }
}
