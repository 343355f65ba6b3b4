package cz.dornetix.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cz.dornetix.auto.R;

import net.openid.appauth.c_2;
import net.openid.appauth.d_2;
import net.openid.appauth.f_2;
import net.openid.appauth.g_2;
import net.openid.appauth.h_2;
import net.openid.appauth.i_2;
import net.openid.appauth.j_2;
import net.openid.appauth.m_2;
import net.openid.appauth.t_2;

/**
 * Holds the discovered configuration and runs authorization, login, token refresh and logout
 * against the state in AuthStateStore. Configuration loads asynchronously, so each flow first
 * checks authConfig.
 */
class AuthManager {

    public static final Boolean loginHintEnabled = true;

    private final Context appContext;
    private i_2 authConfig;

    protected interface ResultCallback {
        void onResult(boolean success, String accessToken);
    }

    /**
     * Starts a configuration load with no callback, so authConfig may still be null when the first
     * flow begins.
     */
    protected AuthManager(Context context) {
        appContext = context.getApplicationContext();
        loadConfig(null);
    }

    private void loadConfig(final InitCallback callback) {
        final long start = System.currentTimeMillis();
        i_2.b(
                Uri.parse("https://login.example"),
                (config, ex) -> handleConfigResult(start, callback, config, ex)
        );
    }

    /**
     * A fetched configuration is also cached in preferences as a string, so a later failed fetch
     * can fall back to the last copy. If that copy cannot be parsed, authConfig stays as it was.
     * The callback reports success whenever any configuration is held, fresh or cached.
     */
    private void handleConfigResult(final long start, final InitCallback callback, i_2 configuration, d_2 ex) {
        boolean success = false;
        if (configuration != null && ex == null) {
            authConfig = configuration;
            appContext.getSharedPreferences("AuthConfig", 0).edit().putString("config", authConfig.h()).apply();
        } else {
            try {
                String str = appContext.getSharedPreferences("AuthConfig", 0).getString("config", null);
                if (str != null) {
                    authConfig = i_2.e(str);
                }
            } catch (Exception ignored) {
            }
        }
        if (callback != null) {
            if (authConfig != null) {
                success = true;
            }
            callback.onResult(success);
        }
    }

    protected void resetAuthState() {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        store.saveState(new c_2());
    }

    /**
     * Without a configuration, this loads one and retries through authorizeAfterLoad. There are at
     * most two loads before it stops.
     */
    protected void startAuthorization(final Activity activity, final int requestCode) {
        if (authConfig == null) {
            loadConfig((ok) -> authorizeAfterLoad(activity, requestCode, ok));
            return;
        }
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        c_2 state = store.getState();
        net.openid.appauth.l_2 request = new net.openid.appauth.l_2.b_2(this.authConfig).c(state.i()).d(ApiClient.getRedirectUri()).a();
        h_2 service = new h_2(activity.getApplicationContext());
        activity.startActivityForResult(service.e(request), requestCode);
    }

    private void authorizeAfterLoad(Activity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startAuthorization(activity, requestCode);
        } else {
            // Configuration still missing: fetch it once more
            loadConfig((loaded) -> authorizeAfterReload(activity, requestCode, loaded));
        }
    }

    /**
     * This is the last retry. If the configuration is still missing, nothing starts and no one is
     * notified.
     */
    private void authorizeAfterReload(Activity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startAuthorization(activity, requestCode);
        }
    }

    /**
     * The token exchange runs only when the intent carries a response. Otherwise the callback gets
     * failure and a null token.
     */
    protected void handleAuthResponse(Intent intent, final ResultCallback callback) {
        final AuthStateStore store = AuthStateStore.getInstance(appContext);
        g_2 response = g_2.h(intent);
        d_2 ex = d_2.g(intent);
        if (response != null) {
            store.updateWithTokenResponse(response, ex);
            new h_2(appContext).g(
                    response.f(),
                    (tokenResponse, exception) -> handleTokenResponse(store, callback, tokenResponse, exception)
            );
        } else if (callback != null) {
            callback.onResult(false, null);
        }
    }

    /**
     * Reports true once the exchange completes. The token is whatever the updated state holds and
     * may be null.
     */
    private static void handleTokenResponse(AuthStateStore store, ResultCallback callback, t_2 tokenResponse, d_2 exception) {
        c_2 authstate = store.updateAfterRegistration(tokenResponse, exception);
        if (callback != null) {
            callback.onResult(true, authstate.f());
        }
    }

    protected void startLogin(final LoginActivity activity, final int requestCode) {
        if (authConfig == null) {
            loadConfig((ok) -> loginAfterLoad(activity, requestCode, ok));
            return;
        }
        f_2.b_2 builder = new f_2.b_2(
                authConfig,
                CNCLogin.serviceId,
                "code",
                ApiClient.getRedirectUri()
        );
        // The "login" hint is added only when a previous login was recorded.
        if (loginHintEnabled && CNCLogin.isLoggedIn()) {
            builder.f("login");
        }
        builder.j("openid profile email cnc.myaccount offline_access");
        try {
            Intent intent = new h_2(activity).c(builder.a());
            if (Build.VERSION.SDK_INT < 33) {
                intent.addCategory("android.intent.category.DEFAULT");
            } else {
                intent.addCategory("android.intent.category.BROWSABLE");
            }
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            activity.showResult(false, activity.getString(R.string.noBrowserError), null);
        } catch (Exception e) {
            activity.showResult(false, activity.getString(R.string.authStartError), null);
        }
    }

    private void loginAfterLoad(LoginActivity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startLogin(activity, requestCode);
        } else {
            // Configuration still missing: fetch it once more
            loadConfig((loaded) -> loginAfterReload(activity, requestCode, loaded));
        }
    }

    private void loginAfterReload(LoginActivity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startLogin(activity, requestCode);
        }
    }

    protected void refreshToken(final ResultCallback callback) {
        final AuthStateStore store = AuthStateStore.getInstance(appContext);
        c_2 state = store.getState();
        h_2 service = new h_2(appContext);
        // Captured before the request, so a failed refresh can still report the token held before.
        String lastToken = state.f();
        if (needsTokenRefresh(state)) {
            state.s(true);
        }
        state.q(service, (accessToken, idToken, ex) -> handleRefreshResponse(lastToken, store, state, callback, accessToken, idToken, ex));
    }

    /**
     * Only an exception with w == 3 counts as failure; the state is then left unsaved and the
     * previous token is reported. Any other outcome saves the state and reports the new token.
     */
    private static void handleRefreshResponse(String lastToken, final AuthStateStore store, c_2 state, ResultCallback callback, String accessToken, String idToken, d_2 exception) {
        boolean success = false;
        if (exception == null || exception.w != 3) {
            lastToken = accessToken;
            store.saveState(state);
            success = true;
        }
        if (callback != null) {
            callback.onResult(success, lastToken);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean needsTokenRefresh(c_2 state) {
        if (state.f() == null || state.k()) {
            return true;
        }
        return false;
    }

    /**
     * On success the state is replaced by a fresh one that keeps only the j() value, if set. On
     * error the state is left unchanged. The callback's flag is true exactly when no error came
     * back.
     */
    @SuppressWarnings("WeakerAccess")
    protected void handleLogoutResponse(Intent intent, ResultCallback callback) {
        m_2.e(intent);
        d_2 ex = d_2.g(intent);
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        if (ex == null) {
            c_2 state = store.getState();
            c_2 newState = new c_2();
            if (state.j() != null) {
                newState.u(state.j());
            }
            store.saveState(newState);
        }
        if (callback != null) {
            callback.onResult(ex == null, null);
        }
    }

    /**
     * Returns null while no configuration is loaded or it lacks j_2. fetchUserInfo then uses its
     * fixed URL.
     */
    protected Uri getEndpointUri() {
        if (authConfig != null) {
            j_2 configuration = authConfig.e;
            if (configuration != null) {
                return configuration.h();
            }
        }
        return null;
    }

    /**
     * Always the exact negation of needsTokenRefresh for the same state.
     */
    protected boolean isAuthorized() {
        c_2 state = AuthStateStore.getInstance(appContext).getState();
        return state.f() != null && !state.k();
    }

    protected boolean needsLogin() {
        return needsTokenRefresh(AuthStateStore.getInstance(appContext).getState());
    }
}
