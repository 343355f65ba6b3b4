/*
 * Holds one lazily created OkHttp client that all callers share, set up with an accept-all
 * in-memory cookie store and fixed timeouts. createRequest copies the default header map, adds the
 * caller's entries as headers and builds a GET. execute runs the call synchronously through the
 * Firebase Performance wrapper, so the call is recorded by that library.
 */
package app.fetch;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpManager {
    private final OkHttpClient client;

    /**
     * Default headers copied into every request. The map starts empty.
     */
    private final Map headers;

    /**
     * Accepts every cookie from responses, keeps it in memory for the life of this instance and
     * sends it back on later calls.
     */
    private final CookieManager cookieManager;
    private static volatile HttpManager instance;

    private HttpManager() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this.headers = new HashMap();
        instance = this;

        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(cookieManager));
        // 10 seconds to connect or write, and up to 30 seconds of waiting on each read.
        this.client = builder.connectTimeout(10L, TimeUnit.SECONDS)
                .writeTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();
    }

    private Request buildRequest(String url, RequestBody requestBody, Map params) {
        Request.Builder requestBuilder = new Request.Builder().url(url);

        // The copy keeps per-request entries out of the shared defaults. A param with the same key
        // replaces the default value.
        Map allHeaders = new HashMap(this.headers);
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // A key or value that is not a String throws ClassCastException, which DataUtil
                // reports as -2.
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (key != null && value != null) {
                    allHeaders.put(key, value);
                }
            }
        }

        for (Object o : allHeaders.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if (key != null && value != null) {
                // addHeader appends, but the map holds one value per key, so each name is sent
                // once.
                requestBuilder.addHeader(key, value);
            }
        }
        // createRequest passes null here, so its requests stay GET.
        if (requestBody != null) {
            requestBuilder.post(requestBody);
        }
        return requestBuilder.build();
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized HttpManager getInstance() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public Request createRequest(String url, Map params) {
        return buildRequest(url, null, params);
    }

    public Response execute(Request request) throws IOException {
        // Blocks the calling thread until the response headers arrive. The caller must close the
        // Response.
        return FirebasePerfOkHttpClient.execute(client.newCall(request));
    }

    public OkHttpClient getClient() {
        return client;
    }
}
