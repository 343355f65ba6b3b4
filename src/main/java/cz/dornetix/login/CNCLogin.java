/*
 * Holds the login library's single process-wide instance. initApp reads the service ID from
 * manifest metadata, chooses the redirect package and checks that an activity answers the redirect
 * scheme. Only then does it mark the library initialized and register the instance for activity
 * lifecycle callbacks. login and logout open LoginActivity or LogoutActivity with a random request
 * ID, and the saved session changes only when a local broadcast carries a matching ID. The session
 * is a UserInfo kept in SharedPreferences. Lifecycle callbacks start TokenRefreshThread, and
 * results reach one weakly held listener on the main thread.
 */
package cz.dornetix.login;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.dornetix.auto.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

class CNCLogin implements Application.ActivityLifecycleCallbacks {

    private static volatile CNCLogin instance;
    /**
     * Set only by initApp after the redirect-scheme check passes; getInstance refuses to build the
     * instance before that, because the constructor needs context.
     */
    private static boolean initialized;

    /**
     * Application context stored by initApp; static helpers such as isLoggedIn and setLoggedIn
     * dereference it, so calling them before initApp throws a NullPointerException.
     */
    private static Context context;
    /**
     * Either the trimmed applicationId given to initApp or the app's own package name; it forms
     * the host part of the cnclogin redirect URI.
     */
    protected static String appPackage;
    /**
     * Trimmed manifest metadata value, sent as the OAuth client ID in startLogin.
     */
    protected static String serviceId;

    /**
     * Random UUID of the current flow. A broadcast result is applied only when its "pld" extra
     * equals this value.
     */
    private String requestId = null;
    /**
     * Stops a second login or logout from starting while one is open; it is cleared only in the
     * broadcast receivers.
     */
    private boolean inProgress = false;
    /**
     * A fair single-permit semaphore that lets one TokenRefreshThread work at a time; the permit
     * is released in the refresh callback, not at the end of run.
     */
    final Semaphore refreshLock = new Semaphore(1, true);
    private int createdActivities = 0;
    /**
     * Number of started and not yet stopped activities; a step from 0 to 1 means the app has come
     * to the foreground.
     */
    private int startedActivities = 0;
    /**
     * A weak reference does not keep the listener alive; after it is collected, dispatchResult
     * finds null and drops the event.
     */
    private WeakReference callbackRef;

    final AuthManager authManager;
    UserInfo session;

    /**
     * Needs context from initApp. Building the AuthManager starts the issuer configuration fetch,
     * and the saved session is read back.
     */
    private CNCLogin() {
        authManager = new AuthManager(context);
        session = loadSession();
    }

    /**
     * Returns an instance of object
     * 
     * @return CNCLogin instance object
     */
    protected static synchronized CNCLogin getInstance() {
        // Lazy creation inside the synchronized method; checkInitialized throws until initApp has
        // succeeded.
        if (instance == null) {
            checkInitialized();
            instance = new CNCLogin();
        }
        return instance;
    }

    static synchronized boolean isInitialized() {
        return initialized;
    }

    private UserInfo loadSession() {
        SharedPreferences prefs = context.getSharedPreferences("cncid", Context.MODE_PRIVATE);
        return UserInfo.fromEncodedString(prefs.getString("cncud", null));
    }

    final void saveSession() {
        UserInfo userInfo = session;
        // A null session writes null under "cncud", which SharedPreferences treats as removing the
        // key.
        String serialized = userInfo != null ? userInfo.serialize() : null;
        SharedPreferences.Editor editor = context.getSharedPreferences("cncid", Context.MODE_PRIVATE).edit();
        editor.putString("cncud", serialized);
        editor.apply();
    }

    /** Checks whether a login was recorded */
    public static boolean isLoggedIn() {
        // Only handleLoginResult sets this flag, and only to true; logout leaves it alone, and
        // startLogin then forces the provider's login prompt.
        return context.getSharedPreferences("cncid", Context.MODE_PRIVATE).getBoolean("cnclu", false);
    }

    /** INTERNAL: Checks if library is initialized */
    static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("CNCLogin not initialized, make sure to call CNCLogin.initApp first!");
        }
    }

        /**
         * INTERNAL: Login user
         *
         * @param activity calling activity
         */
        protected static void login(Activity activity) {
            // Shows the login screen by default.
            login(activity, true);
    }

        /**
         * INTERNAL: Login user
         *
         * @param activity calling activity
         * @param loginScreen flag passed on to the login screen
         */
        protected static void login(Activity activity, boolean loginScreen) {
            getInstance().startLoginFlow(activity, loginScreen, false);
        }

    /**
     * Calls made while inProgress is set do nothing and report nothing. Each flow registers a
     * fresh receiver, which unregisters itself on the first broadcast of the result action.
     */
    private void startLoginFlow(final Activity activity, final boolean loginScreen, final boolean openForResult) {
        if (!inProgress) {
            inProgress = true;
            requestId = UUID.randomUUID().toString();
            IntentFilter intentFilter = new IntentFilter(context.getString(R.string.lgn_result_action));
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    manager.unregisterReceiver(this);
                    // The result bundle travels under "cnd"; a broadcast without it still ends the
                    // flow but changes nothing.
                    Bundle results = intent.getParcelableExtra("cnd");
                    if (results != null) {
                        handleLoginResult(results);
                    }
                    inProgress = false;
                }
            }, intentFilter);

            Intent intent = new Intent(activity, LoginActivity.class);
            // handleLoginResult later compares the result's "pld" with requestId; "lgn_sl" carries
            // the loginScreen flag to LoginActivity.
            intent.putExtra("cid", CncUtils.getAndroidId(activity));
            intent.putExtra("pld", requestId);
            intent.putExtra("lgn_sl", loginScreen);
            if (openForResult) {
                activity.startActivityForResult(intent, 90001);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * INTERNAL: initApp method called from host app to initialize the CNCLogin service
     * 
     * @param app Custom application class
     * @param applicationId package used for the redirect scheme, defaults to the app's package
     * @param isDebug enables logging
     */
    protected static synchronized void initApp(final Application app, final String applicationId, final boolean isDebug) {
        // The order matters: service ID first, then appPackage, then the scheme check, because
        // getRedirectUri reads appPackage and initialized must be set before getInstance.
        Logger.setEnabled(isDebug);
        Context appContext = app.getApplicationContext();
        ApplicationInfo appInfo;
        String serviceCheck = null;
        try {
            PackageManager pm = appContext.getPackageManager();
            appInfo = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            // A missing metadata bundle throws inside the try and a missing key yields null; both
            // end as the "Service ID is null!" error below.
            serviceCheck = appInfo.metaData.getString("cz.dornetix.login.ServiceId");
        } catch (Exception ignored) {
        }
        if (serviceCheck == null) {
            throw new NullPointerException("Service ID is null!");
        }
        // A value of only whitespace, such as "  ", trims to empty and is rejected; otherwise the
        // trimmed value is kept.
        if (TextUtils.isEmpty(serviceCheck.trim())) {
            throw new NullPointerException("Service ID is empty!");
        }
        serviceId = serviceCheck.trim();
        if (applicationId != null) {
            appPackage = applicationId.trim();
        }
        // A null or blank applicationId falls back to the real package name, so "  " trims to
        // empty and is replaced.
        if (TextUtils.isEmpty(appPackage)) {
            appPackage = appContext.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, ApiClient.getRedirectUri());
        // Setup is accepted only when some handler of the cnclogin URI belongs to the package
        // named appPackage.
        for (ResolveInfo resolveInfo : appContext.getPackageManager().queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.packageName.equals(appPackage)) {
                context = appContext;
                Logger.setEnabled(isDebug);
                initialized = true;
                // getInstance here builds the CNCLogin, which starts the configuration fetch and
                // loads the saved session.
                app.registerActivityLifecycleCallbacks(getInstance());
                return;
            }
        }
        // Reached when no handler matches; initialized stays false, so later getInstance calls
        // keep throwing.
        throw new NullPointerException("Couldn't found Activity to handle custom scheme " + ApiClient.getRedirectUri().toString());
    }

    private void handleLoginResult(Bundle results) {
        String rid = results.getString("pld");
        // An empty requestId or a different "pld" drops the result; a late broadcast from an
        // earlier flow carries the old UUID and is ignored.
        if (!TextUtils.isEmpty(requestId) && TextUtils.equals(rid, requestId)) {
            if (results.getBoolean("rsl")) {
                UserInfo userInfo = UserInfo.fromEncodedString(results.getString("cnd"));
                // If the encoded user data decodes to null, a reported success leaves the session
                // and the login flag unchanged and notifies nobody.
                if (userInfo != null) {
                    session = userInfo;
                    saveSession();
                    setLoggedIn(true);
                    dispatchResult(userInfo, LoginSdk.AuthEvent.Login);
                }
            } else {
                results.getString("msg");
            }
        }
    }

    /**
     * Sets the event on the UserInfo even when there is no listener. The listener itself always
     * runs on the main thread, whichever thread called, including TokenRefreshThread and
     * UserInfoThread.
     */
    final void dispatchResult(UserInfo userInfo, LoginSdk.AuthEvent event) {
        LoginSdk.LoginListener loginListener;
        Reference reference = callbackRef;
        if (reference != null) {
            loginListener = (LoginSdk.LoginListener) reference.get();
        } else {
            loginListener = null;
        }
        if (userInfo != null) {
            userInfo.setEvent(event);
        }
        if (loginListener != null) {
            new Handler(Looper.getMainLooper()).post(() -> notifyListener(loginListener, userInfo, event));
        }
    }

    /**
     * Makes a blocking network call. A null reply or a JSON error leaves the session as it was; an
     * existing session is updated in place, otherwise a new one is built from the profile.
     */
    final void updateUserInfo(String accessToken) {
        try {
            String data = ApiClient.fetchUserInfo(accessToken);
            if (data != null) {
                JSONObject profileJson = new JSONObject(data);
                UserInfo userInfo = session;
                if (userInfo != null) {
                    userInfo.updateFromJson(profileJson);
                } else {
                    session = UserInfo.fromJson(profileJson);
                }
                saveSession();
            }
        } catch (Exception ex) {
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected static void logout(Activity activity) {
        getInstance().startLogoutFlow(activity, false);
    }

    @SuppressWarnings("SameParameterValue")
    private void startLogoutFlow(final Activity activity, final boolean openForResult) {
        if (!inProgress) {
            inProgress = true;
            requestId = UUID.randomUUID().toString();
            IntentFilter intentFilter = new IntentFilter(context.getString(R.string.lgn_result_logout_action));
            final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    manager.unregisterReceiver(this);
                    Bundle logoutResults = intent.getParcelableExtra("cnd");
                    if (logoutResults != null) {
                        handleLogoutResult(logoutResults);
                    }
                    inProgress = false;
                }
            }, intentFilter);

            Intent intent = new Intent(activity, LogoutActivity.class);
            intent.putExtra("cid", CncUtils.getAndroidId(activity));
            intent.putExtra("pld", requestId);
            if (openForResult) {
                activity.startActivityForResult(intent, 90002);
            } else {
                activity.startActivity(intent);
            }
        }
    }

    private void handleLogoutResult(Bundle results) {
        String rid = results.getString("pld");
        if (!TextUtils.isEmpty(requestId) && TextUtils.equals(rid, requestId)) {
            if (results.getBoolean("rsl")) {
                UserInfo userInfo = session;
                // The old session object is kept for the Logout event, so the listener still
                // receives it after the stored copy has been cleared.
                session = null;
                saveSession();
                dispatchResult(userInfo, LoginSdk.AuthEvent.Logout);
            } else {
                results.getString("msg");
            }
        }
    }

    private void refreshSession(boolean forced) {
        // Nothing happens without a saved session. A forced call starts a thread even when tokens
        // look valid; otherwise one starts only when needsLogin is true.
        if (session != null && (authManager.needsLogin() || forced)) {
            new TokenRefreshThread(this, forced).start();
        }
    }

    public static void setLoggedIn(boolean logged) {
        SharedPreferences.Editor editor = context.getSharedPreferences("cncid", Context.MODE_PRIVATE).edit();
        editor.putBoolean("cnclu", logged);
        editor.apply();
    }

    @SuppressWarnings("WeakerAccess")
    protected UserInfo getSession() {
        return this.session;
    }

    @SuppressWarnings("WeakerAccess")
    protected void setListener(LoginSdk.LoginListener listener) {
        // Passing null removes the listener, and only the most recent listener is kept.
        if (listener != null) {
            callbackRef = new WeakReference<LoginSdk.LoginListener>(listener);
        } else {
            callbackRef = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivities++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Trace: the first start after all activities stopped gives 1, which forces a refresh and
        // a profile reload unless it is LoginActivity or LogoutActivity. Later starts (2, 3, ...)
        // refresh only when needsLogin is true.
        startedActivities++;
        if (startedActivities > 0) {
            if (startedActivities != 1) {
                refreshSession(false);
                return;
            }
            String name = activity.getClass().getName();
            if (!name.equals(LoginActivity.class.getName()) && !name.equals(LogoutActivity.class.getName())) {
                refreshSession(true);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Counts down on stop, so together with onActivityStarted it tracks how many activities
        // are currently started.
        startedActivities--;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        createdActivities--;
    }

    protected AuthManager getAuthManager() {
        return authManager;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Runs on the main thread through the Handler posted in dispatchResult.
     */
    private static void notifyListener(LoginSdk.LoginListener listener, UserInfo userInfo, LoginSdk.AuthEvent event) {
        listener.onAuthEvent(userInfo, event);
    }
}
