package cz.dornetix.login;

import android.net.Uri;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import app.fetch.AppUtils;
import cz.dornetix.auto.Screens;

import stubserver.Response;
import stubserver.StubServer;

/**
 * A user signed in as a finished sign-in leaves them: tokens of the stand-in's sign-in server in
 * AuthStateStore, the user in the session store ("cncid"), then the Login event the app acts on
 * (App pairs the device with the account). What the login screen's result does, without it.
 */
public final class TestSignIn {

    /** Held here: the store is a weakly held singleton, and the app's holder of it outlives a test's Application. */
    private static AuthStateStore store;

    private TestSignIn() {
    }

    private static AuthStateStore store() {
        if (store == null) {
            store = AuthStateStore.getInstance(RuntimeEnvironment.getApplication());
        }
        return store;
    }

    public static void signIn(String email) throws Exception {
        StubServer server = StubServer.start();
        String redirect = ApiClient.getRedirectUri().toString();
        String scope = "openid profile email offline_access";
        Response authorize = server.fetch("GET", "https://login.example/connect/authorize?response_type=code&client_id="
                + CNCLogin.serviceId + "&redirect_uri=" + enc(redirect) + "&scope=" + enc(scope) + "&user=" + enc(email), Map.of(), null);
        String code = Uri.parse(authorize.headers.get("Location")).getQueryParameter("code");
        Response tokens = server.fetch("POST", "https://login.example/connect/token",
                Map.of("Content-Type", "application/x-www-form-urlencoded"),
                ("grant_type=authorization_code&client_id=" + CNCLogin.serviceId + "&redirect_uri=" + enc(redirect) + "&code=" + code)
                        .getBytes(StandardCharsets.UTF_8));
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse("https://login.example/connect/authorize"), Uri.parse("https://login.example/connect/token"));
        TokenRequest request = new TokenRequest.Builder(config, CNCLogin.serviceId).setGrantType("authorization_code")
                .setAuthorizationCode(code).setRedirectUri(Uri.parse(redirect)).build();
        AuthState state = new AuthState(config);
        state.update(new TokenResponse.Builder(request).fromResponseJsonString(new String(tokens.body, StandardCharsets.UTF_8)).build(), null);
        store().saveState(state);
        CNCLogin login = CNCLogin.getInstance();
        Thread userInfo = new Thread(() -> login.updateUserInfo(state.getAccessToken()));
        userInfo.start();
        userInfo.join();
        CNCLogin.setLoggedIn(true);
        login.dispatchResult(login.session, LoginSdk.AuthEvent.Login);
        String device = AppUtils.getDeviceId(RuntimeEnvironment.getApplication());
        Screens.waitFor("the device paired with the account", () -> server.accounts().pairedAccount(device) != null);
    }

    /** No user, as after a sign-out (the session store is kept by the process between tests). */
    public static void signOut() {
        CNCLogin login = CNCLogin.getInstance();
        login.session = null;
        login.saveSession();
        store().saveState(new AuthState());
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "utf-8");
    }
}
