/*
 * Sets up the app's services at startup, holds static state other code reads (the instance, screen
 * size, a low-density flag and the current activity's name), and reacts to login and memory
 * events. onCreate initializes the SDKs in a fixed order and registers the app as a login
 * listener, so onAuthEvent keeps analytics and sync in step with the user. onTrimMemory frees
 * image memory under pressure and, once the UI is hidden, may purge caches on a background thread
 * and reload widgets.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.RemoteConfigHelper;
import app.article.AppSettings;
import app.article.SyncManager;
import app.article.UiHelper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;

import app.billing.ReceiptSyncManager;
import app.fetch.ApiClient;
import app.fetch.AppUtils;
import app.fetch.DataUtil;
import app.fetch.ImageLoader;
import app.fetch.PrivacyManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.auto.widget.WidgetProvider;
import cz.dornetix.login.LoginSdk;
import cz.dornetix.login.UserInfo;

import java.util.Map;

import startup.AppOptions;

/**
 * Aplikace
 *
 */
public class App extends Application implements LoginSdk.LoginListener {

    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static App instance;
    /**
     * Zero until updateScreenMetrics or setScreenSize runs.
     */
    private static int screenSize = 0;
    /**
     * Compared with ArticleActivity's fully qualified class name in onTrimMemory, so callers must
     * pass that form.
     */
    private static String currentActivityName;
    private static boolean lowDensity;

    public static App getInstance() {
        return instance;
    }

    public static int getScreenSize() {
        return screenSize;
    }
    public static boolean isLowDensity() {
        return lowDensity;
    }

    /**
     * Passed to ReceiptSyncManager as a callback and runs only when it calls back.
     */
    private void initServices() {
        SyncManager.refreshAll(this);
    }
    private Map getAppConfig() {
        return ApiClient.getParams(this);
    }

    /*
    = CACHE PURGE
    */
    private static void purgeCachesInBackground() {
        // Runs on a separate thread started from onTrimMemory.
        DataManager.getInstance().getCache().purgeStale();
        ImageLoader.trimDiskCache();
    }
    public static void setCurrentActivityName(String name) {
        currentActivityName = name;
    }

    /*
    = SCREEN METRICS
    */
    public static void setScreenSize(int size) {
        screenSize = size;
    }
    @Override
    public void onAuthEvent(UserInfo user, LoginSdk.AuthEvent authEvent) {
        AnalyticsTracker.setUserLoggedIn(LoginSdk.isLoggedIn());
        AnalyticsTracker.setUserUid(LoginSdk.getUserId());
        // Analytics update on every auth event; syncing runs only for a login or logout that
        // carries a user, keyed by its email.
        if (authEvent == LoginSdk.AuthEvent.Login && user != null) {
            SyncManager.syncAfterLogin(user.getEmail(), this);
        }
        if (authEvent == LoginSdk.AuthEvent.Logout && user != null) {
            SyncManager.syncAfterLogout(user.getEmail(), this);
        }
    }
    public void updateScreenMetrics(Activity rootActivity) {
        screenSize = AppUtils.getScreenSize(rootActivity);
        boolean isTablet = AppUtils.isTablet(rootActivity);
        DisplayMetrics dm = new DisplayMetrics();
        rootActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // At exactly 320 dpi only a tablet counts as low density; below 320 every device does,
        // above it none. A 240 dpi phone gives true, a 320 dpi phone false.
        lowDensity = (dm.densityDpi <= 320) && (isTablet || dm.densityDpi < 320);
        AnalyticsTracker.setWidgetActive(WidgetProvider.hasWidgets(this));
    }

    /*
    = INITIALIZATION
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any initializer runs, so getInstance works during them.
        instance = this;
        AppOptions.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setUserId(AppUtils.getDeviceId(this));
        // Stored theme mode still unset after an update from an earlier version (whose code
        // MainActivity stored): default it to 2, once; "system" chosen later stays 0
        if (AppSettings.getVersionCode(this) > 0 && AppSettings.getVersionCode(this) < 51
                && AppSettings.getThemeMode(this) == 0) {
            AppSettings.setThemeMode(2, this);
        }
        // The login SDK is initialized before this app registers as its listener, so auth events
        // reach onAuthEvent.
        LoginSdk.init(this, false);
        LoginSdk.addListener(this);
        DataUtil.init(this);
        AnalyticsTracker.init(this);
        RemoteConfigHelper.setupRemoteConfig(this);
        PrivacyManager.init(this);
        ImageLoader.init(this, new ImageLoader.Settings().setRegisterCallbacks(false));
        DataManager.init(this);
        ReceiptSyncManager.initialize(this, "auto", ()->initServices(), ()->getAppConfig());
        UiHelper.applyNightMode(this);
    }


    @Override
    public void onTrimMemory(int level) {
        // Under running-low or critical pressure only the in-memory image cache is cleared.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL ) {
            ImageLoader.clearMemory();
        }
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // Purges off the main thread, and only when the data manager is idle, a network is
            // available and the article screen is not the current one.
            if (!DataManager.getInstance().isBusy()
                    && AppUtils.isNetworkAvailable(this)
                    && !ArticleActivity.class.getName().equals(currentActivityName) ) {
                // A new thread per call, started and not awaited.
                Thread purgeThread = new Thread(()-> purgeCachesInBackground());
                purgeThread.start();
            }
            // When home-screen widgets exist, they are told to reload.
            if (WidgetProvider.hasWidgets(this)) {
                Intent intent = new Intent(this, WidgetProvider.class);
                intent.putExtra("act", 2);
                WidgetProvider.forceLoad(this);
            }
        }
        super.onTrimMemory(level);
    }
}
