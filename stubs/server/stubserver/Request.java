/*
 * Splits the request target at the first '?' into path and raw query, decodes the query into a map
 * from each name to its values in arrival order, and keeps headers case-insensitive. dispatch sets
 * match before a handler runs, so group works only inside a handler of a route that matched.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

/** One HTTP request as the stand-in received it: host, path, decoded query, headers and body. */
public final class Request {
    public final String method;
    /** Lower-case host name without port, taken from the Host header or the CONNECT tunnel. */
    public final String host;
    public final String path;
    /** Query as sent, without '?', or "" when there is none. */
    public final String rawQuery;
    public final boolean secure;
    public final byte[] body;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Matcher match;

    Request(String method, String host, String target, Map<String, String> headers, byte[] body, boolean secure) {
        this.method = method;
        this.host = host.toLowerCase(Locale.ROOT);
        this.secure = secure;
        this.body = body;
        this.headers.putAll(headers);
        int q = target.indexOf('?');
        this.path = q < 0 ? target : target.substring(0, q);
        this.rawQuery = q < 0 ? "" : target.substring(q + 1);
        parseForm(rawQuery, query);
    }

    /** Adds the pairs of an application/x-www-form-urlencoded string to the map. */
    static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // a stray '%' that is not an escape stays as written
            return s;
        }
    }

    /** First value of a query parameter, or null. */
    public String param(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public List<String> params(String name) {
        List<String> v = query.get(name);
        return v == null ? Collections.emptyList() : v;
    }

    public boolean has(String name) {
        return query.containsKey(name);
    }

    /** The parameter as an int; def when absent or not a number. */
    public int intParam(String name, int def) {
        String v = param(name);
        if (v == null) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String header(String name) {
        return headers.get(name);
    }

    public Map<String, String> headers() {
        return Collections.unmodifiableMap(headers);
    }

    /** Group i of the route pattern that matched the path (1-based, as in Matcher.group). */
    public String group(int i) {
        return match.group(i);
    }

    public String bodyText() {
        return body == null ? "" : new String(body, StandardCharsets.UTF_8);
    }

    public String url() {
        return (secure ? "https://" : "http://") + host + path + (rawQuery.isEmpty() ? "" : "?" + rawQuery);
    }

    @Override
    public String toString() {
        return method + " " + url();
    }
}
