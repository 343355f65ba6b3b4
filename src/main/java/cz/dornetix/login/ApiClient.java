/*
 * Sends authenticated HTTP calls through one lazily built OkHttpClient, shared by all calls. Its
 * cookie jar wraps a shared CookieManager that accepts all cookies. buildRequest adds a bearer
 * header, and execute runs the call synchronously and wraps the status and body text in a
 * DataResponse. fetchUserInfo chains the two against the user-info endpoint that AuthManager
 * reports. getRedirectUri builds the custom-scheme URI used by the login and logout flows and by
 * the setup check in initApp.
 */
package cz.dornetix.login;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import android.net.Uri;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("SpellCheckingInspection")
abstract class ApiClient {

    private static CookieManager cookieManager;
    private static OkHttpClient httpClient;
    private static final int[] retryStatuses = new int[]{0, 4, 9};

    /**
     * A null reqBody leaves the builder on its default GET method; any non-null body turns the
     * request into a POST.
     */
    private static Request buildRequest(String path, RequestBody reqBody, String accessToken) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(path)
                .addHeader("Authorization", "Bearer " + accessToken);
        if (reqBody != null) {
            requestBuilder.post(reqBody);
        }
        return requestBuilder.build();
    }

    private static Request buildGetRequest(String path, String accessToken) {
        return buildRequest(path, null, accessToken);
    }

    static Uri getRedirectUri() {
        StringBuilder sb = new StringBuilder();
        sb.append("cnclogin://");
        sb.append(CNCLogin.appPackage);
        return Uri.parse(sb.toString());
    }

    private static DataResponse execute(Request request) {
        Logger.log("Do API Request: " + request.url() + ", " + request.method());
        // execute() blocks the calling thread; the one path shown runs it from UserInfoThread.
        // try-with-resources closes the response after body.string() has read it.
        try (Response resp = getHttpClient().newCall(request).execute()) {
            ResponseBody body = resp.body();
            String str = null;
            if (body != null) {
                str = body.string();
            }
            return DataResponse.create(resp.code(), null, str);
        } catch (Exception e) {
            // Any failure collapses to null, including timeouts and errors while building the
            // client, and fetchUserInfo treats null like a non-200 reply.
            return null;
        }
    }

    static String fetchUserInfo(String accessToken) {
        Uri endpoint = CNCLogin.getInstance().getAuthManager().getEndpointUri();
        DataResponse response = execute(buildGetRequest(endpoint != null ? endpoint.toString() : "https://login.example/connect/userinfo", accessToken));
        // Only status 200 yields the body. Any other code, such as 401, returns null, and
        // updateUserInfo then leaves the session unchanged.
        if (response != null && response.getStatus() == 200) {
            return response.getData();
        }
        return null;
    }

    static synchronized CookieManager getCookieManager() {
        CookieManager manager;
        synchronized (ApiClient.class) {
            if (cookieManager == null) {
                cookieManager = new CookieManager();
                manager = cookieManager;
                manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            }
            manager = cookieManager;
        }
        return manager;
    }

    @SuppressWarnings("deprecation")
    static synchronized OkHttpClient getHttpClient() throws
            KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException {
        OkHttpClient client;
        synchronized (ApiClient.class) {
            if (httpClient == null) {
                // Connect and write time out after 10 seconds, reads after 30. The client is built
                // once and reused, so cookies set by one response go out with later requests.
                client = new OkHttpClient.Builder()
                        .cookieJar(new JavaNetCookieJar(getCookieManager()))
                        .connectTimeout(10L, TimeUnit.SECONDS)
                        .writeTimeout(10L, TimeUnit.SECONDS)
                        .readTimeout(30L, TimeUnit.SECONDS).build();
                httpClient = client;
            }
            client = httpClient;
        }
        return client;
    }
}
