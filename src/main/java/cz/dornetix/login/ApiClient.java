package cz.dornetix.login;

import D7.B_2;
import D7.C_2;
import D7.D_2;
import D7.E_2;
import D7.w_2;
import D7.z_2;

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
    private static z_2 httpClient;
    private static final int[] retryStatuses = new int[]{0, 4, 9};

    /**
     * Every request carries a bearer header; a null token produces "Bearer null".
     */
    private static B_2 buildRequest(String path, C_2 reqBody, String accessToken) {
        B_2.a_2 requestBuilder = new B_2.a_2()
                .i(path)
                .a("Authorization", "Bearer " + accessToken);
        if (reqBody != null) {
            requestBuilder.f(reqBody);
        }
        return requestBuilder.b();
    }

    private static B_2 buildGetRequest(String path, String accessToken) {
        return buildRequest(path, null, accessToken);
    }

    static Uri getRedirectUri() {
        StringBuilder sb = new StringBuilder();
        sb.append("cnclogin://");
        sb.append(CNCLogin.appPackage);
        return Uri.parse(sb.toString());
    }

    /**
     * The body is read fully before the response is closed. Any exception returns null. The
     * message is always null.
     */
    private static DataResponse execute(B_2 request) {
        Logger.log("Do API Request: " + request.i() + ", " + request.e());
        try {
            D_2 resp = getHttpClient().C(request).n();
            E_2 body = resp.a();
            String str = null;
            if (body != null) {
                str = body.p();
            }
            resp.close();
            return DataResponse.create(resp.o(), null, str);
        } catch (Exception e) {
            return null;
        }
    }

    static String fetchUserInfo(String accessToken) {
        Uri endpoint = CNCLogin.getInstance().getAuthManager().getEndpointUri();
        DataResponse response = execute(buildGetRequest(endpoint != null ? endpoint.toString() : "https://login.example/connect/userinfo", accessToken));
        if (response != null) {
            return response.getData();
        }
        return null;
    }

    /**
     * Created lazily and shared. It accepts all cookies and backs the HTTP client's cookie jar.
     */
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

    /**
     * A single client is built on first use and reused for all requests.
     */
    @SuppressWarnings("deprecation")
    static synchronized z_2 getHttpClient() throws
            KeyManagementException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException {
        z_2 devHttpsClient;
        synchronized (ApiClient.class) {
            if (httpClient == null) {
                devHttpsClient = new z_2.a_2()
                        .c(new w_2(getCookieManager()))
                        .b(10L, TimeUnit.SECONDS)
                        .I(10L, TimeUnit.SECONDS)
                        .H(30L, TimeUnit.SECONDS).a();
                httpClient = devHttpsClient;
            }
            devHttpsClient = httpClient;
        }
        return devHttpsClient;
    }
}
