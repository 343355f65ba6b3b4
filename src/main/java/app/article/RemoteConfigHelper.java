package app.article;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

/**
 * Fetches Firebase Remote Config parameters and exposes them as
 * typed getters throughout the app.
 */
public abstract class RemoteConfigHelper {

    /**
     * Callback invoked after the remote config fetch and the follow-up task complete.
     */
    public interface FetchCallback {
        void onComplete();
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void setupRemoteConfig(Context c) {
        // in developer mode the settings get a value of 1 second
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        if (AppSettings.isDeveloperMode(c))
            configSettings.setMinimumFetchIntervalInSeconds(1);

        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings.build());
        activateRemoteConfig();
    }

    public static void activateRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetchAndActivate();
    }

    public static void fetchRemoteConfig(FetchCallback callback) {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig
                .getInstance();
        // fetch with a cache expiration of 1 second
        Task<Void> task = remoteConfig.fetch(1);

        task.addOnCompleteListener(r -> fetchAndNotify(callback, r));

    }

    public static String getRemoteString(String key) {
        return FirebaseRemoteConfig.getInstance().getString(key);
    }

    public static boolean isSearchEnabled() {
        return !(FirebaseRemoteConfig.getInstance()
                .getBoolean("search_disabled"));
    }

    public static String getPurchaseScreenId() {
        return getRemoteString("purchase_screen_android");
    }

    public static int getGalleryLoginPosition() {
        long position = FirebaseRemoteConfig.getInstance()
                .getLong("gallery_login_position");
        // values of 1 or less become 0
        return (int) ((position > 1) ? position : 0);
    }


    public static String getArticleLoginLock() {
        return getRemoteString("article_login_lock");
    }


    public static String getGalleryLoginLock() {
        return getRemoteString("gallery_login_lock");
    }

    public static int getGalleryAdPosition() {
        long position = FirebaseRemoteConfig.getInstance()
                .getLong("gallery_ad_position");
        // values of 1 or less become 0
        return (int) ((position > 1) ? position : 0);
    }

    private static void fetchAndNotify(FetchCallback callback,
            Task<Void> task) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig
                .getInstance();
        // run the follow-up task, then notify the callback
        Task<Boolean> activateTask = remoteConfig.activate();
        activateTask.addOnCompleteListener(r -> invokeCallback(callback, r));

    }

    private static void invokeCallback(FetchCallback callback,
            Task<Boolean> task) {
        if (callback != null)
            callback.onComplete();
    }

}
