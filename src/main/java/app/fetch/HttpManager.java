package app.fetch;

import D7.B_2;
import D7.C_2;
import D7.D_2;
import D7.w_2;
import D7.z_2;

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

/**
 * Process-wide singleton. Every request shares one client and one cookie store.
 */
public class HttpManager {
    private final z_2 client;

    private final Map headers;

    private final CookieManager cookieManager;
    private static volatile HttpManager instance;

    private HttpManager() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this.headers = new HashMap();
        instance = this;

        cookieManager = new CookieManager();
        // Stores every cookie from every host, and all later requests through this client reuse
        // them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        z_2.a_2 builder = new z_2.a_2()
                .c(new w_2(cookieManager));
        this.client = builder.b(10L, TimeUnit.SECONDS)
                .I(10L, TimeUnit.SECONDS)
                .H(30L, TimeUnit.SECONDS)
                .a();
    }

    /**
     * Copies the default headers so per-request values override them without changing
     * this.headers. Null keys or values are skipped. A non-String entry throws ClassCastException.
     */
    private B_2 buildRequest(String url, C_2 requestBody, Map params) {
        B_2.a_2 requestBuilder = new B_2.a_2().i(url);

        Map allHeaders = new HashMap(this.headers);
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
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
                requestBuilder.a(key, value);
            }
        }
        if (requestBody != null) {
            requestBuilder.f(requestBody);
        }
        return requestBuilder.b();
    }

    /**
     * Synchronized so concurrent first calls build only one client. The checked exceptions reach
     * callers, which DataUtil turns into -2.
     */
    public static synchronized HttpManager getInstance() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public B_2 createRequest(String url, Map params) {
        return buildRequest(url, null, params);
    }

    public D_2 execute(B_2 request) throws IOException {
        // The call goes through Firebase Performance so it is recorded. The call itself still runs
        // synchronously on the caller's thread.
        return FirebasePerfOkHttpClient.execute(client.C(request));
    }

    public z_2 getClient() {
        return client;
    }
}
