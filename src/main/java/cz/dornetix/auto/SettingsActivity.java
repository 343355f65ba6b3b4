/*
 * Settings screen that hosts a SettingsFragment and does the work its options trigger: measuring
 * and clearing the app's cache folders, turning notifications on with a detour through system
 * settings, and registering a logged-in account with the server. Slow work runs in three static
 * BackgroundTask subclasses that hold the activity weakly and reach its private state through the
 * static showCacheSize and getProgressDialog helpers. onCreate must assign settingsFragment before
 * calling setupInsets, because the applyInsetsHeights override pads the fragment. Cache size
 * reaches the fragment as bytes, or as -1 while measuring and -2 while clearing.
 */
package cz.dornetix.auto;

import app.home.SettingsFragment;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.article.UiHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;

import app.fetch.ApiClient;
import app.fetch.ApiResult;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.ImageLoader;

import cz.dornetix.login.LoginSdk;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    /**
     * Set when the user is sent to system settings to allow notifications; onResume reads it once
     * and then clears it.
     */
    private boolean awaitingPermission;
    /**
     * Found again by the "fr_settings" tag after recreation, so a second copy is not added to the
     * container.
     */
    private SettingsFragment settingsFragment;
    /**
     * Created in onCreate; RegisterTask shows it while the request runs, and onDestroy dismisses
     * it.
     */
    private Dialog progressDialog;

    /**
     * Lets the static task classes reach the private updateCacheSizeText; size is bytes, or -1 or
     * -2 while a task is pending.
     */
    static void showCacheSize(SettingsActivity activity, long size) {
        activity.updateCacheSizeText(size);
    }

    public static void start(Activity activity) {
        if (UiHelper.canProceed(activity)) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }

    @Override
    protected void applyInsetsHeights(int top, int bottom) {
        super.applyInsetsHeights(top, bottom);
        // Reached from setupInsets, so settingsFragment must already be set; onCreate assigns it
        // before that call.
        settingsFragment.setBottomPadding(bottom);
    }

    static long getCacheSize(Context context) {
        return computeCacheSize(context);
    }

    /**
     * Sums the internal and external cache folders, and a null folder counts as zero; for example,
     * 3 MB internal with no external folder gives 3 MB.
     */
    private static long computeCacheSize(Context context) {
        long size = 0;

        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            size += AppUtils.getDirSize(cacheDir);
        }

        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
            size += AppUtils.getDirSize(externalCacheDir);
        }

        return size;
    }

    private void onTopCapClick(View view) {
        settingsFragment.onDevTapped();
    }

    public void onClearCacheClick() {
        new ClearCacheTask(this).executeOn(BackgroundTask.executor);
    }

    private void onRegisterConfirmed(DialogInterface dialog, int which) {
        new RegisterTask(this).executeOn(BackgroundTask.executor);
    }

    /**
     * Logged-in users get a welcome dialog whose positive button starts RegisterTask and which
     * greets them by display name, or by e-mail when the name is empty. Everyone else gets a
     * dialog whose proceed button opens the login flow.
     */
    public void showAccountDialog() {
        if (LoginSdk.isLoggedIn()) {
            String name = LoginSdk.getDisplayName();
            if (TextUtils.isEmpty(name)) {
                name = LoginSdk.getEmail();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_SettingsDialog);

            builder.setTitle(R.string.text_welcome)
                    .setMessage(Html.fromHtml(getString(R.string.text_welcome_desc, name), Html.FROM_HTML_MODE_LEGACY))
                    .setPositiveButton(getString(R.string.text_login_continue), this::onRegisterConfirmed)
                    .setNegativeButton(R.string.text_cancel, null);

            Dialog dialog = builder.create();
            // Touches outside the dialog are ignored, so it closes only through its buttons or
            // back.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            UiHelper.showThreeButtonDialog(
                    R.string.text_welcome,
                    R.string.text_login_desc,
                    R.string.text_login_proceed,
                    this::onLoginClick,
                    R.string.text_cancel,
                    null,
                    this
            );
        }
    }

    private void onLoginClick(View view) {
        SubscriptionManager.startLogin(this);
    }

    /**
     * Returns whether the change was stored. Enabling while the system blocks notifications stores
     * nothing and returns false, showing a dialog that leads to app settings instead; onResume
     * finishes that enable if the user allows notifications there. Disabling, or enabling when
     * already allowed, saves the flag, syncs FCM and returns true.
     */
    public boolean setNotificationsEnabled(boolean enabled) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean areNotificationsEnabled = notificationManager.areNotificationsEnabled();

        if (enabled && !areNotificationsEnabled) {
            String title = getString(R.string.text_notif_title);
            String message = getString(R.string.text_notif_message);
            String positive = getString(R.string.text_notif_ok);
            String negative = getString(R.string.text_cancel);
            UiHelper.buildAndShowDialog(title, message, positive, this::onPermissionSettingsClick, negative, null, this);
            return false;
        }

        AppSettings.setNotificationsEnabled(enabled, this);
        FCM.syncSubscription(this);
        return true;
    }

    private void onPermissionSettingsClick(View view) {
        // Must be set before leaving the app, since onResume is the only place that completes the
        // pending enable.
        awaitingPermission = true;
        AppUtils.openAppSettings(this);
    }

    public void onAdsChanged() {
        updateAdVisibility();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);

        FragmentManager fragmentManager = getSupportFragmentManager();

        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag("fr_settings");
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.container, settingsFragment, "fr_settings")
                    .commit();
        }

        setupInsets(findViewById(R.id.root));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        findViewById(R.id.top_cap).setOnClickListener(this::onTopCapClick);

        updateAdVisibility();

        progressDialog = UiHelper.createLoadingDialog(this);

        // Starts measuring right away, so the fragment first gets -1 and then the byte count.
        new CacheSizeTask(this).executeOn(BackgroundTask.executor);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog left open by RegisterTask from outliving its window.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow behave exactly like back.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        App.setCurrentActivityName(SettingsActivity.class.getName());
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        boolean isNotificationsEnabled = notificationManager.areNotificationsEnabled();
        // Completes an enable begun in setNotificationsEnabled only when returning from settings
        // with notifications now allowed; the flag is cleared either way, so a later resume cannot
        // repeat it.
        if (awaitingPermission && isNotificationsEnabled) {
            AppSettings.setNotificationsEnabled(true, this);
            FCM.syncSubscription(this);
        }

        awaitingPermission = false;
        // Refreshes the notification preference, which may have changed in system settings while
        // the screen was away.
        settingsFragment.setupNotificationPref();
        AnalyticsTracker.logScreenView("Settings", this);
    }

    private void updateCacheSizeText(long size) {
        settingsFragment.setDeleteCacheSize(size);
    }

    static Dialog getProgressDialog(SettingsActivity activity) {
        return activity.progressDialog;
    }

    /**
     * Holding the activity weakly lets it be collected while the task runs; each callback checks
     * that it is still usable before touching it.
     */
    private static class CacheSizeTask extends BackgroundTask<Void, Void, Long> {
        private final WeakReference activityRef;

        CacheSizeTask(SettingsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        protected Long doInBackground(Void... params) {
            SettingsActivity activity = (SettingsActivity) activityRef.get();

            if (AppUtils.isActivityUsable(activity)) {
                return getCacheSize(activity);
            }

            return 0L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SettingsActivity activity = (SettingsActivity) activityRef.get();
            if (AppUtils.isActivityUsable(activity)) {
                showCacheSize(activity, -1L);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            SettingsActivity activity = (SettingsActivity) activityRef.get();
            if (AppUtils.isActivityUsable(activity)) {
                showCacheSize(activity, result);
            }
        }
    }

    /**
     * Clears the image loader, deletes both cache folders and purges stale records, then reports
     * the size measured afterwards rather than assuming zero.
     */
    private static class ClearCacheTask extends BackgroundTask<Void, Void, Long> {
        private final WeakReference activityRef;

        ClearCacheTask(SettingsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        protected Long doInBackground(Void... params) {
            SettingsActivity activity = (SettingsActivity) activityRef.get();

            if (AppUtils.isActivityUsable(activity)) {
                ImageLoader.clearAll();

                File cacheDir = activity.getCacheDir();
                if (cacheDir != null) {
                    AppUtils.deleteDir(cacheDir);
                }

                File externalCacheDir = activity.getExternalCacheDir();
                if (externalCacheDir != null) {
                    AppUtils.deleteDir(externalCacheDir);
                }

                // The article files went with the cache folders; purgeStale drops their records.
                DataManager.getInstance().getCache().purgeStale();

                // Measured after deletion, so the fragment shows what is actually left in the
                // folders.
                return getCacheSize(activity);
            }

            return 0L;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SettingsActivity activity = (SettingsActivity) activityRef.get();
            if (AppUtils.isActivityUsable(activity)) {
                // -2 tells the fragment a clear is running, as opposed to -1 for a plain
                // measurement.
                showCacheSize(activity, -2L);
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            SettingsActivity activity = (SettingsActivity) activityRef.get();
            if (AppUtils.isActivityUsable(activity)) {
                showCacheSize(activity, result);
            }
        }
    }

    /**
     * Registers the current login user with the server while the progress dialog is shown, then
     * reports the outcome in a message dialog.
     */
    private static class RegisterTask extends BackgroundTask<Void, Void, ApiResult> {
        private final WeakReference activityRef;

        RegisterTask(SettingsActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            SettingsActivity activity = (SettingsActivity) activityRef.get();

            if (AppUtils.isActivityUsable(activity)) {
                return ApiClient.registerUser(LoginSdk.getCurrentUser(), activity);
            }

            return new ApiResult(-1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SettingsActivity activity = (SettingsActivity) activityRef.get();
            if (AppUtils.isActivityUsable(activity)) {
                if (!getProgressDialog(activity).isShowing())
                    getProgressDialog(activity).show();
            }
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            super.onPostExecute(result);

            SettingsActivity activity = (SettingsActivity) activityRef.get();
            if (AppUtils.isActivityUsable(activity)) {
                if (getProgressDialog(activity).isShowing()) {
                    getProgressDialog(activity).dismiss();
                }

                // Only a successful response whose JSON "status" is "ok" or "exists", in any
                // letter case, gets a welcome message. A failed request, missing JSON, a missing
                // status (optString gives "") or any other value falls through to the error
                // dialog.
                if (result.isSuccess()) {
                    JSONObject jsonObject = result.getJson();
                    if (jsonObject != null) {
                        String status = jsonObject.optString("status");
                        if (status.equalsIgnoreCase("ok")) {
                            UiHelper.showMessageDialog(R.string.text_welcome, R.string.text_register_success, activity);
                            return;
                        } else if (status.equalsIgnoreCase("exists")) {
                            UiHelper.showMessageDialog(R.string.text_welcome, R.string.text_account_exists, activity);
                            return;
                        }
                    }
                }

                UiHelper.showMessageDialog(R.string.text_error, R.string.text_register_error, activity);
            }
        }
    }
}
