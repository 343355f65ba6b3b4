/*
 * Static UI helpers used across the app's screens. They apply the stored theme to AppCompat's
 * night mode, format article dates, route app links to screens, throttle repeated taps, pull
 * article ids out of URLs, and build dialogs and snackbars. Theme choices come from
 * AppSettings.getThemeMode, where 0 follows the system, 1 is light and 2 is dark. Every dialog
 * helper ends in buildAndShowDialog, and every snackbar helper ends in showSnackbarWithAction. The
 * single static lastActionTime is shared by every caller of isActionAllowed and canProceed, so a
 * tap on one screen also blocks a tap on another within the same second.
 */
package app.article;

import app.discussion.Album;
import app.discussion.Article;
import app.discussion.Discussion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import cz.dornetix.auto.ArticleActivity;
import cz.dornetix.auto.CategoryActivity;
import cz.dornetix.auto.FeedActivity;
import cz.dornetix.auto.PurchaseActivity;
import cz.dornetix.auto.R;

import app.fetch.AppUtils;

import java.util.Calendar;

public abstract class UiHelper extends AppUtils {

    /**
     * Time of the last accepted action in ms; it starts at 0, so the first call of isActionAllowed
     * passes.
     */
    private static long lastActionTime;

    public static void applyNightModeForActivity(Activity activity){
        int themePref = AppSettings.getThemeMode(activity);

        // Pref 0 follows the system night mode on Android 10 (Q) and newer and battery saver on
        // older versions; 1 forces light, and any other value forces dark.
        if( themePref == 0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(themePref == 1 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        }


        // The night bits of the activity's current configuration choose the reported label only
        // for pref 0. A pref of 3 or higher still forces dark above but is reported as "unknown".
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isSystemLightMode = nightMode == Configuration.UI_MODE_NIGHT_NO;
        String theme = themePref == 0 ?
                (isSystemLightMode? "system_light" : "system_dark") :
                (themePref == 1 ? "light" :
                        (themePref == 2 ? "dark" : "unknown") );

        AnalyticsTracker.setSettingsTheme(theme);
    }


    public static void applyNightMode(Context context){
        // Same night-mode mapping as applyNightModeForActivity, but it neither reads the
        // configuration nor reports the theme, so it needs only a Context.
        int themePref = AppSettings.getThemeMode(context);

        if( themePref == 0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(themePref == 1 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        }
    }

    /**
     * Vrátí přátelský text data a času, pro dnešek a včerejšek použije "dnes"/"včera".
     * Pokud je druhý čas o více než hodinu pozdější než první, zobrazí se druhý čas.
     *
     * @param time  První čas v timestamp (ms)
     * @param now   Druhý čas v timestamp (ms)
     * @param context Context
     * @return Datum a čas jako text
     */
    public static String formatRelativeDate(long time, long now, Context context) {
        boolean nowIsNearCurrentTimeToday = true;

        // If now is more than an hour after time, now is displayed and the
        // "_time" string variants are used. Example: time 10:00 and now 12:30 show 12:30. A now
        // that is earlier than time, or less than an hour later, keeps the original time.
        if (now - time > DateUtils.HOUR_IN_MILLIS) {
            nowIsNearCurrentTimeToday = false;
            time = now;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        Calendar nowCalendar = Calendar.getInstance();

        // Here time may already have been replaced by now. Today gives the today string with kk:mm
        // (hours 01-24), and a time one day back gives the yesterday string; the _time variants
        // are chosen when now replaced time.
        if (DateUtils.isToday(time)) {
            return context.getString(
                    nowIsNearCurrentTimeToday ? R.string.article_today : R.string.article_today_time,
                    DateFormat.format("kk:mm", calendar));
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return context.getString(
                    nowIsNearCurrentTimeToday ? R.string.article_yesterday : R.string.article_yesterday_time,
                    DateFormat.format("kk:mm", calendar));
        } else if (nowCalendar.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            return capitalize(DateFormat.format("EEEE d. MMMM \u2022 kk:mm", calendar).toString());
        } else {
            return DateFormat.format("d. MMMM yyyy \u2022 kk:mm", calendar).toString();
        }
    }


    public static ProgressDialog createLoadingDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.ProgressBarStyle);
        // Not cancelable, so Back cannot dismiss it; the caller has to dismiss it.
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.loading));
        return dialog;
    }


    /**
     * Otevře obrazovku aplikace podle odkazu.
     *
     * @param address    URL operace
     * @param activity Aktivita
     * @return true pokud byl odkaz zpracovan
     */
    public static boolean openDeepLink(String address, Activity activity) {

        try {

            // doplneni lomitka na konci adresy
            if (!address.endsWith("/")) {
                // The trailing slash means the id segment always ends with a slash, which the
                // indexOf parsing below relies on; for example "clanek/123" becomes "clanek/123/".
                address += "/";
            }

            // ze stringu odstran moznou domenu
            address = address.replace("cncauto://", "").replace("https://www.news-portal.example/aplikace/", "")
                    .replace("https://www.news-portal.example/", "");

            if (address.startsWith("premium/")) {
                // Removes the prefix and every remaining slash: "premium/abc/" becomes "abc", a
                // remote config key whose value is passed to the purchase screen. "premium/" alone
                // becomes empty and opens the screen with null.
                address = address.replace("premium/", "");
                address = address.replace("/", "");

                if (TextUtils.isEmpty(address)) {
                    PurchaseActivity.startWithData(activity, null);

                } else {
                    PurchaseActivity.startWithData(activity, RemoteConfigHelper.getRemoteString(address));
                }

                return true;
            }

            if (address.equals("prihlaseni/")) {
                SubscriptionManager.startLogin(activity);
                return true;
            }

            if (address.startsWith("clanek/")) {
                // index1 is just past the first slash after the prefix and index2 is the next
                // slash: "clanek/123/" gives 7 and 10, so the substring is "123". A non-numeric id
                // throws NumberFormatException, which the catch turns into false.
                int index1 = address.indexOf("/", 1) + 1;
                int index2 = address.indexOf("/", index1);

                // index2 is -1 when no second slash exists: "clanek/" gives index1 7 and no later
                // slash. The method then falls through and returns false.
                if (index2 > 0) {
                    int id = Integer.decode(address.substring(index1, index2));
                    Article article = new Article(id);
                    article.setLastDateMillis(System.currentTimeMillis());
                    ArticleActivity.openSingleArticle(article, activity);
                    return true;
                }

            } else if (address.startsWith("online/")) {
                int index1 = address.indexOf("/", 1) + 1;
                int index2 = address.indexOf("/", index1);

                if (index2 > 0) {
                    int id = Integer.decode(address.substring(index1, index2));
                    FeedActivity.launch(new Discussion.Topic(id, null), activity);
                    return true;
                }

            } else if (address.startsWith("tag/")) {
                int index1 = address.indexOf("/", 1) + 1;
                int index2 = address.indexOf("/", index1);

                if (index2 > 0) {
                    // For tags the segment is passed as text to Album.fromUrl instead of being
                    // parsed as a number.
                    CategoryActivity.start(Album.fromUrl(address.substring(index1, index2)), activity);
                    return true;
                }
            }

        } catch (Exception ex) {
            // potichu
        }

        // Reached for unknown paths, for paths without an id segment and after any exception,
        // including a null address.
        return false;
    }

    /**
     * Ignoruje rychle opakovane kliky, aby se neotevrelo vic aktivit.
     *
     * @return true pokud od posledni povolene akce uplynula vice nez sekunda
     */
    public static boolean isActionAllowed() {
        // Within one second of the last accepted call it returns false without moving
        // lastActionTime, so a burst of taps is timed from the first accepted one.
        if (System.currentTimeMillis() - lastActionTime > DateUtils.SECOND_IN_MILLIS) {
            lastActionTime = System.currentTimeMillis();

            return true;
        }

        return false;
    }

    public static boolean canProceed(Activity  context){
      // The activity is checked first; isActionAllowed runs, and updates the timestamp, only when
      // the activity is usable.
      return  isActivityUsable(context) && isActionAllowed();
    }

    /**
     * @param context Context
     * @return true pokud je aktuálně aplikace v tmavém modu
     */
    public static boolean isDarkModeActive(Context context) {
        int themePref = AppSettings.getThemeMode(context);

        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isSystemLightMode = nightMode == Configuration.UI_MODE_NIGHT_NO;

        // Pref 0 mirrors the system night bit, 1 is light and 2 is dark; any other value gives
        // false.
        return themePref == 0 ? !isSystemLightMode : (themePref == 1 ? false : themePref == 2);
    }

    private static void onPositiveClicked(View.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            // The listener receives a null View, so its onClick must not use the argument.
            listener.onClick(null);
        }
    }

    private static void onNegativeClicked(View.OnClickListener listener, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onClick(null);
        }
    }

    /**
     * Vrátí text max do velikosti 100 znaků
     * @param text  titulek
     * @return max 100 znaků titulek
     */
    public static String truncateTo100(String text) {
        // Null passes through unchanged; a 150-character title returns its first 100 characters.
        return text != null && text.length() > 100 ? text.substring(0, 100) : text;
    }

    /**
     * Otevře stránku této aplikace v obchodě
     *
     * @param context   Context pro přistup k resources
     */
    public static void openPlayStore(Context context) {
        UiHelper.openAppInStore(context.getPackageName(), context);
    }

    public static void openUrl(String url, Activity activity) {
        openUrlInCustomTab(url, activity);
    }

    public static void openUrlInCustomTab(String url, Context context) {

        // Local file URLs return without opening anything, not even the browser fallback.
        if (url.startsWith("file://")) {
            return;
        }

        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(context, Uri.parse(url));

        } catch (Exception ex) {
            // If building or launching the custom tab throws, the URL goes to openInBrowser
            // instead.
            openInBrowser(url, context);
        }
    }

    /**
     * @param url URL clanku
     * @return ID clanku nebo 0 pokud ho nelze zjistit
     */
    public static int parseArticleId(String url) {
        // Only article URLs on the main site domain qualify; tag pages and empty input return 0.
        if ( TextUtils.isEmpty(url) || !url.contains("://www.auto.cz/") || url.contains("://www.auto.cz/tag/") ) {
            return 0;
        }

        try {
            // The id is everything after the last hyphen: "...-some-title-12345" gives 12345. A
            // trailing slash or query makes parseInt fail and return 0; with no hyphen, the whole
            // URL is parsed and fails.
            String articleId = url.substring(url.lastIndexOf("-") + 1);
            return Integer.parseInt(articleId);

        } catch (Exception ex) {
            return  0;
        }
    }

    public static int parseE15ArticleId(String url) {
        if ( TextUtils.isEmpty(url) || !url.contains("://") || !url.contains(".e15.cz/") || url.contains(".e15.cz/tag/") ) {
            return 0;
        }

        try {
            // Counts slashes, using split with limit -1 so empty trailing pieces are kept. The
            // scheme's two slashes plus one path slash give 3 and return 0, so at least two path
            // slashes are needed.
            if (url.split("/",-1).length - 1 < 4){
                return 0;
            }

            String articleId = url.substring(url.lastIndexOf("-") + 1);
            return Integer.parseInt(articleId);

        } catch (Exception ex) {
            // ignore
            return  0;
        }
    }

    public static void showThreeButtonDialog(int titleStringId, int messageStringId, int okStringId, View.OnClickListener okListener, int cancelStringId, View.OnClickListener cancelListener, Context context) {
        String title = context.getString(titleStringId);
        String message = context.getString(messageStringId);
        String ok = context.getString(okStringId);
        String cancel = context.getString(cancelStringId);

        // Both buttons get text; a null listener just leaves that button to close the dialog.
        buildAndShowDialog(title, message, ok, okListener, cancel, cancelListener, context);
    }

    public static void showMessageDialog(int titleStringId, int messageStringId, Context context) {
        String title = context.getString(titleStringId);
        String message = context.getString(messageStringId);
        String ok = context.getString(android.R.string.ok);

        // Passing null cancel text leaves out the negative button, giving a single OK button.
        buildAndShowDialog(title,message, ok, null, null, null, context);
    }

    public static void showDialogWithListener(int titleStringId, int messageStringId, View.OnClickListener listener, Context context) {
        String title = context.getString(titleStringId);
        String message = context.getString(messageStringId);
        String ok = context.getString(android.R.string.ok);

        buildAndShowDialog(title,message, ok, listener, null, null, context);
    }

    public static void showResourceDialog(int messageStringId, Context context) {
        String message = context.getString(messageStringId);
        // Shows the resolved message with no title and an OK button through showSimpleDialog.
        showSimpleDialog(null, message, context);
    }

    public static void showDialog(String message, Context context) {
        showSimpleDialog(null, message, context);
    }

    public static void showSimpleDialog(String title, String message, Context context) {
        String ok = context.getString(android.R.string.ok);
        buildAndShowDialog(title,message, ok, null, null, null, context);
    }

    public static void buildAndShowDialog(String title, String message, String ok, View.OnClickListener
            okListener, String cancel, View.OnClickListener cancelListener, Context context) {

        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AlertDialogTheme);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        // Each button is added only when its text is non-null; the lambdas send clicks to helpers
        // that accept a null listener.
        if (ok != null) {
            dialogBuilder.setPositiveButton(ok, (dialog, which) -> onPositiveClicked(okListener, dialog, which));
        }

        if (cancel != null) {
            dialogBuilder.setNegativeButton(cancel, (dialog, which) -> onNegativeClicked(cancelListener, dialog, which));
        }

        Dialog dlg = dialogBuilder.create();
        // Touches outside do not close the dialog; Back still can, since setCancelable is left at
        // the builder's default.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Vypíše krátkou informaci ve spodní části activity
     *
     * @param message    Text
     * @param coordLayout Layout pro snackbar
     */
    public static void showSnackbar(String message, CoordinatorLayout coordLayout) {
        showSnackbarWithAction(message, coordLayout, android.R.string.ok, null);
    }

    public static void showSnackbarWithAction(String message, CoordinatorLayout coordLayout, int actionTitle, View.OnClickListener listener) {

        // Short-duration snackbar with the given action title and listener, whose action text uses
        // the red accent color.
        Snackbar snackbar = Snackbar.make(coordLayout, message, Snackbar.LENGTH_SHORT).setAction(actionTitle, listener);
        snackbar.setActionTextColor(androidx.core.content.ContextCompat.getColor(coordLayout.getContext(), R.color.redAccent));
        snackbar.show();
    }

    public static boolean showFragmentSnackbar(int messageId, Fragment fragment) {
        View root = fragment.getView();

        // The snackbar here needs a CoordinatorLayout, so a fragment whose root view is anything
        // else, or not yet created, returns false.
        if (root instanceof CoordinatorLayout) {

            String message = DataManager.getErrorText(messageId, root.getContext());

            // A null error text for this id also means nothing is shown and false is returned.
            if (message != null) {
                UiHelper.showSnackbar(message, ((CoordinatorLayout) root));
                return true;
            }

        }

        return false;
    }

}
