package app.article;

import app.discussion.Article;
import app.discussion.VideoItem;
import app.fetch.AppUtils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

/**
 * Thin wrapper around Firebase Analytics that provides typed, descriptively named methods for every analytics event the app tracks.
 */
public abstract class AnalyticsTracker {

    private static Application application;

    /**
     * Sets the subscription active flag and the premium status user property.
     */
    public static void setSubscriptionActive(boolean active,
            boolean premiumPlus) {
        setUserProperty("subscription_active", java.lang.String.valueOf(active));
        if (premiumPlus)
            setUserProperty("user_premiumStatus", "premiumPlus");
        else
            setUserProperty("user_premiumStatus", String.valueOf(active));
    }

    public static void setSubscriptionNoAds(boolean noads) {
        setUserProperty("subscription_no_ads", java.lang.String.valueOf(noads));
    }

      public static void setSubscriptionCampaign(String campaign) {
          setUserProperty("subscription_campaign", campaign);
      }

    public static void setSubscriptionEndDate(String endDate) {
        setUserProperty("subscription_end_date", endDate);
    }

      public static void setSubscriptionName(String label) {
          setUserProperty("subscription_name", label);
      }

      public static void setSubscriptionProductId(String productid) {
          setUserProperty("subscription_product_id", productid);
      }

      public static void setSubscriptionStatus(String status) {
          setUserProperty("subscription_status", status);
      }

      public static void setSettingsTheme(String theme) {
          setUserProperty("settings_theme", theme);
      }

    /**
     * Builds a Firebase Analytics {@link Bundle} from an {@link Article},
     * including its ID, category, title, and premium status.
     * */
    public static Bundle articleBundle(Article article) {
        return fillArticleBundle(article, null);
    }

    /**
     * Populates an existing bundle or creates a new one with article metadata fields.
     *
     * @param article the article whose data is added
     * @param bh an existing bundle to populate, or null to create a new one
     * @return the bundle with article metadata added
     */
    public static Bundle fillArticleBundle(Article article, Bundle bh) {
        if (bh == null) {
            bh = new Bundle();
        }

        bh.putString("article_id", article.getIdString());
        bh.putString("article_category", article.getCategoryName());
        bh.putString("article_title", UiHelper.truncateTo100(article.getTitle()));
        bh.putString("premium", String.valueOf(article.isHighlighted()));

        return bh;
    }

    /**
     * Stores the application, sets the device ID, developer mode and talkback user properties
     * and grants all consent types.
     *
     * @param app the application instance used to obtain the Firebase Analytics instance
     */
    public static void init(Application app) {
        application = app;

        FirebaseAnalytics.getInstance(app);

        // save device id
        setDeviceId(AppUtils.getDeviceId(app));

        setDeveloperMode(AppSettings.isDeveloperMode(app));
        setUserProperty("user_talkback", java.lang.String.valueOf(AppUtils.isTalkBackEnabled(app)));

        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consent =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);

        consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.GRANTED);

        FirebaseAnalytics.getInstance(app).setConsent(consent);

    }

    /**
     * Logs an event with a user ID parameter.
     *
     * @param event the event name
     * @param uid   the user ID to include, or null to omit
     */
    public static void logUserId(String event, String uid) {
        Bundle bundle = new Bundle();
        if (uid != null) {
            bundle.putString("user_id", uid);
        }
        logEvent(event, bundle);
    }

    /**
     * Sets the current user UID
     *
     * @param uid the user ID to associate with subsequent analytics events
     */
    public static void setUserUid(String uid) {
        setUserProperty("user_uid", uid);
    }

    public static void setUserProperty(String userPropertyName, String userPropertyValue) {
        FirebaseAnalytics.getInstance(application).setUserProperty(userPropertyName, userPropertyValue);
    }

    /**
     * Marks whether or not to app has any active home screen widgets.
     *
     * @param active true if the home screen widget is active or not
     */
    public static void setWidgetActive(boolean active) {
        setUserProperty("widget_active", java.lang.String.valueOf(active));
    }


    /**
     * Logs a generic Firebase event.
     *
     * @param name the event name
     * @param bh   the event parameters
     */
    public static void logEvent(String name, Bundle bh) {
        FirebaseAnalytics.getInstance(application).logEvent(name, bh);
    }

    /**
     * Logs that the notifications permission dialog was selected as option.
     *
     * @param positive true if the user accepted, false if declined
     */
    public static void logNotificationsOption(boolean positive) {
        Bundle bundle = new Bundle();
        bundle.putString("option", positive ? "positive" : "negative");
        logEvent("app_notifications_dialog", bundle);
    }

    /**
     * Tracks the visibility of notification permission dialog.
     *
     * @param show true if shown, false hidden
     */
    public static void logNotificationsVisible(boolean show) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("visible", show);
        logEvent("app_notifications_dialog", bundle);
    }

    /**
     * Logs a search query event.
     *
     * @param query the search term entered by the user
     */
    public static void logSearch(String query) {
        Bundle bh = new Bundle();

        bh.putString("search_term", UiHelper.truncateTo100(query));

        logEvent("search", bh);
    }

    /**
     * Logs the start of internal video playback via player_play event.
     *
     * @param vi          the video that starts playing
     * @param article_key the key of the parent article
     */
    public static void logPlayerStart(VideoItem vi, String article_key) {
        String title = vi.getTitle();
        if (TextUtils.isEmpty(title)) title = vi.getText();

        Bundle bh = new Bundle();
        bh.putString("player_content_id", vi.getIdString());
        bh.putString("player_content_title", UiHelper.truncateTo100(title));
        bh.putString("player_type", "video");
        bh.putString("player_app", "Exoplayer");
        bh.putString("player_variant", "standard");

        if (!TextUtils.isEmpty(article_key)) {
            bh.putString("article_id", article_key);
        }

        logEvent("player_play", bh);
    }

    public static void logEmbeddedPlayerStart(String url, String article_key) {
        Bundle bh = new Bundle();
        bh.putString("player_content_url", url);
        bh.putString("player_type","video");
        bh.putString("player_app","mallTv");
        bh.putString("player_variant", "embeded");

        if (!TextUtils.isEmpty(article_key)) {
            bh.putString("article_id", article_key);
        }

        logEvent("player_play", bh);
    }

    /**
     * Logs when the home screen widget itself requests the app to be opened.
     */
    public static void logWidgetAppOpen() {
        logEvent("widget_app_open", new Bundle());
    }


    /**
     * Logs when an article is opened from the widget's article list.
     *
     * @param id  the ID of the article that was opened
     * @param title the article title, or null to omit it
     */
    public static void logWidgetArticleOpen(int id, String title) {
        Bundle bh = new Bundle();
        bh.putString("article_id", Integer.toString(id));

        if (title != null) {
            bh.putString("article_title", UiHelper.truncateTo100(title));
        }
        logEvent("widget_article_open", bh);
    }

    public static void logWidgetMenuSelected() {
        logEvent("widget_menu_item_selected", new Bundle());
    }

    /**
     * Logs a Firebase select_content event for user navigation actions.
     *
     * @param type      the type of content
     * @param id        unique identifier
     * @param title     human-readable title of the content
     */
    public static void logContentSelected(String type, String id, String title) {
        Bundle bh = new Bundle();
        bh.putString("item_id", id);
        bh.putString("content_type", type);
        bh.putString("item_name", UiHelper.truncateTo100(title));

        FirebaseAnalytics.getInstance(application).logEvent("select_content", bh);
    }

    /**
     * Sets the developer mode user property.
     *
     * @param flag true if developer mode is enabled
     */
    public static void setDeveloperMode(boolean flag) {
        setUserProperty("developer_mode", java.lang.String.valueOf(flag));
    }

    /**
     * Sets the device ID as a user property.
     *
     * @param deviceId the device ID
     */
    public static void setDeviceId(String deviceId) {
        setUserProperty("device_id", deviceId);
    }

    /**
     * Logs a screen view event with the given screen name.
     *
     * @param name     the screen name
     * @param activity the current activity (not used)
     */
    public static void logScreenView(String name, Activity activity) {
        Bundle bundle = new Bundle();

        bundle.putString("screen_name", name);

        FirebaseAnalytics.getInstance(application).logEvent("screen_view", bundle);
    }

    public static void setUserLoggedIn(boolean loggedIn) {
        setUserProperty("user_logged_in", String.valueOf(loggedIn));
    }


}
