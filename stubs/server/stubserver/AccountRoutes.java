/*
 * Serves version checks, device registration, an OpenID Connect sign-in flow, subscription
 * lookups, receipt uploads and push-token calls by binding each handler to a host, method and path
 * pattern on StubServer. Every handler reads its Request, then looks up or changes the one shared
 * AccountData and answers with JSON, text or a 302 redirect. Changes to the code, access-token and
 * refresh-token maps are made while holding the AccountData lock. The sign-in flow needs a set
 * order of calls: authorize stores a one-time code grant, and token consumes that grant to issue
 * access and refresh tokens. userInfo and register then accept only those access tokens, and
 * endSession stops all of them for a user.
 */
package stubserver;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static stubserver.ContentData.list;
import static stubserver.ContentData.map;
import static stubserver.ContentData.num;
import static stubserver.ContentData.str;
import static stubserver.ContentData.values;

/**
 * The account routes of the stand-in, each computed from the request and AccountData: the
 * version check and user registration of app.fetch.ApiClient, the OpenID Connect provider that
 * cz.dornetix.login signs in with (AppAuth: discovery, authorization, token, user info, end
 * session), the subscription documents and pairing of SubscriptionManager, the receipt upload of
 * ReceiptSyncManager and the push-token JSON-RPC. URL forms: stubs/README.md.
 */
final class AccountRoutes {
    static final String NEWS = "www.news-portal.example";
    static final String PORTAL = "www.portal.example";
    static final String SITE = "www.news-site.example";
    static final String NOTIFY = "notifications.publisher.example";

    private final AccountData data;

    private AccountRoutes(AccountData data) {
        this.data = data;
    }

    static void register(StubServer server) {
        AccountRoutes a = new AccountRoutes(server.data().accounts());
        String login = URI.create(a.data.issuer()).getHost();
        server.route(NEWS, "GET", "/app_export/mobile_app_version/([^/]+)/([^/]+)/?", a::version);
        server.route(NEWS, "GET", "/app_export/mobile_app_register/([^/]+)/?", a::register);
        server.route(login, "GET", "/\\.well-known/openid-configuration", a::discovery);
        server.route(login, "GET", "/\\.well-known/jwks\\.json", a::jwks);
        server.route(login, "*", "/connect/authorize/?", a::authorize);
        server.route(login, "POST", "/connect/token/?", a::token);
        server.route(login, "*", "/connect/userinfo/?", a::userInfo);
        server.route(login, "GET", "/connect/endsession/?", a::endSession);
        server.route(PORTAL, "GET", "/ping/?", r -> Response.json(obj("time", a.data.now() / 1000)));
        server.route(PORTAL, "GET", "/app_export/mobile_app_purchased/([^/]+)/portal/(get|login|logout)/?", a::portal);
        server.route(SITE, "POST", "/app_export/mobile_app_purchased/([^/]+)/([^/]+)/store/?", a::store);
        server.route(NOTIFY, "POST", "/api/?", a::jsonRpc);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Response status(int code, String status, String message) {
        return Response.json(code, obj("status", status, "message", message));
    }

    // ---- version check and registration (app.fetch.ApiClient) ----

    /**
     * mobile_app_version/<package>/<versionCode>: 3 below the minimum version, 2 below the latest,
     * 1 when the support prompt is on, else 0; the update texts for 2 and 3.
     */
    Response version(Request r) {
        Map<String, Object> v = data.version();
        if (!r.group(1).equals(str(v, "package", ""))) {
            return status(404, "error", "unknown application");
        }
        int code;
        try {
            code = Integer.parseInt(r.group(2));
        } catch (NumberFormatException e) {
            return status(400, "error", "bad version code");
        }
        boolean support = Boolean.TRUE.equals(v.get("support"));
        int status = code < num(v, "minimum", 0) ? 3 : code < num(v, "latest", 0) ? 2 : support ? 1 : 0;
        Map<String, Object> doc = obj("status", status, "support", support);
        if (status >= 2) {
            Map<String, Object> texts = map(v.get(status == 3 ? "required" : "update"));
            Map<String, Object> update = new LinkedHashMap<>();
            for (String k : new String[]{"header", "text", "button", "link"}) {
                update.put(k, texts == null ? "" : str(texts, k, ""));
            }
            doc.put("update", update);
        }
        return Response.json(doc);
    }

    /**
     * mobile_app_register/<device>?uid=&email=&name=: "ok" the first time for a user of
     * users.json, "exists" after; a bearer token, when sent, must be a live one of that user.
     */
    Response register(Request r) {
        String uid = r.param("uid");
        String email = r.param("email");
        if (uid == null || uid.isEmpty() || uid.equals("null") || email == null || email.isEmpty()) {
            return status(400, "error", "uid and email are required");
        }
        String bearer = bearer(r);
        if (bearer != null) {
            AccountData.Grant g;
            synchronized (data) {
                g = data.accessTokens.get(bearer);
            }
            if (g == null || !data.isAccessTokenValid(bearer) || !g.sub.equals(uid)) {
                return status(401, "unauthorized", "invalid token");
            }
        }
        Map<String, Object> u = data.user(uid);
        if (u == null || !uid.equals(str(u, "sub", "")) || !email.equalsIgnoreCase(str(u, "email", ""))) {
            return status(404, "error", "unknown user");
        }
        boolean added = data.register(uid, email, r.param("name"), r.group(1));
        return Response.json(obj("status", added ? "ok" : "exists"));
    }

    // ---- OpenID Connect provider (cz.dornetix.login through AppAuth) ----

    private String endpoint(String path) {
        return data.issuer() + path;
    }

    Response discovery(Request r) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("issuer", data.issuer());
        d.put("authorization_endpoint", endpoint("/connect/authorize"));
        d.put("token_endpoint", endpoint("/connect/token"));
        d.put("userinfo_endpoint", endpoint("/connect/userinfo"));
        d.put("end_session_endpoint", endpoint("/connect/endsession"));
        d.put("jwks_uri", endpoint("/.well-known/jwks.json"));
        d.put("scopes_supported", List.of("openid", "profile", "email", "offline_access", "cnc.myaccount"));
        d.put("response_types_supported", List.of("code"));
        d.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
        d.put("subject_types_supported", List.of("public"));
        d.put("id_token_signing_alg_values_supported", List.of("HS256"));
        d.put("token_endpoint_auth_methods_supported", List.of("none", "client_secret_post", "client_secret_basic"));
        d.put("code_challenge_methods_supported", List.of("S256", "plain"));
        d.put("claims_supported", List.of("sub", "iss", "aud", "exp", "iat", "nonce", "email", "email_verified", "name", "given_name", "family_name", "picture"));
        return Response.json(d);
    }

    /** The ID tokens are HS256 with a shared key, which is not published here. */
    Response jwks(Request r) {
        return Response.json(obj("keys", List.of(obj("kty", "oct", "kid", "stub", "alg", "HS256", "use", "sig"))));
    }

    /** Query parameters, and for a POST also the form fields of the body. */
    private static Map<String, String> form(Request r) {
        Map<String, List<String>> all = new LinkedHashMap<>();
        Request.parseForm(r.rawQuery, all);
        String type = r.header("Content-Type");
        if (r.method.equals("POST") && type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            Request.parseForm(r.bodyText(), all);
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            out.put(e.getKey(), e.getValue().get(0));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Response redirect(String base, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(base);
        char sep = base.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) {
                sb.append(sep).append(enc(e.getKey())).append('=').append(enc(e.getValue()));
                sep = '&';
            }
        }
        String location = sb.toString();
        return new Response(302, "text/html; charset=utf-8",
                ("<a href=\"" + location.replace("&", "&amp;") + "\">continue</a>").getBytes(StandardCharsets.UTF_8))
                .header("Location", location);
    }

    private static Response authError(String redirectUri, String error, String description, String state) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("error", error);
        p.put("error_description", description);
        p.put("state", state);
        return redirect(redirectUri, p);
    }

    /**
     * Authorization endpoint: checks client and redirect URI (errors there are a 400 page), then
     * response type, scope and PKCE method (errors go back to the redirect URI), picks the user
     * (parameter "user", else a known login_hint, else setLoginUser, else the first of
     * users.json; one with a password in the data needs "password" too; a blocked one is
     * refused) and answers 302 to redirect_uri?code=&state=.
     */
    Response authorize(Request r) {
        Map<String, String> p = form(r);
        Map<String, Object> client = data.client(p.get("client_id"));
        if (client == null) {
            return Response.text(400, "unknown client_id: " + p.get("client_id"));
        }
        String redirectUri = p.get("redirect_uri");
        if (redirectUri == null || !values(client.get("redirect_uris")).contains(redirectUri)) {
            return Response.text(400, "redirect_uri not registered for the client: " + redirectUri);
        }
        String state = p.get("state");
        if (!"code".equals(p.get("response_type"))) {
            return authError(redirectUri, "unsupported_response_type", "only code is supported", state);
        }
        String scope = p.getOrDefault("scope", "");
        List<Object> allowed = values(client.get("scopes"));
        for (String s : scope.trim().split(" +")) {
            if (!s.isEmpty() && !allowed.contains(s)) {
                return authError(redirectUri, "invalid_scope", "scope not allowed: " + s, state);
            }
        }
        String challenge = p.get("code_challenge");
        String method = p.getOrDefault("code_challenge_method", challenge == null ? null : "plain");
        if (challenge != null && !method.equals("S256") && !method.equals("plain")) {
            return authError(redirectUri, "invalid_request", "unsupported code_challenge_method", state);
        }
        if (challenge == null && p.containsKey("code_challenge_method")) {
            return authError(redirectUri, "invalid_request", "code_challenge missing", state);
        }
        Map<String, Object> user = data.user(p.get("user"));
        if (user == null && p.get("user") != null) {
            return authError(redirectUri, "access_denied", "unknown user", state);
        }
        if (user == null) {
            user = data.user(p.get("login_hint"));
        }
        if (user == null) {
            user = data.user(data.loginUser());
        }
        if (user == null && !data.users().isEmpty()) {
            user = data.users().get(0);
        }
        if (user == null || Boolean.TRUE.equals(user.get("blocked"))) {
            return authError(redirectUri, "access_denied", "sign-in refused", state);
        }
        String password = str(user, "password", null);
        if (password != null && !password.equals(p.get("password"))) {
            return authError(redirectUri, "access_denied", "wrong password", state);
        }
        String code = data.newToken();
        long until = System.currentTimeMillis() + num(data.oidc(), "codeLifetime", 600) * 1000L;
        synchronized (data) {
            data.codes.put(code, new AccountData.Grant(str(user, "sub", ""), str(client, "client_id", ""), scope.trim(),
                    until, redirectUri, p.get("nonce"), challenge, method));
        }
        Map<String, String> q = new LinkedHashMap<>();
        q.put("code", code);
        q.put("state", state);
        return redirect(redirectUri, q);
    }

    private static Response tokenError(int status, String error, String description) {
        return Response.json(status, obj("error", error, "error_description", description)).header("Pragma", "no-cache");
    }

    /**
     * Token endpoint (form POST): authorization_code (code once, same client and redirect URI,
     * PKCE S256/plain checked when the authorization request had a challenge) and
     * refresh_token. Answers access_token, token_type, expires_in, refresh_token (with
     * offline_access), id_token (with openid) and scope; errors as OAuth error JSON.
     */
    Response token(Request r) throws Exception {
        Map<String, String> p = form(r);
        String clientId = p.get("client_id");
        String secret = p.get("client_secret");
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int c = pair.indexOf(':');
            clientId = Request.decode(c < 0 ? pair : pair.substring(0, c));
            secret = c < 0 ? null : Request.decode(pair.substring(c + 1));
        }
        Map<String, Object> client = data.client(clientId);
        String wantSecret = client == null ? null : str(client, "client_secret", null);
        if (client == null || (wantSecret != null && !wantSecret.equals(secret))) {
            // This 401 carries no WWW-Authenticate header. OAuth 2.0 requires one when the client
            // authenticated through the Authorization header.
            return tokenError(401, "invalid_client", "unknown client or wrong secret");
        }
        String grantType = p.get("grant_type");
        AccountData.Grant g;
        if ("authorization_code".equals(grantType)) {
            String code = p.get("code");
            synchronized (data) {
                g = code == null ? null : data.codes.remove(code);
            }
            if (g == null || g.expiresAt < System.currentTimeMillis() || !g.clientId.equals(clientId)) {
                return tokenError(400, "invalid_grant", "unknown, used or expired code");
            }
            if (!g.redirectUri.equals(p.get("redirect_uri"))) {
                return tokenError(400, "invalid_grant", "redirect_uri differs from the authorization request");
            }
            if (g.challenge != null) {
                String verifier = p.get("code_verifier");
                if (verifier == null) {
                    return tokenError(400, "invalid_grant", "code_verifier missing");
                }
                String computed = g.challengeMethod.equals("S256")
                        ? Base64.getUrlEncoder().withoutPadding().encodeToString(
                                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)))
                        : verifier;
                if (!computed.equals(g.challenge)) {
                    return tokenError(400, "invalid_grant", "code_verifier does not match the code_challenge");
                }
            }
        } else if ("refresh_token".equals(grantType)) {
            String rt = p.get("refresh_token");
            synchronized (data) {
                g = rt == null ? null : data.refreshTokens.get(rt);
            }
            if (g == null || g.expiresAt < System.currentTimeMillis() || !g.clientId.equals(clientId)) {
                return tokenError(400, "invalid_grant", "unknown, revoked or expired refresh token");
            }
        } else if (grantType == null) {
            return tokenError(400, "invalid_request", "grant_type missing");
        } else {
            return tokenError(400, "unsupported_grant_type", grantType);
        }
        Map<String, Object> user = data.user(g.sub);
        if (user == null || Boolean.TRUE.equals(user.get("blocked"))) {
            return tokenError(400, "invalid_grant", "user no longer exists");
        }
        long now = System.currentTimeMillis();
        int lifetime = data.accessTokenLifetime();
        String access = data.newToken();
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("access_token", access);
        doc.put("token_type", "Bearer");
        doc.put("expires_in", lifetime);
        synchronized (data) {
            data.accessTokens.put(access, new AccountData.Grant(g.sub, clientId, g.scope, now + lifetime * 1000L, null, null, null, null));
            if ("authorization_code".equals(grantType) && g.hasScope("offline_access")) {
                String refresh = data.newToken();
                long rl = num(data.oidc(), "refreshTokenLifetime", 30 * 24 * 3600) * 1000L;
                data.refreshTokens.put(refresh, new AccountData.Grant(g.sub, clientId, g.scope, now + rl, null, null, null, null));
                doc.put("refresh_token", refresh);
            }
        }
        if (g.hasScope("openid")) {
            doc.put("id_token", idToken(g, clientId, user, now, "authorization_code".equals(grantType)));
        }
        doc.put("scope", g.scope);
        data.recordGrant(grantType);
        return Response.json(doc).header("Pragma", "no-cache");
    }

    /** An HS256 JWT with the claims AppAuth's IdToken reads and validates. */
    private String idToken(AccountData.Grant g, String clientId, Map<String, Object> user, long now, boolean codeGrant) throws Exception {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", data.issuer());
        claims.put("sub", g.sub);
        claims.put("aud", List.of(clientId));
        claims.put("azp", clientId);
        claims.put("exp", now / 1000 + num(data.oidc(), "idTokenLifetime", 3600));
        claims.put("iat", now / 1000);
        if (codeGrant) {
            claims.put("auth_time", now / 1000);
            if (g.nonce != null) {
                claims.put("nonce", g.nonce);
            }
        }
        if (g.hasScope("email")) {
            claims.put("email", str(user, "email", ""));
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString(Json.write(obj("alg", "HS256", "typ", "JWT", "kid", "stub")).getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(Json.write(claims).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the single idTokenKey setting of the oidc data, shared by every client.
        // OpenID Connect Core keys HS256 ID tokens with the octets of the receiving client's own
        // secret instead. A client that checks the signature with its secret therefore only
        // succeeds when the two values are set equal.
        mac.init(new SecretKeySpec(str(data.oidc(), "idTokenKey", "stubserver").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sig = b64.encodeToString(mac.doFinal((head + "." + body).getBytes(StandardCharsets.US_ASCII)));
        return head + "." + body + "." + sig;
    }

    private static String bearer(Request r) {
        String auth = r.header("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return auth.substring(7).trim();
        }
        return null;
    }

    /** User info for the bearer token's user, by its scope; 401 for an unknown or expired token. */
    Response userInfo(Request r) {
        String token = bearer(r);
        if (token == null) {
            token = form(r).get("access_token");
        }
        AccountData.Grant g;
        synchronized (data) {
            g = token == null ? null : data.accessTokens.get(token);
        }
        if (g == null || !data.isAccessTokenValid(token)) {
            return Response.json(401, obj("error", "invalid_token", "error_description", "unknown or expired access token"))
                    .header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        }
        Map<String, Object> user = data.user(g.sub);
        if (user == null || !g.hasScope("openid")) {
            return Response.json(403, obj("error", "insufficient_scope"))
                    .header("WWW-Authenticate", "Bearer error=\"insufficient_scope\"");
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("sub", g.sub);
        if (g.hasScope("profile")) {
            String given = str(user, "given_name", null);
            String family = str(user, "family_name", null);
            String name = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
            for (String k : new String[]{"given_name", "family_name", "picture"}) {
                if (user.get(k) != null) {
                    doc.put(k, str(user, k, ""));
                }
            }
            if (!name.isEmpty()) {
                doc.put("name", name);
            }
        }
        if (g.hasScope("email")) {
            doc.put("email", str(user, "email", ""));
            doc.put("email_verified", true);
        }
        return Response.json(doc);
    }

    /**
     * End-session endpoint: ends the session of the id_token_hint's user (its tokens stop
     * working) and answers 302 to a registered post_logout_redirect_uri with the state.
     */
    Response endSession(Request r) {
        Map<String, String> p = form(r);
        String hint = p.get("id_token_hint");
        String sub = null;
        String aud = null;
        if (hint != null) {
            try {
                String[] parts = hint.split("\\.");
                Map<String, Object> claims = map(Json.parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
                sub = str(claims, "sub", null);
                Object a = claims.get("aud");
                aud = a instanceof List ? String.valueOf(((List<?>) a).get(0)) : (a == null ? null : a.toString());
            } catch (RuntimeException e) {
                return Response.text(400, "id_token_hint is not an ID token");
            }
        }
        String target = p.get("post_logout_redirect_uri");
        if (target != null) {
            Map<String, Object> client = data.client(aud != null ? aud : p.get("client_id"));
            if (client == null || !values(client.get("post_logout_redirect_uris")).contains(target)) {
                return Response.text(400, "post_logout_redirect_uri not registered: " + target);
            }
        }
        if (sub != null) {
            data.endSession(sub);
        }
        if (target == null) {
            return Response.html("<p>Signed out.</p>");
        }
        Map<String, String> q = new LinkedHashMap<>();
        q.put("state", p.get("state"));
        return redirect(target, q);
    }

    // ---- subscriptions (SubscriptionManager, ReceiptSyncManager) ----

    /**
     * portal/get: the device's subscription ranges (JSON array; empty without receipts);
     * portal/login?nickname=<email>: pairs the device with that account (its receipts then
     * count on every device paired with the account); portal/logout?nickname=: unpairs.
     */
    Response portal(Request r) {
        String device = r.group(1);
        switch (r.group(2)) {
            case "get":
                return Response.json(data.subscriptionDocument(device));
            case "login": {
                String nick = r.param("nickname");
                if (nick == null || nick.isEmpty()) {
                    return status(400, "error", "nickname missing");
                }
                if (data.user(nick) == null) {
                    return status(404, "error", "unknown account");
                }
                data.pair(device, nick);
                return Response.json(obj("status", "ok", "nickname", nick, "subscriptions", data.subscriptionDocument(device).size()));
            }
            default: {
                String nick = r.param("nickname");
                if (nick == null || nick.isEmpty()) {
                    return status(400, "error", "nickname missing");
                }
                if (!data.unpair(device, nick)) {
                    return status(404, "error", "device not paired with this account");
                }
                return Response.json(obj("status", "ok", "nickname", nick));
            }
        }
    }

    /** Form fields of a multipart/form-data body (UTF-8 values). */
    static Map<String, String> multipart(Request r) {
        Map<String, String> out = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0 || !type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return out;
        }
        String boundary = type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = part.substring(0, end);
            String value = part.substring(end + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-disposition:[^\\r\\n]*\\bname=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                out.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    /**
     * <device>/<store>/store (multipart receipt_arr = Base64 of the purchase JSON): records the
     * receipt for the device when the store is known, the JSON is a purchased item (purchaseState
     * 0) of this package with a purchase token and a product of subscriptions.json.
     */
    Response store(Request r) {
        String device = r.group(1);
        String store = r.group(2);
        String header = r.header("CNC-Device-ID");
        if (header != null && !header.equals(device)) {
            return status(400, "error", "device id differs from CNC-Device-ID");
        }
        if (!values(data.subscriptions().get("stores")).contains(store)) {
            return status(404, "error", "unknown store: " + store);
        }
        String encoded = multipart(r).get("receipt_arr");
        if (encoded == null || encoded.isEmpty()) {
            return status(400, "error", "receipt_arr missing");
        }
        Map<String, Object> purchase;
        try {
            Object parsed = Json.parse(new String(Base64.getMimeDecoder().decode(encoded.trim()), StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) {
                return status(400, "error", "receipt is not a JSON object");
            }
            purchase = map(parsed);
        } catch (RuntimeException e) {
            return status(400, "error", "receipt is not Base64 of JSON");
        }
        AccountData.Receipt probe = new AccountData.Receipt(device, store, purchase, 0);
        if (!str(data.subscriptions(), "package", "").equals(str(purchase, "packageName", null))) {
            return status(400, "error", "receipt of another package");
        }
        if (num(purchase, "purchaseState", 0) != 0) {
            return status(400, "error", "purchase not completed");
        }
        if (probe.token() == null || probe.productId() == null || data.product(probe.productId()) == null) {
            return status(400, "error", "unknown product or no purchase token");
        }
        data.recordReceipt(device, store, purchase);
        return Response.json(obj("status", "ok", "active", data.isSubscriptionActive(device)));
    }

    // ---- push tokens (SubscriptionManager.registerToken/deleteToken) ----

    private static Response rpcError(Object id, int code, String message) {
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("jsonrpc", "2.0");
        doc.put("id", id);
        doc.put("error", obj("code", code, "message", message));
        return Response.json(doc);
    }

    static String sha256Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /**
     * JSON-RPC {method, params, auth:{datetime, sign}}: sign must be the SHA-256 hex of method +
     * signSecret + datetime and params.apiKey the apiKey of notifications.json; token.insert
     * records params.token (deviceId, topics), token.delete drops it. Errors: -32700 bad JSON,
     * -32600 not a request, -32601 unknown method, -32602 bad params, -32001 bad signature or key.
     */
    Response jsonRpc(Request r) throws Exception {
        Object parsed;
        try {
            parsed = Json.parse(r.bodyText());
        } catch (RuntimeException e) {
            return rpcError(null, -32700, "Parse error");
        }
        if (!(parsed instanceof Map)) {
            return rpcError(null, -32600, "Invalid Request");
        }
        // The request's jsonrpc member is never checked. A request without an id is what JSON-RPC
        // 2.0 calls a notification, which gets no reply, but here it still gets a full response
        // with a null id.
        Map<String, Object> req = map(parsed);
        Object id = req.get("id");
        Object method = req.get("method");
        if (!(method instanceof String)) {
            return rpcError(id, -32600, "Invalid Request");
        }
        if (!values(data.notifications().get("methods")).contains(method)) {
            return rpcError(id, -32601, "Method not found");
        }
        if (!(req.get("params") instanceof Map)) {
            return rpcError(id, -32602, "Invalid params");
        }
        Map<String, Object> params = map(req.get("params"));
        Map<String, Object> auth = req.get("auth") instanceof Map ? map(req.get("auth")) : null;
        String datetime = auth == null ? null : str(auth, "datetime", null);
        String sign = auth == null ? null : str(auth, "sign", null);
        if (datetime == null || sign == null
                || !sign.equalsIgnoreCase(sha256Hex(method + str(data.notifications(), "signSecret", "") + datetime))) {
            return rpcError(id, -32001, "Invalid signature");
        }
        if (!str(data.notifications(), "apiKey", "").equals(str(params, "apiKey", null))) {
            return rpcError(id, -32001, "Invalid apiKey");
        }
        Object token = params.get("token");
        if (!(token instanceof String) || ((String) token).isEmpty()) {
            return rpcError(id, -32602, "Invalid params: token");
        }
        Map<String, Object> result;
        if (method.equals("token.insert")) {
            Object topics = params.get("topics");
            if (!(params.get("deviceId") instanceof String) || (topics != null && !(topics instanceof List))) {
                return rpcError(id, -32602, "Invalid params: deviceId, topics");
            }
            Map<String, Object> rec = new LinkedHashMap<>();
            rec.put("token", token);
            rec.put("deviceId", params.get("deviceId"));
            rec.put("topics", topics == null ? new ArrayList<>() : topics);
            rec.put("deviceType", params.get("deviceType"));
            rec.put("appVersion", params.get("appVersion"));
            rec.put("datetime", datetime);
            data.putPushToken((String) token, rec);
            result = obj("token", token, "inserted", true);
        } else {
            result = obj("token", token, "deleted", data.removePushToken((String) token));
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("jsonrpc", "2.0");
        doc.put("id", id);
        doc.put("result", result);
        return Response.json(doc);
    }
}
