/*
 * Gathers stateless helpers, grouped by the section markers below; the only shared state is the
 * flag that records whether ads were started. System screens are all opened through startIntent,
 * which adds a new-task flag outside an activity and turns a missing handler into a false return.
 * openAppInStore uses that return to fall back from the store app to the web page.
 */
package app.fetch;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for device, network, screen, activity state, system screens and text. Where the
 * app uses several names for one check, one method does the work and the others delegate to it.
 */
public abstract class AppUtils {

    /**
     * Marker the server leaves in an article body whose paid part it has cut off.
     */
    private static final String LOCK_MARKER = "<!--cnc-lock-->";

    /**
     * Read and written only inside the synchronized initialize, so MobileAds.initialize runs at
     * most once per process.
     */
    private static boolean adsInitialized;

    protected AppUtils() {
    }

    /*
    = DEVICE
    */

    /**
     * The Android id, or, where the system gives none, a random id kept in private preferences.
     */
    public static String getDeviceId(Context context) {
        // ANDROID_ID can come back null or empty; only then is the preferences fallback used.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            if (id == null) {
                // 32 hex digits with the dashes removed, saved at once, so later calls return the
                // same id as long as the app's private preferences are kept.
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("id", id).apply();
            }
        }
        return id;
    }

    public static String getDeviceModel() {
        // Manufacturer and model are joined by one space, so the manufacturer can appear twice
        // when the model string already includes it.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isTalkBackEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both checks are needed: an accessibility service can be on without touch exploration,
        // which is the mode a spoken-feedback screen reader turns on.
        return manager != null && manager.isEnabled() && manager.isTouchExplorationEnabled();
    }

    public static boolean isInteractive(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Interactive means the screen is on and ready for input; a missing power service reads as
        // not interactive.
        return manager != null && manager.isInteractive();
    }

    public static boolean isTv(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        // Uses the smallest width in dp, so turning the device never switches it between tablet
        // and phone.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        // A TV never counts as a phone, even with a smallest width under 600 dp.
        return !isTablet(context) && !isTv(context);
    }

    /**
     * Restricted mode is on while a screen reader drives the touch screen: content then does not
     * move or change under the user by itself.
     */
    public static boolean isRestrictedMode(Context context) {
        return isTalkBackEnabled(context);
    }

    public static boolean canScrollToTop(Context context) {
        return !isRestrictedMode(context);
    }

    /**
     * Ads are loaded over the network, so they can be shown only while one is available.
     */
    public static boolean canShowAds(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Starts the Mobile Ads SDK once per process.
     */
    public static synchronized void initialize(Context context) {
        if (adsInitialized) {
            return;
        }
        // The flag is set before the SDK call and under the class lock, so concurrent callers
        // cannot both start the SDK.
        adsInitialized = true;
        // The application context is passed, so the SDK is not handed a short-lived activity.
        MobileAds.initialize(context.getApplicationContext());
    }

    public static void initAds(Context context) {
        initialize(context);
    }

    /**
     * True while shared external storage is mounted, so the external cache and files folders can
     * be written.
     */
    public static boolean useExternalStorage() {
        // Checks only the mounted state, not free space.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 text.
     */
    public static String hash(String text) {
        try {
            // Every Java platform must provide SHA-256, so the catch below is not expected to run;
            // a null text throws a NullPointerException here.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 prints "ff";
                // the result always has 64 characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /*
    = NETWORK
    */

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // isConnected excludes a network that is still connecting.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isRefreshAllowed(Activity activity) {
        return isNetworkAvailable(activity);
    }

    /**
     * 0 offline, 128 Wi-Fi or Ethernet, otherwise the mobile generation 2, 3 or 4 (4 also for 5G).
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connection that is not mobile, including Bluetooth or VPN types, is reported as 128.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 128;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 4;
            // Every other subtype, including UMTS, HSPA and an unknown one, counts as 3.
            default:
                return 3;
        }
    }

    /*
    = ACTIVITY
    */

    public static boolean isActivityAlive(Activity activity) {
        // Checks finishing as well as destroyed, so an activity on its way out already counts as
        // gone.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean isAlive(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActivityUsable(Activity activity) {
        return isActivityAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isActivityAlive(activity);
    }

    /**
     * A dialog needs a live activity that is not shrunk to picture-in-picture.
     */
    public static boolean canShowDialogs(Activity activity) {
        // Order matters: a null activity stops at isActivityAlive before the picture-in-picture
        // check.
        return isActivityAlive(activity) && !activity.isInPictureInPictureMode();
    }

    public static void enableKeepScreenOn(Activity activity) {
        // The flag applies only to this activity's window and lasts until disableKeepScreenOn
        // clears it or the window goes away.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void disableKeepScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void showToast(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * An activity PendingIntent; FLAG_IMMUTABLE is added, as Android 12 and later require a
     * mutability flag.
     */
    public static PendingIntent createPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        // The caller's flags, such as FLAG_UPDATE_CURRENT, are kept alongside it.
        return PendingIntent.getActivity(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /*
    = OPENING OTHER SCREENS
    */

    /**
     * Opens the address in another app, usually the browser. Nothing happens when no app can.
     */
    public static void openInBrowser(String url, Context context) {
        // Uri.parse does not validate the address, so a malformed one only shows up as no app
        // handling it.
        startView(Uri.parse(url), context);
    }

    public static void openUrl(String url, Activity activity) {
        openInBrowser(url, activity);
    }

    public static void openLink(String url, Activity activity) {
        openInBrowser(url, activity);
    }

    public static void openUri(Uri uri, Activity activity) {
        openInBrowser(uri.toString(), activity);
    }

    /**
     * The app's page in the store app, or on the store's web site where no store app is.
     */
    public static void openAppInStore(String packageName, Context context) {
        // startView's false return on a missing handler is what triggers the web fallback.
        if (!startView(Uri.parse("market://details?id=" + packageName), context)) {
            startView(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName), context);
        }
    }

    public static void openStoreListing(String packageName, Activity activity) {
        openAppInStore(packageName, activity);
    }

    /**
     * The store's subscription page, for the given product where it is known.
     */
    public static void openSubscriptionManagement(String packageName, String productId, Activity activity) {
        String url = "https://play.google.com/store/account/subscriptions";
        if (!TextUtils.isEmpty(productId)) {
            // Both query values are added only with a product id; without one, the generic
            // subscriptions page opens.
            url += "?sku=" + Uri.encode(productId) + "&package=" + Uri.encode(packageName);
        }
        startView(Uri.parse(url), activity);
    }

    public static void openSubscriptionSettings(String packageName, String productId, Activity activity) {
        openSubscriptionManagement(packageName, productId, activity);
    }

    public static void openNotificationSettings(Context context) {
        Intent intent;
        // Android 8.0 (API 26) and later have a per-app notification screen; earlier versions fall
        // back to the app's details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
        }
        startIntent(intent, context);
    }

    public static void openAppSettings(Activity activity) {
        startIntent(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)), activity);
    }

    private static boolean startView(Uri uri, Context context) {
        return startIntent(new Intent(Intent.ACTION_VIEW, uri), context);
    }

    private static boolean startIntent(Intent intent, Context context) {
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /*
    = SCREEN
    */

    public static int getScreenWidth(Context context) {
        // Taken from the current display metrics, so width and height swap when the screen
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Width in pixels that content may span: the full screen width.
     */
    public static int getAvailableWidth(Context context) {
        return getScreenWidth(context);
    }

    public static int getContentWidth(Context context) {
        return getAvailableWidth(context);
    }

    /**
     * The screen size class: Configuration.SCREENLAYOUT_SIZE_SMALL, NORMAL, LARGE or XLARGE.
     */
    public static int getScreenSize(Activity activity) {
        // The mask keeps only the size bits of screenLayout and drops the long, layout-direction
        // and round bits.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isSmallScreen(Context context) {
        // Uses the current width rather than the smallest width, so the answer can change on
        // rotation: a phone 320 dp wide in portrait is small, but not in landscape.
        return getScreenWidthDp(context) < 360;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Height of the on-screen navigation bar, 0 on devices with hardware keys instead.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // config_showNavigationBar is a system resource looked up by name; where it is missing, a
        // device without a permanent menu key is assumed to draw an on-screen bar.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean shown = id > 0 ? resources.getBoolean(id) : !ViewConfiguration.get(context).hasPermanentMenuKey();
        return shown ? getSystemDimension(context, "navigation_bar_height") : 0;
    }

    public static int getNavBarHeight(Activity activity) {
        return getNavigationBarHeight(activity);
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // An identifier of 0 means the system has no such dimension, and the result is then 0.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /*
    = FILES
    */

    public static long getDirSize(File dir) {
        long size = 0;
        // A null folder, or a path that is not a readable folder, gives 0, since listFiles returns
        // null then; sub-folders are summed recursively.
        File[] files = dir != null ? dir.listFiles() : null;
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getDirSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Deletes the folder with everything in it; true when it is gone.
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children go first because File.delete fails on a folder that is not empty; a
                // plain file passed in has no children and is deleted directly.
                deleteDir(file);
            }
        }
        // A path that never existed also counts as success.
        return dir.delete() || !dir.exists();
    }

    /**
     * Sizes in megabytes with one decimal, from 1024 MB on in gigabytes.
     */
    public static String formatSize(long bytes) {
        // Example: 1610612736 bytes is 1536 MB and gives "1.5 GB"; 52428800 bytes gives "50.0 MB".
        // The decimal separator follows the default locale.
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 1024) {
            return String.format(Locale.getDefault(), "%.1f GB", mb / 1024);
        }
        return String.format(Locale.getDefault(), "%.1f MB", mb);
    }

    /*
    = TEXT
    */

    public static boolean containsSticky(String html) {
        // Null counts as no marker, so an article without a body is never treated as cut off.
        return html != null && html.contains(LOCK_MARKER);
    }

    /**
     * The text with its first letter in upper case.
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Only the first character changes and the rest keeps its case, so "nEWS" gives "NEWS";
        // null and "" are returned as they are.
        return text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /**
     * A tag or link name: trimmed, inner runs of white space made one space, first letter upper
     * case.
     */
    public static String normalizeName(String name) {
        if (name == null) {
            return null;
        }
        // Example: "  breaking   news " becomes "Breaking news".
        return capitalize(name.trim().replaceAll("\\s+", " "));
    }

    /**
     * A person's name: every word starting with an upper case letter.
     */
    public static String formatName(String name) {
        if (name == null) {
            return null;
        }
        // Trimming first keeps split from yielding an empty leading word; a blank name still
        // yields one empty word, and the result is "".
        String[] words = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Words are rejoined with single spaces and keep the rest of their letters as written,
            // so "anna   maria" gives "Anna Maria".
            sb.append(capitalize(word));
        }
        return sb.toString();
    }

    public static String formatTitle(String title) {
        // Only trimmed, with the first letter raised; inner white space is left as it is, unlike
        // in normalizeName.
        return title == null ? null : capitalize(title.trim());
    }

    /**
     * First letters of the first and the last word, upper case: "Jan Novák" gives "JN", "Jan"
     * gives "J", no name gives "".
     */
    public static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        // Trimming before the split makes the first word non-empty, so substring(0, 1) cannot fail
        // here.
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            // Middle words are skipped: "anna maria lopez" gives "AL".
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.getDefault());
    }
}
