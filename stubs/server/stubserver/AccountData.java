package stubserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static stubserver.ContentData.list;
import static stubserver.ContentData.lnum;
import static stubserver.ContentData.map;
import static stubserver.ContentData.num;
import static stubserver.ContentData.str;

/**
 * The account side of the stand-in: its data (version.json, users.json, oidc.json,
 * subscriptions.json, notifications.json under stubs/data) and its state (sign-in codes and
 * tokens, registered users, receipts per device, device-account pairings, push tokens). The
 * account routes (AccountRoutes) compute every answer from this object at request time; a test
 * changes the data maps or calls the setters between requests. {@link #reload()} (also run by
 * ContentData.reload()) reads the files again and forgets the state.
 */
public final class AccountData {
    /** Date form of the subscription documents; the app reads them as GMT. */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final long DAY = 24L * 3600 * 1000;

    /** One receipt as the app uploaded it: device, store and the decoded purchase JSON. */
    public static final class Receipt {
        public final String device;
        public final String store;
        public final Map<String, Object> purchase;
        public final long received;

        Receipt(String device, String store, Map<String, Object> purchase, long received) {
            this.device = device;
            this.store = store;
            this.purchase = purchase;
            this.received = received;
        }

        public String productId() {
            Object ids = purchase.get("productIds");
            if (ids instanceof List && !((List<?>) ids).isEmpty()) {
                return String.valueOf(((List<?>) ids).get(0));
            }
            return str(purchase, "productId", null);
        }

        public String token() {
            return str(purchase, "purchaseToken", str(purchase, "orderId", null));
        }

        public long purchaseTime() {
            return lnum(purchase, "purchaseTime", 0);
        }
    }

    /** An issued code or token: who, for which client, with which scope, until when. */
    static final class Grant {
        final String sub;
        final String clientId;
        final String scope;
        final long expiresAt;
        final String redirectUri;
        final String nonce;
        final String challenge;
        final String challengeMethod;

        Grant(String sub, String clientId, String scope, long expiresAt, String redirectUri,
              String nonce, String challenge, String challengeMethod) {
            this.sub = sub;
            this.clientId = clientId;
            this.scope = scope;
            this.expiresAt = expiresAt;
            this.redirectUri = redirectUri;
            this.nonce = nonce;
            this.challenge = challenge;
            this.challengeMethod = challengeMethod;
        }

        boolean hasScope(String s) {
            return scope != null && (" " + scope + " ").contains(" " + s + " ");
        }
    }

    private final Path dir;
    private final SecureRandom random = new SecureRandom();

    private Map<String, Object> version;
    private List<Map<String, Object>> users;
    private Map<String, Object> oidc;
    private Map<String, Object> subscriptions;
    private Map<String, Object> notifications;

    final Map<String, Grant> codes = new LinkedHashMap<>();
    final Map<String, Grant> accessTokens = new LinkedHashMap<>();
    final Map<String, Grant> refreshTokens = new LinkedHashMap<>();
    private final List<String> grants = new ArrayList<>();
    private final Map<String, Map<String, Object>> registrations = new LinkedHashMap<>();
    private final List<Receipt> receipts = new ArrayList<>();
    /** Receipts that belong to an account (email, lower case) through a pairing. */
    private final Map<String, Set<String>> accountReceipts = new LinkedHashMap<>();
    /** deviceId -> account email (lower case) while paired through portal/login. */
    private final Map<String, String> pairings = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> pushTokens = new LinkedHashMap<>();
    private final List<String> endedSessions = new ArrayList<>();

    private volatile long clockOffset;
    private volatile Integer accessTokenLifetime;
    private volatile String loginUser;

    AccountData(Path dir) {
        this.dir = dir;
        reload();
    }

    /** Re-reads the account files and forgets every code, token, registration, receipt and pairing. */
    public synchronized void reload() {
        version = map(read("version.json"));
        users = list(read("users.json"));
        oidc = map(read("oidc.json"));
        subscriptions = map(read("subscriptions.json"));
        notifications = map(read("notifications.json"));
        codes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        grants.clear();
        registrations.clear();
        receipts.clear();
        accountReceipts.clear();
        pairings.clear();
        pushTokens.clear();
        endedSessions.clear();
        clockOffset = 0;
        accessTokenLifetime = null;
        loginUser = null;
    }

    private Object read(String name) {
        try {
            return Json.parse(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- data (live objects: changes show in the next answer) ----

    /** version.json: package, latest, minimum, support, update and required texts. */
    public Map<String, Object> version() {
        return version;
    }

    /** users.json: sub, email, given_name, family_name, picture; optional password, blocked, registered. */
    public List<Map<String, Object>> users() {
        return users;
    }

    /** oidc.json: issuer, idTokenKey, lifetimes, clients. */
    public Map<String, Object> oidc() {
        return oidc;
    }

    /** subscriptions.json: package, stores, products (productId, name, days, status, status_name, campaign). */
    public Map<String, Object> subscriptions() {
        return subscriptions;
    }

    /** notifications.json: apiKey and signSecret the JSON-RPC requests are checked against, methods. */
    public Map<String, Object> notifications() {
        return notifications;
    }

    /** The user whose sub or email (any case) is given, or null. */
    public synchronized Map<String, Object> user(String subOrEmail) {
        if (subOrEmail == null) {
            return null;
        }
        for (Map<String, Object> u : users) {
            if (subOrEmail.equals(str(u, "sub", null)) || subOrEmail.equalsIgnoreCase(str(u, "email", ""))) {
                return u;
            }
        }
        return null;
    }

    Map<String, Object> client(String clientId) {
        for (Map<String, Object> c : list(oidc.get("clients"))) {
            if (str(c, "client_id", "").equals(clientId)) {
                return c;
            }
        }
        return null;
    }

    public String issuer() {
        return str(oidc, "issuer", "https://login.example");
    }

    Map<String, Object> product(String productId) {
        for (Map<String, Object> p : list(subscriptions.get("products"))) {
            if (str(p, "productId", "").equals(productId)) {
                return p;
            }
        }
        return null;
    }

    // ---- clock ----

    /**
     * Moves the clock of the subscription side (portal documents, their "date", the ping, the
     * content subscriber check) by this many milliseconds; sign-in tokens keep real time, as the
     * app checks ID token times against its own clock.
     */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    static String formatDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    // ---- sign-in ----

    /** The user the authorization endpoint signs in when the request names none (null: the first). */
    public void setLoginUser(String subOrEmail) {
        loginUser = subOrEmail;
    }

    String loginUser() {
        return loginUser;
    }

    /**
     * Lifetime in seconds of access tokens issued from now on (expires_in), instead of oidc.json
     * accessTokenLifetime; null goes back to the file. AppAuth refreshes a token that expires
     * within 60 s, so 0..60 makes the app's next use of the token run its refresh path.
     */
    public void setAccessTokenLifetime(Integer seconds) {
        accessTokenLifetime = seconds;
    }

    int accessTokenLifetime() {
        Integer l = accessTokenLifetime;
        return l != null ? l : num(oidc, "accessTokenLifetime", 3600);
    }

    /** Every access token issued so far expires now: the user-info endpoint answers 401 for it. */
    public synchronized void expireAccessTokens() {
        for (Map.Entry<String, Grant> e : accessTokens.entrySet()) {
            Grant g = e.getValue();
            e.setValue(new Grant(g.sub, g.clientId, g.scope, System.currentTimeMillis() - 1000, null, null, null, null));
        }
    }

    /** Every refresh token issued so far is revoked: a refresh then gets invalid_grant. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** Whether the access token was issued here and has not expired. */
    public synchronized boolean isAccessTokenValid(String token) {
        Grant g = accessTokens.get(token);
        return g != null && g.expiresAt > System.currentTimeMillis();
    }

    /** Grant types the token endpoint answered with tokens, oldest first ("authorization_code", "refresh_token"). */
    public synchronized List<String> tokenGrants() {
        return new ArrayList<>(grants);
    }

    synchronized void recordGrant(String grantType) {
        grants.add(grantType);
    }

    /** Subjects whose session ended at the end-session endpoint, oldest first. */
    public synchronized List<String> endedSessions() {
        return new ArrayList<>(endedSessions);
    }

    synchronized void endSession(String sub) {
        endedSessions.add(sub);
        accessTokens.values().removeIf(g -> g.sub.equals(sub));
        refreshTokens.values().removeIf(g -> g.sub.equals(sub));
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- registration ----

    /** Whether the user (sub) is registered: through mobile_app_register or "registered" in users.json. */
    public synchronized boolean isRegistered(String sub) {
        if (registrations.containsKey(sub)) {
            return true;
        }
        Map<String, Object> u = user(sub);
        return u != null && Boolean.TRUE.equals(u.get("registered"));
    }

    /** Registers the user; false when already registered. */
    synchronized boolean register(String sub, String email, String name, String device) {
        if (isRegistered(sub)) {
            return false;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("uid", sub);
        r.put("email", email);
        r.put("name", name);
        r.put("device", device);
        registrations.put(sub, r);
        return true;
    }

    /** Registrations made through mobile_app_register: uid -> {uid, email, name, device}. */
    public synchronized Map<String, Map<String, Object>> registrations() {
        return new LinkedHashMap<>(registrations);
    }

    // ---- receipts and subscriptions ----

    /**
     * Records a receipt for the device, as the store upload does (the same purchase token again
     * replaces the earlier one); while the device is paired, the account gets it too.
     */
    public synchronized Receipt recordReceipt(String device, String store, Map<String, Object> purchase) {
        Receipt r = new Receipt(device, store, new LinkedHashMap<>(purchase), now());
        receipts.removeIf(old -> old.device.equals(device) && old.token() != null && old.token().equals(r.token()));
        receipts.add(r);
        String account = pairings.get(device);
        if (account != null) {
            accountReceipts.computeIfAbsent(account, k -> new HashSet<>()).add(r.token());
        }
        return r;
    }

    /** Receipts uploaded from this device, oldest first. */
    public synchronized List<Receipt> receipts(String device) {
        List<Receipt> out = new ArrayList<>();
        for (Receipt r : receipts) {
            if (r.device.equals(device)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Pairs the device with the account; the device's receipts then belong to the account as well. */
    synchronized void pair(String device, String email) {
        String account = email.toLowerCase(Locale.ROOT);
        pairings.put(device, account);
        Set<String> owned = accountReceipts.computeIfAbsent(account, k -> new HashSet<>());
        for (Receipt r : receipts(device)) {
            owned.add(r.token());
        }
    }

    synchronized boolean unpair(String device, String email) {
        String account = pairings.get(device);
        if (account == null || !account.equalsIgnoreCase(email)) {
            return false;
        }
        pairings.remove(device);
        return true;
    }

    /** The account (email, lower case) the device is paired with, or null. */
    public synchronized String pairedAccount(String device) {
        return pairings.get(device);
    }

    /** Receipts that count for the device: its own, and those of the account it is paired with. */
    public synchronized List<Receipt> effectiveReceipts(String device) {
        List<Receipt> out = receipts(device);
        String account = pairings.get(device);
        Set<String> owned = account == null ? null : accountReceipts.get(account);
        if (owned != null) {
            for (Receipt r : receipts) {
                if (!r.device.equals(device) && owned.contains(r.token())) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The subscription ranges of the device in the form of portal/get, one per receipt of a known product. */
    public synchronized List<Object> subscriptionDocument(String device) {
        List<Object> out = new ArrayList<>();
        String date = formatDate(now());
        for (Receipt r : effectiveReceipts(device)) {
            Map<String, Object> p = product(r.productId());
            if (p == null) {
                continue;
            }
            int days = num(p, "days", 30);
            long start = r.purchaseTime();
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("date_start", formatDate(start));
            item.put("date_end", formatDate(start + days * DAY));
            item.put("days", String.valueOf(days));
            item.put("status", num(p, "status", 1));
            item.put("status_name", str(p, "status_name", ""));
            item.put("type", r.productId());
            item.put("sub_name", str(p, "name", ""));
            item.put("campaign", str(p, "campaign", ""));
            // the app reads whether the subscription takes the ads out under a blank key
            item.put("", Boolean.TRUE.equals(p.get("removesAds")) ? "1" : "0");
            item.put("store", r.store);
            item.put("order_id", str(r.purchase, "orderId", ""));
            item.put("date", date);
            out.add(item);
        }
        return out;
    }

    /** Whether one of the device's receipts covers the current time (of this side's clock). */
    public synchronized boolean isSubscriptionActive(String device) {
        if (device == null) {
            return false;
        }
        long now = now();
        for (Receipt r : effectiveReceipts(device)) {
            Map<String, Object> p = product(r.productId());
            if (p == null) {
                continue;
            }
            long start = r.purchaseTime();
            if (start <= now && now < start + num(p, "days", 30) * DAY) {
                return true;
            }
        }
        return false;
    }

    /** The content side's subscriber check: the request's CNC-Device-ID has an active subscription. */
    boolean isSubscriber(Request r) {
        return isSubscriptionActive(r.header("CNC-Device-ID"));
    }

    // ---- push tokens ----

    synchronized void putPushToken(String token, Map<String, Object> record) {
        pushTokens.put(token, record);
    }

    synchronized boolean removePushToken(String token) {
        return pushTokens.remove(token) != null;
    }

    /** Push tokens recorded by token.insert: token -> {token, deviceId, topics, deviceType, appVersion, datetime}. */
    public synchronized Map<String, Map<String, Object>> pushTokens() {
        return new LinkedHashMap<>(pushTokens);
    }
}
