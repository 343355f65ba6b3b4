/*
 * Drives the OpenID Connect flows through AppAuth. It fetches the issuer's discovery
 * configuration, falling back to a copy cached in SharedPreferences, and starts browser-based
 * authorization and end-session requests. It also exchanges authorization codes for tokens and
 * refreshes them. Token state lives in AuthStateStore, which the auth, token, refresh and logout
 * handlers read and save, while authConfig is kept here and shared by every flow. startLogin and
 * startEndSession need authConfig; when it is null they load it and retry through a chain of
 * callbacks. Results return through ResultCallback as a success flag plus an access token.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cz.dornetix.auto.R;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.EndSessionResponse;
import net.openid.appauth.TokenResponse;

class AuthManager {

    /**
     * Always true, so in startLogin only CNCLogin.isLoggedIn decides whether the login prompt is
     * forced.
     */
    public static final Boolean loginHintEnabled = true;

    private final Context appContext;
    /**
     * Null until a fetch succeeds or a cached copy parses. Only handleConfigResult assigns it, and
     * once set nothing here clears it.
     */
    private AuthorizationServiceConfiguration authConfig;

    /**
     * The flag and the token are independent: a refresh that fails on the network still delivers
     * the previous token, and a logout always passes null.
     */
    protected interface ResultCallback {
        void onResult(boolean success, String accessToken);
    }

    /**
     * Starts the configuration fetch without a callback, so the constructor returns before
     * authConfig is set; a startLogin call in that window finds it null and loads again.
     */
    protected AuthManager(Context context) {
        appContext = context.getApplicationContext();
        loadConfig(null);
    }

    private void loadConfig(final InitCallback callback) {
        final long start = System.currentTimeMillis();
        // fetchFromIssuer downloads the issuer's discovery document and passes either a
        // configuration or an exception to the lambda asynchronously.
        AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse("https://login.example"),
                (config, ex) -> handleConfigResult(start, callback, config, ex)
        );
    }

    private void handleConfigResult(final long start, final InitCallback callback, AuthorizationServiceConfiguration configuration, AuthorizationException ex) {
        boolean success = false;
        if (configuration != null && ex == null) {
            authConfig = configuration;
            // Each fresh configuration is cached as JSON under "config", so a later failed fetch,
            // for example while offline, can still start a flow.
            appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE).edit().putString("config", authConfig.toJsonString()).apply();
        } else {
            // On fetch failure the cached JSON is used. A parse error is swallowed, and authConfig
            // keeps whatever it held before, possibly null.
            try {
                String str = appContext.getSharedPreferences("AuthConfig", Context.MODE_PRIVATE).getString("config", null);
                if (str != null) {
                    authConfig = AuthorizationServiceConfiguration.fromJson(str);
                }
            } catch (Exception ignored) {
            }
        }
        // Success means a configuration is available from either source, not that this fetch
        // worked. Without a callback nothing is reported.
        if (callback != null) {
            if (authConfig != null) {
                success = true;
            }
            callback.onResult(success);
        }
    }

    /**
     * Overwrites the stored state with an empty AuthState, dropping tokens and any registration
     * response.
     */
    protected void resetAuthState() {
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        store.saveState(new AuthState());
    }

    /**
     * Without a configuration, this loads one and retries through endSessionAfterLoad. There are at
     * most two loads before it stops.
     */
    protected void startEndSession(final Activity activity, final int requestCode) {
        if (authConfig == null) {
            loadConfig((ok) -> endSessionAfterLoad(activity, requestCode, ok));
            return;
        }
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getState();
        // The stored ID token serves as the hint, and the post-logout redirect is the same
        // cnclogin URI used for login.
        net.openid.appauth.EndSessionRequest request = new net.openid.appauth.EndSessionRequest.Builder(this.authConfig).setIdTokenHint(state.getIdToken()).setPostLogoutRedirectUri(ApiClient.getRedirectUri()).build();
        AuthorizationService service = new AuthorizationService(activity.getApplicationContext());
        // The intent opens the provider's end-session page, and its outcome comes back to the
        // activity under requestCode.
        activity.startActivityForResult(service.getEndSessionRequestIntent(request), requestCode);
    }

    /**
     * The ok flag is not consulted; authConfig itself decides, so a cached configuration restored
     * after a failed fetch still lets the logout continue.
     */
    private void endSessionAfterLoad(Activity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startEndSession(activity, requestCode);
        } else {
            // Configuration still missing: fetch it once more
            loadConfig((loaded) -> endSessionAfterReload(activity, requestCode, loaded));
        }
    }

    /**
     * After the second load, a configuration that is still missing ends the attempt silently, with
     * no callback and no message.
     */
    private void endSessionAfterReload(Activity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startEndSession(activity, requestCode);
        }
    }

    protected void handleAuthResponse(Intent intent, final ResultCallback callback) {
        final AuthStateStore store = AuthStateStore.getInstance(appContext);
        // fromIntent returns null when the intent carries no authorization response, for example
        // after the user cancels; the callback then reports failure.
        AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        if (response != null) {
            // The authorization response is stored first. The code exchange then runs
            // asynchronously and reports through handleTokenResponse.
            store.updateAfterAuthorization(response, ex);
            new AuthorizationService(appContext).performTokenRequest(
                    response.createTokenExchangeRequest(),
                    (tokenResponse, exception) -> handleTokenResponse(store, callback, tokenResponse, exception)
            );
        } else if (callback != null) {
            callback.onResult(false, null);
        }
    }

    /**
     * Reports true once the exchange completes without an exception. The token is whatever the
     * updated state holds and may be null.
     */
    private static void handleTokenResponse(AuthStateStore store, ResultCallback callback, TokenResponse tokenResponse, AuthorizationException exception) {
        AuthState authstate = store.updateAfterTokenResponse(tokenResponse, exception);
        if (callback != null) {
            callback.onResult(exception == null, authstate.getAccessToken());
        }
    }

    protected void startLogin(final LoginActivity activity, final int requestCode) {
        if (authConfig == null) {
            // Same load-and-retry chain as startEndSession: without authConfig it loads at most
            // twice, through loginAfterLoad and loginAfterReload.
            loadConfig((ok) -> loginAfterLoad(activity, requestCode, ok));
            return;
        }
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                authConfig,
                CNCLogin.serviceId,
                "code",
                ApiClient.getRedirectUri()
        );
        // Once a login has been recorded, prompt=login makes the provider ask for credentials
        // again instead of silently reusing its session.
        if (loginHintEnabled && CNCLogin.isLoggedIn()) {
            builder.setPrompt("login");
        }
        // The offline_access scope asks for a refresh token, which performActionWithFreshTokens in
        // refreshToken needs in order to renew access tokens.
        builder.setScope("openid profile email cnc.myaccount offline_access");
        try {
            Intent intent = new AuthorizationService(activity).getAuthorizationRequestIntent(builder.build());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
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

    /**
     * As in endSessionAfterReload, a second failed load ends without showing the user any result.
     */
    private void loginAfterReload(LoginActivity activity, int requestCode, boolean ok) {
        if (authConfig != null) {
            startLogin(activity, requestCode);
        }
    }

    /**
     * lastToken is captured before the refresh, so a network failure can still report the old
     * token.
     */
    protected void refreshToken(final ResultCallback callback) {
        final AuthStateStore store = AuthStateStore.getInstance(appContext);
        AuthState state = store.getState();
        AuthorizationService service = new AuthorizationService(appContext);
        String lastToken = state.getAccessToken();
        if (needsTokenRefresh(state)) {
            // Marking the state forces performActionWithFreshTokens to call the token endpoint
            // instead of handing back the cached token.
            state.setNeedsTokenRefresh(true);
        }
        // The state object captured here is the one handleRefreshResponse saves, carrying whatever
        // tokens the refresh added.
        state.performActionWithFreshTokens(service, (accessToken, idToken, ex) -> handleRefreshResponse(lastToken, store, state, callback, accessToken, idToken, ex));
    }

    /**
     * Only an exception with code 3 (network error) counts as failure; the state is then left unsaved and the
     * previous token is reported. Any other outcome saves the state and reports the new token.
     */
    private static void handleRefreshResponse(String lastToken, final AuthStateStore store, AuthState state, ResultCallback callback, String accessToken, String idToken, AuthorizationException exception) {
        boolean success = false;
        // Example: a revoked refresh token yields an error other than the network code. This
        // branch then reports success with accessToken null, and TokenRefreshThread treats that as
        // a logout.
        if (exception == null || exception.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
            lastToken = accessToken;
            store.saveState(state);
            success = true;
        }
        if (callback != null) {
            callback.onResult(success, lastToken);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean needsTokenRefresh(AuthState state) {
        // A missing access token or a set refresh flag both count; AppAuth's getNeedsTokenRefresh
        // also returns true once the stored token has expired.
        if (state.getAccessToken() == null || state.getNeedsTokenRefresh()) {
            return true;
        }
        return false;
    }

    /**
     * On success the state is replaced by a fresh one that keeps only the last registration response, if set. On
     * error the state is left unchanged. The callback's flag is true exactly when no error came
     * back.
     */
    @SuppressWarnings("WeakerAccess")
    protected void handleLogoutResponse(Intent intent, ResultCallback callback) {
        EndSessionResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);
        AuthStateStore store = AuthStateStore.getInstance(appContext);
        if (ex == null) {
            AuthState state = store.getState();
            AuthState newState = new AuthState();
            if (state.getLastRegistrationResponse() != null) {
                newState.update(state.getLastRegistrationResponse());
            }
            store.saveState(newState);
        }
        if (callback != null) {
            callback.onResult(ex == null, null);
        }
    }

    /**
     * Returns null while no configuration is loaded or it lacks a discovery document. fetchUserInfo then uses its
     * fixed URL.
     */
    protected Uri getEndpointUri() {
        if (authConfig != null) {
            AuthorizationServiceDiscovery discovery = authConfig.discoveryDoc;
            if (discovery != null) {
                return discovery.getUserinfoEndpoint();
            }
        }
        return null;
    }

    /**
     * The exact negation of needsTokenRefresh on the stored state; TokenRefreshThread uses it to
     * decide whether a refresh must be forced.
     */
    protected boolean isAuthorized() {
        AuthState state = AuthStateStore.getInstance(appContext).getState();
        return state.getAccessToken() != null && !state.getNeedsTokenRefresh();
    }

    /**
     * Checks the stored state; CNCLogin.refreshSession uses the result to decide whether an
     * unforced background refresh starts.
     */
    protected boolean needsLogin() {
        return needsTokenRefresh(AuthStateStore.getInstance(appContext).getState());
    }
}
