/*
 * Fetches articles, category and home feeds, galleries, forum threads and live reports over HTTP,
 * keeps article files on disk through ArticleCache sessions, and turns a stored article body into
 * a complete styled HTML page. A single instance is built lazily by getInstance, which throws
 * until init has stored the application context. An article travels through downloadArticle, which
 * fills its metadata, rewrites the body with resizeIframes and replaceVideoTags, saves it to a
 * file and registers a Session, then loadArticle, which picks the cached file or a fresh download,
 * and finally buildHtml, which expands markers and adds the CSS. The nested DownloadTask runs an
 * offline sync of the whole feed on its own thread pool and reports progress to the activity and a
 * notification. Most methods return int status codes, 0 for success and negative values that
 * getErrorText turns into text.
 */
package app.article;

import app.discussion.Album;
import app.discussion.Article;
import app.discussion.Discussion;
import app.discussion.HomeFeed;
import app.discussion.LinkItem;
import app.discussion.PhotoAlbum;
import app.discussion.PostList;
import app.discussion.Session;
import app.discussion.VideoItem;

import app.fetch.ApiClient;
import app.fetch.ApiResult;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.DataUtil;
import app.fetch.ErrorMessages;
import app.fetch.ImageLoader;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dornetix.auto.MainActivity;
import cz.dornetix.auto.R;
import cz.dornetix.login.LoginSdk;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton, reached only through getInstance because the constructor is private. The
 * negative codes -100 to -104 are handled by getErrorText here, and other codes go to the base
 * class.
 */
public class DataManager extends ErrorMessages {

    /**
     * Returned by downloadArticle when Article.saveToFile fails, and mapped to the storage error
     * text by getErrorText.
     */
    static final int ERR_CANNOT_CREATE_FILE = -101;

    /**
     * Written only inside the synchronized getInstance; volatile makes the finished object visible
     * to threads that read the field.
     */
    private static volatile DataManager instance = null;
    /**
     * Set by init and handed to the constructor on first getInstance; while it is null,
     * isInitialized reports false.
     */
    private static Context globalContext;
    private static boolean initialized = false;

    /**
     * Application context, used for online checks, request headers and cache file paths, so the
     * singleton never holds an activity.
     */
    private final Context appContext;
    /**
     * Maps articles to Session records whose label is the path of the saved article file.
     */
    private final ArticleCache cache;
    /**
     * Built once and reloaded in place from the "hp" cache file, so every holder of this reference
     * sees refreshed data.
     */
    private final HomeFeed homeFeed;
    /**
     * Screen-dependent part of the article CSS, built once; buildHtml appends the colour rules to
     * it on each call.
     */
    private final String cssTemplate;
    /**
     * The running offline download, or null when none is active or after cancelDownload.
     */
    private DownloadTask asyncTask;
    /**
     * Set when a DownloadTask is constructed and cleared by cancelDownload.
     */
    private boolean busy = false;

    /**
     * Builds the cache and the home feed, then renders the fixed CSS for the current screen width.
     */
    private DataManager(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
        this.cache = new ArticleCache(context);
        this.homeFeed = new HomeFeed();
        // Loads the home feed saved by an earlier refreshHomeCache, so feed data exists before any
        // network call.
        File file = new File(context.getCacheDir(), "hp");
        this.homeFeed.loadFile(file);
        float maxWidth = contentWidth(context);
        // Small screens get font sizes one step smaller for related-article titles and categories.
        int titleFontSize = AppUtils.isSmallScreen(context) ? 11 : 13;
        int categoryFontSize = AppUtils.isSmallScreen(context) ? 10 : 12;
        // [width] and [margin] are placeholders that the chained replace calls at the end fill in;
        // for a content width of 334 every [width] becomes "334.0". The border radius turns the
        // dimension from pixels back to dp (for example 16 px at density 2 gives 8), and the
        // description width subtracts 10 for its 5 px padding on each side.
        this.cssTemplate = ("iframe, object, embed {width:[width]!important;min-width:[width]!important;max-width:[width]!important;border:0;}"
                + "img {max-width:[width]!important;height:auto}"
                + ".placeholder img {height:inherit}"
                + "h1, h2, h3, h4, h5, h6 {line-height:140%}"
                + "h2 {line-height:140%;font-size:14pt}"
                + "body {margin:0 [margin] 5 [margin];font-family:'sans-serif';font-size:12pt;line-height:160%;word-wrap:break-word;}"
                + ".related-title {overflow:hidden;text-overflow:ellipsis;display: -webkit-box;-webkit-line-clamp:"
                        + context.getResources().getInteger(R.integer.article_related_title_max_lines)
                        +";-webkit-box-orient:vertical;font-family:'sans-serif';font-size:"+titleFontSize+"pt;font-style:normal;line-height:136%;}"
                + ".related-category {font-family:'sans-serif';font-size:"+categoryFontSize+"pt;font-style:normal;font-weight:bold;}"
                + ".premium-tag {border-radius:32px;box-shadow: 0 2px 4px 0 rgba(0, 0, 0, 0.25);overflow:hidden;}"
                + ".description {padding: 5px 5px 5px 5px;width:"+(maxWidth-10)+"px;font-size:80%;line-height:140%}"
                + ".description,.description b,.description strong,.description i,.description em {font-style:normal;font-weight:normal}"
                + "a .description {text-decoration:none;display:inline-block;}"
                + "table caption {padding:[margin] 0 [margin] 0;font-weight:bold;}"
                + "table {max-width:[width]!important;width:[width]!important;padding:[margin];border-collapse: collapse;font-size:80%;line-height:150%;}"
                + "table td, th {text-align: left;padding: 8px;}"
                + "table thead {font-weight:bold;}"
                + ".plus-minus ul {list-style-type: none;padding: 0;margin: 0;}" +
                ".plus-minus .list {gap: 4px 0;counter-reset: order;flex-direction: column;margin: 0;padding-left: 0;list-style: none;display: flex;}" +
                ".plus-minus .list__item {counter-increment: order;color: inherit;align-items: flex-start;display: flex;}" +
                ".plus-minus .list--icon svg {flex: none;}" +
                ".list--icon .list__item {gap: 4px;}"
                + ".infogram-embed {width:[width]px!important;max-width:[width]px!important;}"
                + ".cardview, .cardview-margin, .image-in-article, .content-box, table,.splayerContainer {box-shadow: 0 2px 4px 0 rgba(0, 0, 0, 0.25);"
                + "border-radius:" + ((int)(context.getResources().getDimension(R.dimen.average_corner_radius) / context.getResources().getDisplayMetrics().density)) + "px;overflow:hidden;}"
                + ".content-box {padding:[margin] [margin] 0 [margin];}"
                + ".content-box img {position:relative;width:100%!important;height:auto;}"
                + ".content-box table {position:relative;max-width:100%!important;}"
                + ".embed-lock-button {background-color:#"+colorHex(R.color.theme_red, context)+";border: none;color: white;padding: 8px 16px;text-align: center;"
                + "text-decoration: none;display: inline-block;font-family:'sans-serif';font-size: 16px;border-radius: 5px;box-shadow: 0 2px 4px 0 rgba(0, 0, 0, 0.25);}"
                + ".embed-lock-container {margin: 0;position: absolute;top: 50%;left: 50%;transform: translate(-50%, -50%);}"
                + ".center {text-align:center;color:white}"
                + "#piano-zamek-za-registraci-custom {display:none}")
                .replace("[width]", Float.toString(maxWidth))
                .replace("[margin]", Integer.toString(13));
    }

    /**
     * Order matters: DataUtil is prepared first, then the context and flag are stored, and only
     * then does getInstance run, because getInstance calls ensureInitialized and would throw
     * otherwise.
     */
    public static void init(Application application) {
        DataUtil.init(application);
        DataManager.globalContext = application.getApplicationContext();
        DataManager.initialized = true;
        getInstance();
    }

    /**
     * Both the flag and the stored context must be set for the manager to count as ready.
     */
    public static synchronized boolean isInitialized() {
        return initialized && globalContext != null;
    }

    /**
     * Offline sync in two phases. doInBackground refreshes the home feed and the unselected
     * categories and builds a list of articles with duplicates removed. onPostExecute then starts
     * one ArticleDownloadTask per article on a private pool, and each worker reports to
     * onArticleResult, which counts successes until the bar reaches 100. Progress runs from 0 to
     * 100 and is shared by notification id 1 and the activity's sync indicator. The activity is
     * held weakly and can be swapped with setActivity.
     */
    public static class DownloadTask extends BackgroundTask {

        private final WeakReference<Context> contextRef;
        private WeakReference<MainActivity> activityRef;
        private final long startTime;

        /**
         * Read by the pool threads, hence volatile; cleared by stopTask or by the first failed
         * article, and every stage checks it before doing more work.
         */
        private volatile boolean running = true;
        /**
         * Last value passed to updateProgress; attach uses it to redraw the notification.
         */
        private int progress = 0;
        /**
         * Part of the 0 to 100 bar used by the feed phase; the article phase fills the rest.
         */
        private int maxProgress;
        /**
         * Keyed by article id; holds an image URL from a duplicate entry that differs from the
         * kept entry, so that image is downloaded too.
         */
        private final SparseArray<String> extraImageUrls = new SparseArray<>();
        private ArrayList<Article> articles;
        /**
         * Counts only workers that returned 0; when it reaches the article count, the sync
         * finishes.
         */
        private int completed = 0;
        /**
         * Created in onPreExecute and shut down after the last success or the first failure.
         */
        private ThreadPoolExecutor executor;
        /**
         * Set by attach; while false, progress is shown only in the activity and notification id 1
         * is not updated.
         */
        private boolean notifyEnabled = false;

        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;

        /**
         * Marks the manager busy and resets the activity's indicator before any work starts, so
         * isBusy is already true when startOfflineDownload submits the task.
         */
        DownloadTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            this.contextRef = new WeakReference<>(activity.getApplicationContext());
            this.activityRef = new WeakReference<>(activity);
            this.startTime = System.currentTimeMillis();
            DataManager.getInstance().setBusy(true);
            activity.updateSyncIndicator();
            activity.setSyncProgress(0, false);
            AppUtils.showToast(R.string.download_start, activity);
        }

        /**
         * Cancels the background phase and clears running, so workers stop at their next check,
         * then removes the progress notification. cancelDownload calls this.
         */
        public void stopTask() {
            super.cancel(true);
            running = false;
            notificationManager.cancel(1);
        }

        /**
         * Runs off the main thread. Each UI change is posted with runOnUiThread, and a cleared
         * running flag ends the phase with -1.
         */
        protected Integer loadInBackground(Void... params) {
            // Taken before the refresh: refreshHomeCache reloads this same HomeFeed object, so the
            // reference sees the new categories and top news.
            HomeFeed homeFeed = DataManager.getInstance().getHomeFeed();
            DataManager.getInstance().refreshHomeCache(true);
            MainActivity activity = activityRef.get();
            if (AppUtils.isActivityAlive(activity)) {
                activity.runOnUiThread(() -> {
                    activity.refreshHomeFragment();
                    activity.onDataReady();
                });
            }
            // 2 of 100 marks the finished home-feed refresh.
            updateProgress(2);
            if (!running) {
                return -1;
            }
            ArrayList<Album> categories = DataManager.getInstance().getHomeFeed().getCategories();
            // Collects articles from every category fetched in the loop, in category order.
            ArrayList categoryArticles = new ArrayList<>();
            for (int i=0; i<categories.size(); i++) {
                Album category = categories.get(i);
                // Selected categories are not fetched here; their current items still enter the
                // article list below.
                if (!category.isSelected()) {
                    ArrayList<Article> moreArticles = new ArrayList<>();
                    DataManager.getInstance().loadCategory(category, true, moreArticles);
                    categoryArticles.addAll(moreArticles);
                    MainActivity mainActivity = activityRef.get();
                    // Tab position of this category: 1 plus the unselected categories before it.
                    // For categories [selected, unselected, unselected], i = 2 gives 1 + 1 = 2.
                    int index = 1 + (int) categories.subList(0, i).stream().filter(c -> !c.isSelected()).count();
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(() -> {
                            // The items are assigned on the UI thread, together with the fragment
                            // refresh that shows them.
                            category.setItems(moreArticles);
                            mainActivity.refreshFragmentAt(index);
                            mainActivity.refreshHomeFragment();
                        });
                    }
                }
                // Two points per category: i = 0 leaves the bar at 2, and i = 3 gives 8.
                updateProgress(2 + i * 2);
                if (!running) {
                    return -1;
                }
            }
            if (activityRef.get() != null) {
                activityRef.get().runOnUiThread(DownloadTask::noop);
            }
            // Merge order is top news, then each category's items, then the fetched category
            // articles; the first occurrence of an id wins.
            ArrayList<Article> moreArticles = new ArrayList<>();
            if (homeFeed.getTopNews() != null) {
                moreArticles.addAll(homeFeed.getTopNews());
            }
            for (Album category : categories) {
                moreArticles.addAll(category.getItems());
            }
            moreArticles.addAll(categoryArticles);
            articles = new ArrayList<>();
            // Quadratic check by article id. A later copy with a non-empty, different image URL is
            // recorded in extraImageUrls, and a later put for the same id overwrites an earlier
            // one.
            for (Article article : moreArticles) {
                boolean exists = false;
                for (Article existing : articles) {
                    if (article.getArticleId() == existing.getArticleId()) {
                        exists = true;
                        String url = article.getImageUrl();
                        if (!TextUtils.isEmpty(url) && !url.equals(existing.getImageUrl())) {
                            extraImageUrls.put(article.getArticleId(), url);
                        }
                        break;
                    }
                }
                if (!exists) {
                    articles.add(article);
                }
            }
            // For 5 visible categories, maxProgress is 12, leaving 88 points for the per-article
            // phase.
            maxProgress = 2 + homeFeed.countVisibleCategories() * 2;
            return 0;
        }

        private static void noop() { }

        /**
         * Stores the value, and while running pushes it to the notification (if enabled) and to
         * the activity on its UI thread. It is called both from the background phase and from
         * onArticleResult.
         */
        private void updateProgress(int newProgress) {
            progress = newProgress;
            if (running) {
                if (notifyEnabled) {
                    notificationBuilder.setProgress(100, newProgress, false);
                    notificationManager.notify(1, notificationBuilder.build());
                }
                MainActivity activity = activityRef.get();
                if (AppUtils.isActivityAlive(activity)) {
                    activity.runOnUiThread(() -> activity.setSyncProgress(newProgress, true));
                }
            }
        }

        int getProgress() {
            return progress;
        }

        /**
         * Any result other than 0 from the feed phase only removes the progress notification;
         * otherwise one worker per article goes to the private executor.
         */
        protected void finishLoad(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                for (int i=0; i<articles.size(); i++) {
                    Article article = articles.get(i);
                    // get returns null for articles with no extra image, and the worker then skips
                    // that download.
                    String url = extraImageUrls.get(article.getArticleId());
                    (new ArticleDownloadTask(article, url)).executeOnExecutor(executor);
                }
                // With no articles no worker reports back, so the download ends here.
                Context context = contextRef.get();
                if (articles.isEmpty() && context != null) {
                    onFinished(context);
                }
            } else {
                notificationManager.cancel(1);
            }
        }

        /**
         * Called once per worker. Progress is maxProgress plus the article share in integer
         * arithmetic; with maxProgress 12, 44 articles and 11 done, that is 12 + 88 * 11 / 44 =
         * 34.
         */
        private void onArticleResult(Article article, int result) {
            if (result == 0) {
                completed++;
                updateProgress(maxProgress + (100 - maxProgress) * completed / articles.size());
                // The last success shuts the pool, shows 100 and posts onFinished 1250 ms later on
                // the main looper.
                if (completed == articles.size()) {
                    executor.shutdown();
                    updateProgress(100);
                    Context context = contextRef.get();
                    if (context != null) {
                        new Handler(Looper.getMainLooper()).postDelayed(() -> onFinished(context), 1250);
                    }
                }
            } else {
                // Only the first failure is handled: it clears running, so later results
                // (including the -1 from workers that stopped) fall through silently.
                if (running) {
                    running = false;
                    executor.shutdown();
                    Context context = contextRef.get();
                    if (context != null) {
                        // Stops and detaches this task through the manager; that clears busy and
                        // removes the progress notification before the error is shown.
                        DataManager.getInstance().cancelDownload();
                        String errorText = context.getString(R.string.error_loading_article, DataManager.getErrorText(result, context), result);
                        String errorTitle = context.getString(R.string.status_error);
                        // -3 comes from loadArticle when the device is offline, and gets its own
                        // message in place of the generic code text.
                        if (result == -3) {
                            errorText = context.getString(R.string.error_loading_offline);
                        }
                        // With notifications on, the progress notification becomes a dismissible
                        // warning that opens MainActivity; otherwise a dialog is shown, but only
                        // if the activity is still alive.
                        if (notifyEnabled) {
                            Intent notificationIntent = new Intent(context, MainActivity.class);
                            PendingIntent intent = AppUtils.createPendingIntent(context, 0,
                                    notificationIntent, 0);
                            notificationBuilder.setContentTitle(errorTitle).setContentText(errorText).setSmallIcon(android.R.drawable.stat_sys_warning).setStyle(new NotificationCompat.BigTextStyle().bigText(errorText)).setContentIntent(intent).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
                            notificationManager.notify(1, notificationBuilder.build());
                        }
                        MainActivity activity = activityRef.get();
                        if (AppUtils.isActivityAlive(activity)) {
                            activity.updateSyncIndicator();
                            if (!notifyEnabled) {
                                notificationManager.cancel(1);
                                UiHelper.showSimpleDialog(errorTitle, errorText, activity);
                            }
                        }
                    }
                }
            }
        }

        /**
         * cancelDownload runs first and removes notification id 1 through stopTask; only after
         * that is the "done" notification posted under the same id, so it is not cancelled again.
         */
        private void onFinished(Context context) {
            DataManager.getInstance().cancelDownload();
            MainActivity activity = activityRef.get();
            if (AppUtils.isActivityAlive(activity)) {
                activity.updateSyncIndicator();
                AppUtils.showToast(R.string.download_done, activity);
            }
            if (notifyEnabled) {
                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent intent = AppUtils.createPendingIntent(context, 0, notificationIntent, 0);
                notificationBuilder.setContentText(context.getString(R.string.download_done)).setSmallIcon(R.drawable.ic_offline).setContentIntent(intent).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
                notificationBuilder.setColor(ContextCompat.getColor(context, R.color.theme_red));
                notificationManager.notify(1, notificationBuilder.build());
            }
        }

        /**
         * Ignored once the task is cancelled. With notify true, it immediately posts the current
         * progress through the given activity's manager, using the builder prepared in
         * onPreExecute.
         */
        public void attach(Activity activity, boolean notify) {
            if (!isCancelled()) {
                notifyEnabled = notify;
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null && notify) {
                    notificationBuilder.setProgress(100, getProgress(), false);
                    manager.notify(1, notificationBuilder.build());
                }
            }
        }

        /**
         * Lets a recreated activity receive progress and refresh callbacks; the old one is simply
         * dropped.
         */
        public void setActivity(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Bridges the untyped BackgroundTask callback to the typed feed phase.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((Void[]) objects);
        }

        /**
         * Bridges the untyped result to finishLoad.
         */
        @Override
        protected void onPostExecute(Object o) {
            finishLoad((Integer) o);
        }

        /**
         * Runs before the feed phase. It creates the low-importance "low" channel, an ongoing
         * progress builder and the article pool; if the context is gone, none of these is created.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = contextRef.get();
            if (context != null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelName = context.getString(R.string.notification_channel);
                NotificationChannel channel = new NotificationChannel("low", channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
                Intent notificationIntent = new Intent(context, MainActivity.class);
                PendingIntent intent = AppUtils.createPendingIntent(context, 0, notificationIntent, 0);
                notificationBuilder = new NotificationCompat.Builder(context, "low");
                notificationBuilder
                        .setContentTitle(context.getString(R.string.feed_offline))
                        .setContentText(context.getString(R.string.download_start))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentIntent(intent).setOngoing(true)
                        .setProgress(100, 0, false);
                if (notifyEnabled) {
                    notificationManager.notify(1, notificationBuilder.build());
                }
                // Fixed pool of twice the core count with an unbounded queue; 4 cores give 8
                // threads, and extra articles wait in the queue.
                int cpus = Runtime.getRuntime().availableProcessors();
                executor = new ThreadPoolExecutor(2*cpus, 2*cpus, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
            }
        }

        /**
         * Downloads one article and up to three of its images; inner class, so it reads the outer
         * running flag and reports through onArticleResult.
         */
        private class ArticleDownloadTask extends BackgroundTask {

            private final Article article;
            private final String imageUrl;

            ArticleDownloadTask(Article article, String previewUrl) {
                this.article = article;
                this.imageUrl = previewUrl;
            }

            /**
             * Returns the loadArticle status, or -1 once running is cleared or the context is
             * gone. Image downloads do not change the result.
             */
            protected Integer downloadInBackground(Void... params) {
                int result;
                Context context = DownloadTask.this.contextRef.get();
                if (context == null || !running) {
                    return -1;
                }
                // An article that already has body text counts as done without a network call.
                // After each load the content is cleared, and only the metadata read below is
                // used.
                if (TextUtils.isEmpty(article.getBodyText())) {
                    result = DataManager.getInstance().loadArticle(article, false, context);
                    article.clearContent();
                } else {
                    result = 0;
                }
                // A failed first load is retried with a version check, which forces a fresh
                // download; offline (-3) and stopped tasks are not retried.
                if (result != 0 && result != -3 && running) {
                    result = DataManager.getInstance().loadArticle(article, true, context);
                    article.clearContent();
                }
                // Full image, thumbnail, then the extra URL from a duplicate entry. Each is
                // skipped when empty or already on disk, and running is checked before each one so
                // a stop takes effect between images.
                String full = article.getImageUrl();
                String preview = article.getThumbnailUrl();
                if (result == 0) {
                    if (running) {
                        if (!TextUtils.isEmpty(full) && !ImageLoader.isOnDisk(full)) {
                            ImageLoader.downloadBitmapNoSize(full);
                        }
                    } else {
                        return -1;
                    }
                    if (running) {
                        if (!TextUtils.isEmpty(preview) && !ImageLoader.isOnDisk(preview)) {
                            ImageLoader.downloadBitmapNoSize(preview);
                        }
                    } else {
                        return -1;
                    }
                    if (running) {
                        if (!TextUtils.isEmpty(imageUrl) && !ImageLoader.isOnDisk(imageUrl)) {
                            ImageLoader.downloadBitmapNoSize(imageUrl);
                        }
                    } else {
                        return -1;
                    }
                    if (!running) {
                        return -1;
                    }
                }
                return result;
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                return downloadInBackground((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                onArticleLoaded((Integer) o);
            }

            /**
             * Forwards the result to the outer task.
             */
            protected void onArticleLoaded(Integer result) {
                super.onPostExecute(result);
                DownloadTask.this.onArticleResult(article, result);
            }
        }
    }

    /**
     * Replaces each marker of the form <!--cnc-article:ID--> with a card that links to
     * "cnc-article:ID", built from the matching linked article. An unknown ID becomes a plain link
     * paragraph.
     */
    private void embedRelatedArticles(Article article, Context context) {
        String html = article.getBodyText();
        if (!TextUtils.isEmpty(html)) {
            float maxWidth = contentWidth(context);
            float margin = 13;
            // Image width is about half the content width on small screens and about a third
            // otherwise. With content width 340 on a large screen: (340 - 6.5) / 3.025 = 110,
            // height 110 * 170 / 280 = 66, shift 123 and title width 217.
            int width = (int)((maxWidth - margin / 2) / (AppUtils.isSmallScreen(context) ? 2f : 3.025f));
            int height = width * 170 / 280;
            float shift = (width + margin);
            float divWidth = (maxWidth - width - margin);
            int pos = 0;
            while (pos < html.length()) {
                int p = html.indexOf("<!--cnc-article:", pos);
                if (p < 0) {
                    break;
                }
                // pos moves past "-->", and the ID is whatever lies between the 16-character
                // prefix and that end, so "<!--cnc-article:42-->" yields "42".
                pos = html.indexOf("-->", p) + 3;
                String matchedTag = html.substring(p, pos);
                String before = html.substring(0, p);
                String after = html.substring(pos);
                String idString = matchedTag.substring(16, matchedTag.length() - 3);
                Article rel = article.findLinkedArticle(idString);
                if (rel == null) {
                    html = before + "<p><a href=\"" +"https://www.news-portal.example/clanek/" + idString + "\">" + "Odkaz na článek" + "</a></p>" + after;
                    // The scan resumes at the start of the inserted paragraph, which holds no
                    // marker. In the linked branch it resumes at the old end offset, which falls
                    // inside the longer replacement card.
                    pos = p;
                } else {
                    String replacement = "<div class=\"div-article\" style=\"margin-left:-13;margin-right:-13\">"
                            + "<a href=\"cnc-article:" + idString + "\" style=\"display:block;text-decoration:none;\">" + "<div class=\"related-article\" style=\"display:block;width:"+maxWidth+"px;padding-top:[margin_2];padding-bottom:[margin_2];min-height:[image_h];margin-left:13;\">"
                             + "<div class=\"cardview-margin\" style=\"position:relative;width:[image_w];height:[image_h];max-height:[image_h]\">"
                             + "<div class=\"placeholder\" style=\"position:relative;width:[image_w];height:[image_h];max-height:[image_h]\">"
                             + "<img src=\"" + rel.getImageUrl() + "\" width=\"[image_w]\" height=\"[image_h]\" style=\"top:0;left:0;object-fit:cover;overflow:hidden;min-height:[image_h];max-height:[image_h]\" onerror=\"this.style.visibility='hidden'\"/>";
                    if (rel.isHighlighted()) {
                        replacement += "<div class=\"premium-tag\" style=\"position:absolute;z-index:1;top:8;left:8;overflow:hidden;\"><img src=\"file:///android_asset/premium.png\" width=\"68\" style=\"height:auto\"/></div>";
                    }
                    // The title block is moved up by the image height and right by shift, so it
                    // sits beside the image rather than under it.
                    replacement += "</div></div>"
                             + "<div class=\"related-title\" style=\"position:relative;top:-[image_h];left:"+shift+";width:"+divWidth+";margin-bottom:-[image_h];\">"
                             + "<div class=\"related-category\" style=\"left:0;margin-bottom:2px\">" + rel.getCategoryName() + "</div>"
                             + "<strong>" + rel.getTitle() + "</strong></div>"
                             + "</div></a></div>";
                    // The placeholders take Float text of the int sizes, such as "110.0", and
                    // [margin_2] becomes 6.5.
                    replacement = replacement
                            .replace("[image_w]", Float.toString(width))
                            .replace("[image_h]", Float.toString(height))
                            .replace("[margin_2]", Float.toString(margin / 2));
                    html = before + replacement + after;
                }
            }
            article.setBodyText(html);
        }
    }

    /**
     * Rewrites every iframe in the body. YouTube embeds become a tappable thumbnail card linking
     * to "youtube:ID"; other iframes get their width clamped to the content width and their height
     * scaled by the same ratio.
     */
    private String resizeIframes(String html, Context context) {
        float width = contentWidth(context);
        // 320:180 box; a content width of 340 gives a height of 191.25.
        float height = 180*width/320;
        int infoWidth = 61;
        int infoHeight = 43;
        // Centres the 61x43 play icon in percent: with width 340, (100 - 6100 / 340) / 2 ≈ 41.0 %
        // from the left, and with height 191.25 about 38.8 % from the top.
        float infoLeft = (100 - 100*infoWidth/width)/2;
        float infoTop = (100 - 100*infoHeight/height)/2;
        int pos = 0;
        while (pos < html.length()) {
            int tagStart = html.indexOf("<iframe", pos);
            if (tagStart < 0) {
                break;
            }
            // A tag ends at "</iframe>" or, failing that, at "/>". If neither is found, the html
            // is returned as it stands, with any earlier rewrites kept.
            pos = html.indexOf("</iframe>", tagStart);
            if (pos > 0) {
                pos += 9;
            } else {
                pos = html.indexOf("/>", tagStart);
                if (pos <= 0) {
                    return html;
                }
                pos += 2;
            }
            String matchedTag = html.substring(tagStart, pos);
            String before = html.substring(0, tagStart);
            String after = html.substring(pos);
            int embedStart = matchedTag.indexOf("www.youtube.com/embed/");
            if (embedStart >= 0) {
                int idEnd = matchedTag.indexOf("\"", embedStart);
                // The ID runs from the end of the 22-character prefix to the next quote and is cut
                // to 11 characters, so trailing query text is dropped.
                String videoId = matchedTag.substring(embedStart + 22, idEnd);
                if (videoId.length() > 11) {
                    videoId = videoId.substring(0, 11);
                }
                String youtubeHtml = "<p><div class=\"cardview\" style=\"width:"+width+"px;\"><a href=\"youtube:" + videoId + "\" style=\"position:relative;display:block\">"
                        + "<div class=\"placeholder\" style=\"width:100%;height:"+height+"px\">"
                        + "<img src=\"https://img.youtube.com/vi/"+videoId+"/mqdefault.jpg\" style=\"position:relative;z-index:1;width:100%!important;height:"+height+"!important\" onerror=\"this.style.visibility='hidden'\"/>"
                        + "<img src=\"file:///android_asset/play_yt.png\" width=\""+infoWidth+"\" style=\"position:absolute;z-index:2;left:"+infoLeft+"%;top:"+infoTop+"%;height:"+infoHeight+";\"/></div>"
                        + "</a></div><p>";
                html = before + youtubeHtml + after;
            } else {
                int n = matchedTag.indexOf(" width=\"");
                float w = width;
                if (n > 0) {
                    int d = matchedTag.indexOf('\"', n + 8);
                    String strWidth = matchedTag.substring(n + 8, d);
                    try {
                        // Integer.decode also accepts hex and octal forms; text it cannot parse
                        // keeps w at the content width.
                        w = Integer.decode(strWidth);
                    } catch (Exception e) {
                        // do nothing
                    }
                    if (w == 0) {
                        w = width;
                    }
                    // the declared width is kept unclamped for scaling the height below
                    float shownWidth = w > width ? width : w;
                    matchedTag = matchedTag.substring(0, n+8) + shownWidth + matchedTag.substring(d);
                }
                n = matchedTag.indexOf(" height=\"");
                if (n > 0) {
                    int d = matchedTag.indexOf('\"', n + 9);
                    String strHeight = matchedTag.substring(n + 9, d);
                    int declaredHeight = 0;
                    try {
                        declaredHeight = Integer.decode(strHeight);
                    } catch (Exception e) {
                        // do nothing
                    }
                    // Height becomes declared height times content width over declared width: with
                    // width="640" height="360" and a content width of 340, the tag gets width
                    // 340.0 and height 191.25. Without a width attribute w equals the content
                    // width, so the height is kept.
                    if (declaredHeight > 0) {
                        matchedTag = matchedTag.substring(0, n + 9) + (declaredHeight * width / w) + matchedTag.substring(d);
                    }
                }
                html = before + matchedTag + after;
            }
        }
        return html;
    }

    /**
     * Inserts login-wall overlays after known container markers. The inserted .embed-lock divs are
     * hidden by buildHtml when a user is logged in.
     */
    private void addLockOverlay(Article article, Context context) {
        String html = article.getBodyText();
        if (!TextUtils.isEmpty(html)) {
            // Same 0.65 ratio as the .embed-hidden-login clip height in buildHtml, so the overlay
            // covers exactly the clipped box.
            float height = contentWidth(context)*0.65f;
            String lockDiv = "<div class=\"embed-lock\" style=\"position:absolute;z-index:1;width:"+contentWidth(context)+";height:"+height+";background: linear-gradient(180deg, rgba(0,0,0,0.3) 0%, rgba(0,0,0,0.90) 36%, rgba(0,0,0,1) 100%);\">" +
                    "<div class=\"embed-lock-container\" style=\"margin: 0;padding: 0;width:100%;position:absolute;top:53%;left: 50%;transform: translate(-50%, -50%);\">" +
                    "<div style=\"text-align:center;color:white\"><p><h3 style=\"color:white;line-height:1.6\">"+context.getString(R.string.content_locked_cta)+"</h3></p>" +
                    "<a href=\"https://www.news-portal.example/prihlaseni\" class=\"embed-lock-button\">"+context.getString(R.string.content_locked_image)+"</a></div>" +
                    "</div></div>";
            // Must run before the wall-1 replacement: wall-1's output contains this same opening
            // tag, so the reverse order would add a second overlay.
            html = html.replace("<div class=\"embed-hidden-login\">", "<div class=\"embed-hidden-login\">" + lockDiv);
            html = html.replace("<div class=\"html-box-reg-wall-1\">", "<div class=\"embed-hidden-login\">" + lockDiv);

            lockDiv = "<div class=\"embed-lock\" style=\"position:absolute;z-index:1;width:100%;height:100%\"><div style=\"position:absolute;z-index:1;width:"+contentWidth(context)+";height:180px;background: linear-gradient(180deg, rgba(0,0,0,1) 0%, rgba(0,0,0,0.90) 40%, rgba(0,0,0,0) 100%);\">" +
                    "<div class=\"embed-lock-container\"><div style=\"text-align:center;color:white;margin-top:32px\"><p><h3 style=\"color:white;line-height:1.6\">"+context.getString(R.string.content_locked_cta)+"</h3></p>" +
                    "<a href=\"https://www.news-portal.example/prihlaseni\" class=\"embed-lock-button\">"+context.getString(R.string.content_locked_image)+"</a></div>" +
                    "</div></div></div>";
            // Wall 2 gets a 180 px fading gradient inside a relative container; its class is
            // embed-hidden-login-2, which the height rule in buildHtml does not match.
            html = html.replace("<div class=\"html-box-reg-wall-2\">", "<div class=\"embed-hidden-login-2\" style=\"position:relative\">" + lockDiv);

            lockDiv = "<div class=\"embed-lock\" style=\"position:absolute;z-index:1;width:"+contentWidth(context)+";height:"+height+";\">" +
                    "<div class=\"embed-lock-container\" style=\"margin: 0;padding: 0;width:100%;position:absolute;top:50%;left: 50%;transform: translate(-50%, -50%);\">" +
                    "<div style=\"text-align:center;color:white\">" +
                    "<a href=\"https://www.news-portal.example/prihlaseni\" class=\"embed-lock-button\">"+context.getString(R.string.content_locked_image)+"</a></div>" +
                    "</div></div>";
            // Wall 3 gets only the login button, with no gradient and no call-to-action heading.
            html = html.replace("<div class=\"html-box-reg-wall-3\">", "<div class=\"embed-hidden-login\">" + lockDiv);

            article.setBodyText(html);
        }
    }

    /**
     * Replaces each marker of the form <!--cnc-video:ID--> (created by replaceVideoTags at
     * download time) with a video card linking to "cnc-video:ID", built from the article's
     * matching VideoItem. Markers without an item are removed.
     */
    private void embedVideos(Article article, Context context) {
        String html = article.getBodyText();
        if (!TextUtils.isEmpty(html)) {
            float width = contentWidth(context);
            // 620:400 box; a content width of 310 gives a height of 200.
            float height = 400*width/620;

            int infoWidth = 58;
            int infoHeight = 58;
            // Centres the 58x58 play icon in percent of the card, in the same way as in
            // resizeIframes.
            float infoLeft = (100 - 100*infoWidth/width)/2;
            float infoTop = (100 - 100*infoHeight/height)/2;

            int pos = 0;
            while (pos < html.length()) {
                int p = html.indexOf("<!--cnc-video:", pos);
                if (p < 0) {
                    break;
                }
                pos = html.indexOf("-->", p) + 3;
                String matchedTag = html.substring(p, pos);
                String before = html.substring(0, p);
                String after = html.substring(pos);
                // The ID lies between the 14-character prefix and "-->", so "<!--cnc-video:7-->"
                // yields "7".
                String idString = matchedTag.substring(14, matchedTag.length() - 3);

                VideoItem item = article.findPart(idString);
                if (item != null) {
                    String text = item.getText();
                    boolean empty = TextUtils.isEmpty(text);

                    // Items with text use a different placeholder class, show the text as the link
                    // title and get a description block under the card.
                    String boxClass = "placeholder";
                    if (!empty) {
                        boxClass = "related-placeholder";
                    }

                    String replacement = "<div class=\"cardview-margin\" style=\"width:"+width+"px;height:"+height+"px\">"
                            + "<a href=\"cnc-video:" + idString + "\" style=\"position:relative;display:block\" title=\""+(empty ? context.getString(R.string.info_play_video) : text)+"\">"
                            + "<div class=\""+boxClass+"\" style=\"width:100%;height:"+height+"px\">"
                            + "<img src=\"" + item.getImg() + "\" style=\"position:relative;z-index:1;width:100%!important;height:"+height+"!important;object-fit:cover\" onerror=\"this.style.visibility='hidden'\"/>";
                    if (item.isPaid()) {
                        replacement += "<div class=\"premium-tag\" style=\"position:absolute;z-index:1;top:8;left:8;overflow:hidden;\"><img src=\"file:///android_asset/premium.png\" width=\"68\" style=\"height:auto\"/></div>";
                    }
                    replacement += "<img src=\"file:///android_asset/play.png\" style=\"position:absolute;z-index:2;left:"+infoLeft+"%;top:"+infoTop+"%;width:"+infoWidth+";height:"+infoHeight+"\"/></div>"
                            + "</a>";
                    if (!empty) {
                        replacement += "<div class=\"description\">" + text + "</div>";
                    }
                    replacement += "</div>";
                    html = before + replacement + after;
                } else {
                    html = before + after;
                    // The marker is gone, so the scan resumes at its former start.
                    pos = p;
                }
            }
            article.setBodyText(html);
        }
    }

    /**
     * In dark mode, adds data-theme="dark" right after the class attribute of each embedded tweet
     * blockquote; otherwise, or for null, the input is returned unchanged.
     */
    public static String applyTwitterDarkTheme(String html, Context context) {
        if (html != null && UiHelper.isDarkModeActive(context)) {
            StringBuilder buffer = new StringBuilder(html);
            int pos = 0;
            while (pos < buffer.length()) {
                pos = buffer.indexOf("<blockquote class=\"twitter-tweet\"", pos);
                if (pos < 0) {
                    break;
                }
                // 33 is the length of the searched prefix, so the attribute goes inside the tag
                // just after the class value; the next search starts at the insertion point and
                // does not match the inserted text.
                pos += 33;
                buffer.insert(pos, " data-theme=\"dark\"");
            }
            return buffer.toString();
        }
        return html;
    }

    /**
     * Screen width in dp minus 26 and minus margin_medium as returned by getDimension. On a 1080
     * px screen at density 3 the first part is 360 - 26 = 334.
     */
    private float contentWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels / displayMetrics.density - 26 - context.getResources().getDimension(R.dimen.margin_medium);
    }

    /**
     * Masks off the alpha byte and prints six lower-case hex digits, without "#"; 0xFF1A2B3C gives
     * "1a2b3c".
     */
    public static String colorHex(int colorResId, Context context) {
        int color = (ContextCompat.getColor(context, colorResId) & 0xffffff);
        return String.format("%06x", color);
    }

    /**
     * Request parameters from ApiClient, sent with most calls here; loadReport and
     * loadReportComments send none.
     */
    private Map requestHeaders() {
        return ApiClient.getHeaders(appContext);
    }

    public static String articleUrl(Article article) {
        return "https://www.news-portal.example/clanek/" + article.getArticleId();
    }

    /**
     * Synchronized lazy creation; throws through ensureInitialized if init has not run yet.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            ensureInitialized();
            instance = new DataManager(DataManager.globalContext);
        }
        return instance;
    }

    /**
     * Codes -100 to -104 belong to this class; any other code, including the -106 and -107 forum
     * results, goes to the base class.
     */
    public static String getErrorText(int result, Context context) {
        switch(result) {
            case -104:
                return context.getString(R.string.error_server_response);
            case -103:
                return context.getString(R.string.error_request_failed);
            case -102:
                return context.getString(R.string.error_article_not_found);
            case ERR_CANNOT_CREATE_FILE:
                return context.getString(R.string.error_storage);
            case -100:
                return context.getString(R.string.error_account_not_found);
            default:
                return ErrorMessages.getErrorText(result, context);
        }
    }

    /**
     * Throws NullPointerException with a setup message rather than returning; callers rely on the
     * throw.
     */
    static void ensureInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("DataManager not initialized, make sure to call DataManager.initApp first!");
        }
    }

    /**
     * Shared by the four forum write calls. A transport failure returns its code; a JSON status of
     * "success" gives 0; the two known descriptions give -106 and -107 (case ignored); any other
     * description gives -100; no JSON gives -103; and a parsing exception gives -4.
     */
    private int submitForumRequest(String link) {
        ApiResult result = DataUtil.request(link).withParams(requestHeaders()).toJsonObject();
        if (!result.isSuccess()) {
            return result.getCode();
        }
        try {
            JSONObject obj = result.getJson();
            if (obj != null) {
                if (obj.optString("status").equals("success")) {
                    return 0;
                }
                String descr = obj.optString("description");
                if (descr.equalsIgnoreCase("Message too short.")) {
                    return -106;
                }
                if (descr.equalsIgnoreCase("Message is already reported.")) {
                    return -107;
                }
                return -100;
            }
            return -103;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * The constructor marks the manager busy and updates the activity; the feed phase then runs on
     * the default executor, while the articles run later on the task's own pool.
     */
    public void startOfflineDownload(MainActivity activity) {
        this.asyncTask = new DownloadTask(activity);
        this.asyncTask.executeOnExecutor(BackgroundTask.DEFAULT_EXECUTOR);
    }

    /**
     * Converts inline tags of the form [cnc-video:ID] into the comment marker that embedVideos
     * expands, so "[cnc-video:77]" becomes "<!--cnc-video:77-->". The scan resumes at the old end
     * offset, which falls inside the longer marker.
     */
    private String replaceVideoTags(String html) {
        int pos = 0;
        while (pos < html.length()) {
            int p = html.indexOf("[cnc-video:", pos);
            if (p < 0) {
                break;
            }
            pos = html.indexOf("]", p) + 1;
            String matchedTag = html.substring(p, pos);
            String before = html.substring(0, p);
            String after = html.substring(pos);
            String idString = matchedTag.substring(11, matchedTag.length() - 1);
            html = before + "<!--cnc-video:" + idString + "-->" + after;
        }
        return html;
    }

    public ArticleCache getCache() {
        return this.cache;
    }

    /**
     * Fetches metadata JSON and body HTML, saves the article to a file and registers a Session.
     * Returns 0, -3 offline, the body request's code, ERR_CANNOT_CREATE_FILE, or -2 when the
     * metadata is missing or anything throws.
     */
    private int downloadArticle(Article article, boolean ignoreTimestamp, Context context) {
        long now = System.currentTimeMillis();
        try {
            String metaLink = "https://www.news-portal.example/app_export/difflayout/mobilapp2/clanek/" + article.getArticleId();
            String bodyLink = "https://www.news-portal.example/app_export/difflayout/mobilapp2body/clanek/" + article.getArticleId();
            // The same query flag goes on both requests; loadArticle sets it only for its retry
            // after a lock mismatch.
            if (ignoreTimestamp) {
                metaLink += "?__log";
                bodyLink += "?__log";
            }

            if (!AppUtils.isOnline(context)) {
                return -3;
            }
            ApiResult request = DataUtil.request(metaLink).withParams(requestHeaders()).toJsonObject();
            JSONObject data = request.getJson();
            if (data != null) {
                // Title, perex, flags, rating and category keep their current values when absent;
                // the other fields are overwritten with empty or zero defaults.
                article.setTitle(data.optString("title", article.getTitle()));
                article.setPerex(data.optString("perex", article.getPerex()));
                article.setAuthor(data.optString("author"));
                article.setFlags(data.optInt("flag", article.getFlags()));
                article.setVotes(data.optInt("rating", article.getVotes()));
                article.setDefaultPartId(data.optInt("topvideo"));
                article.setUrl(data.optString("topvideo_url"));
                article.setFooterNote(data.optString("lock_text"));
                article.setCommentCount(data.optInt("forum"));
                article.setReplyCount(data.optInt("forumCount"));
                article.setCategoryName(data.optString("catname", article.getCategoryName()));
                // A thumbnail that is already set is kept; otherwise the "image" field is used,
                // then the main image URL. An SVG or the literal text "null" is cleared.
                if (TextUtils.isEmpty(article.getThumbnailUrl())) {
                    article.setThumbnailUrl(data.optString("image"));
                    if (TextUtils.isEmpty(article.getThumbnailUrl())) {
                        article.setThumbnailUrl(article.getImageUrl());
                    }
                }
                String url = article.getThumbnailUrl();
                if (url != null && (url.endsWith(".svg") || url.equals("null")) ) {
                    article.setThumbnailUrl("");
                }
                long date;

                // Dates arrive in seconds and are stored in milliseconds; a missing or zero value
                // leaves the old date.
                date = data.optLong("date") * 1000L;
                if (date != 0) {
                    article.setDateMillis(date);
                }
                date = data.optLong("lastdate") * 1000L;
                if (date != 0) {
                    article.setLastDateMillis(date);
                }
                date = data.optLong("updated") * 1000L;
                if (date != 0) {
                    article.setUpdatedMillis(date);
                }

                // The gallery may be an array of items or an object; each form is parsed its own
                // way.
                JSONArray gal = data.optJSONArray("gallery");
                if (gal != null) {
                    PhotoAlbum album = new PhotoAlbum(article.getArticleId(), article.getTitle(), gal.length(), 0);
                    album.parseItems(gal);
                    article.setGallery(album);
                } else {
                    article.setGallery(PhotoAlbum.parse(data.optJSONObject("gallery"), article.getTitle()));
                }


                // Each of these arrays replaces the article's list only when present, and entries
                // that parse to null are skipped.
                JSONArray videos = data.optJSONArray("video");
                if (videos != null) {
                    ArrayList list = new ArrayList();
                    for (int i = 0; i < videos.length(); i++) {
                        VideoItem item = VideoItem.parse(videos.getJSONObject(i));
                        if (item != null) {
                            list.add(item);
                        }
                    }
                    article.setParts(list);
                }

                JSONArray related = data.optJSONArray("related");
                if (related != null) {
                    ArrayList list = new ArrayList();
                    for (int i = 0; i < related.length(); i++) {
                        Article sub = Article.fromJson(related.getJSONObject(i));
                        if (sub != null) {
                            list.add(sub);
                        }
                    }
                    article.setSubArticles(list);
                }

                JSONArray linked = data.optJSONArray("linked");
                if (linked != null) {
                    ArrayList list = new ArrayList();
                    for (int i = 0; i < linked.length(); i++) {
                        Article sub = Article.fromJson(linked.getJSONObject(i));
                        if (sub != null) {
                            list.add(sub);
                        }
                    }
                    article.setLinkedArticles(list);
                }

                article.setPoll(Discussion.Topic.parseJson(data.optJSONObject("online")));

                article.updateFromJson(data.optJSONObject("author_profile"));

                JSONArray tags = data.optJSONArray("tag");
                if (tags != null) {
                    ArrayList list = new ArrayList();
                    for (int i = 0; i < tags.length(); i++) {
                        LinkItem item = LinkItem.parse(tags.getJSONObject(i));
                        if (item != null) {
                            list.add(item);
                        }
                    }
                    article.setAttachments(list);
                }

                now = System.currentTimeMillis();
                ApiResult html = DataUtil.request(bodyLink).withParams(requestHeaders()).asString();
                if (html.isFailed()) {
                    return html.getCode();
                }
                String body = html.getText();
                if (body == null) {
                    body = "";
                }

                // The lock marker is checked on the raw body, before the rewrites.
                boolean isRestricted = body.contains("<!--cnc-lock-->");
                body = resizeIframes(body, context);
                body = replaceVideoTags(body);
                article.setBodyText(body);

                // Collects paid parts that have no video URL yet, joined with a trailing comma,
                // for example "12,15,". The URLs are requested only while a subscription is
                // active.
                StringBuilder ids = new StringBuilder();
                ArrayList<VideoItem> parts = article.getParts();
                if (parts != null) {
                    for (VideoItem part : parts) {
                        if (part.isPaid() && !part.hasVideos()) {
                            ids.append(part.getId()).append(",");
                        }
                    }
                }
                String idList = ids.toString();
                if (!TextUtils.isEmpty(idList) && SubscriptionManager.isSubscriptionActive(context)) {
                    JSONObject obj = DataUtil.request("https://www.news-portal.example/embed/0/getVideoUrl?format=json&ids=" + idList)
                            .withParams(requestHeaders()).toJsonObject().getJson();
                    if (obj != null) {
                        Article.applyPartsJson(article, obj);
                    }
                }

                // External cache when configured, otherwise internal; the file is named after the
                // article's id string.
                File cacheDir = context.getCacheDir();
                if (AppUtils.useExternalStorage()) {
                    cacheDir = context.getExternalCacheDir();
                }
                File file = new File(cacheDir, article.getIdString());
                if (!Article.saveToFile(article, file)) {
                    return ERR_CANNOT_CREATE_FILE;
                }
                // The body is cleared once saved; loadArticle reads it back from the file.
                article.setBodyText(null);

                // Marks a highlighted article whose body came back without the lock marker;
                // loadArticle later checks session.isActive() against the subscription state.
                boolean locked = article.isHighlighted() && !isRestricted;
                Session session = new Session(article.getIdString(), file.toString(), System.currentTimeMillis(), article.getLastDateMillis(), locked);
                this.cache.save(session);
                return 0;
            }
        } catch (Exception e) {
            // do nothing
        }
        return -2;
    }

    /**
     * Resets the bookmark flag; returns 0 at once when a body is already loaded and no version
     * check is asked for. Otherwise it decides between the cached file and a new download, then
     * loads the body from the file.
     */
    @SuppressWarnings("UnusedReturnValue")
    public int loadArticle(Article article, boolean checkVersion, Context context) {
        article.setBookmarked(false);
        if (article.getBodyText() != null && !checkVersion) {
            return 0;
        }
        Session session = cache.getByArticle(article);
        boolean wasSaved = false;
        boolean wasLocked = false;
        boolean outdated = false;
        if (session != null) {
            // Remembered so that a new download of a saved article is moved back into saved
            // storage below.
            wasSaved = session.isFlagged();
            Date old = new Date(session.getExpiry());
            Date updated = new Date(article.getLastDateMillis());
            // Out of date when the article's last date is later than the date kept in the session.
            outdated = updated.after(old);
            // For highlighted articles, a session whose active state disagrees with the current
            // subscription forces a new download.
            if (article.isHighlighted()) {
                if (!session.isActive() && SubscriptionManager.isSubscriptionActive(context)) {
                    checkVersion = true;
                }
                if (session.isActive() && !SubscriptionManager.isSubscriptionActive(context)) {
                    checkVersion = true;
                }
            }
            File file = new File(session.getLabel());
            if (!file.exists()) {
                checkVersion = true;
            }
        }
        // When offline, an outdated copy is kept and shown; online, it is dropped, which leads to
        // a download below.
        if (outdated && AppUtils.isOnline(context)) {
            if (session != null) {
                this.cache.remove(session);
                session = null;
            }
        }
        // A version check needs the network and returns -3 offline, even when a cached file
        // exists.
        if (checkVersion) {
            if (!AppUtils.isOnline(context)) {
                return -3;
            }
            if (session != null) {
                this.cache.remove(session);
            }
            session = null;
        }
        if (session == null) {
            int status = downloadArticle(article, false, context);
            // Success is judged by whether a session now exists; without one, the download status
            // is returned.
            session = cache.getByArticle(article);
            if (session == null) {
                return status;
            }
            // Subscribed but still locked after download: the event is logged to analytics and
            // Crashlytics, and the article is fetched once more with the query flag set.
            if (article.isHighlighted() && SubscriptionManager.isSubscriptionActive(context) && !session.isActive()) {
                Bundle bundle = AnalyticsTracker.articleBundle(article);
                bundle.putString("error_type", "1");
                AnalyticsTracker.logEvent("article_dataError", bundle);

                RuntimeException lockError = new RuntimeException("Article lock error: " + article.getArticleId());
                FirebaseCrashlytics.getInstance().recordException(lockError);
                status = downloadArticle(article, true, context);
                session = cache.getByArticle(article);
                if (session == null) {
                    return status;
                }
            }
        }
        // Moves the file into saved storage again; -103 if the session disappeared.
        if (wasSaved) {
            saveToFiles(article, context);
            session = cache.getByArticle(article);
            if (session == null) {
                return -103;
            }
        }
        // -2 if the file cannot be read. Locked means highlighted with an active subscription at
        // load time.
        if (Article.loadFromFile(article, new File(session.getLabel()))) {
            wasLocked = article.isHighlighted() && SubscriptionManager.isSubscriptionActive(context);
            article.setLocked(wasLocked);
            article.setSticky(AppUtils.containsSticky(article.getBodyText()));
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Returns -3 offline, the value of meta.update for parsed JSON, the request code otherwise, or
     * -2 on an exception.
     */
    public int loadGallery(PhotoAlbum meta) {
        if (!AppUtils.isOnline(appContext)) {
            return -3;
        }
        try {
            ApiResult result = DataUtil.request("https://www.news-portal.example/app_export/difflayout/mobilapp/galerie/" + meta.getId())
                    .withParams(requestHeaders()).toJsonObject();
            JSONObject json = result.getJson();
            if (json != null) {
                return meta.update(json);
            } else {
                return result.getCode();
            }
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * True only when a session exists and reports isFlagged; a plain cache entry counts as not
     * cached.
     */
    public boolean isCached(Article article) {
        Session session = cache.getByArticle(article);
        return session != null && session.isFlagged();
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Moves the saved file back into the cache directory and stamps the current time. If the
     * rename fails, the session is left unchanged.
     */
    public void moveToCache(Article article, Context context) {
        Session session = cache.getByArticle(article);
        if (session != null) {
            File dir = context.getCacheDir();
            if (AppUtils.useExternalStorage()) {
                dir = context.getExternalCacheDir();
            }
            try {
                File dst = new File(dir, session.getKey());
                File src = new File(session.getLabel());
                if (src.renameTo(dst)) {
                    session.setLabel(dst.toString());
                    session.setTimestamp(System.currentTimeMillis());
                    cache.save(session);
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * The reason is URL-encoded as UTF-8; an encoding exception returns -2.
     */
    @SuppressWarnings("SameParameterValue")
    public int reportComment(int threadId, int postId, String reason) {
        try {
            return submitForumRequest(
                    "https://www.news-portal.example/app_export/forum/report/1/" + threadId
                            + "?idMessage=" + postId
                            + "&reason=" + URLEncoder.encode(reason, "utf-8"));
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Builds an article from the id alone. The load status is ignored; the result is whether
     * saveToFiles could move a file, so false when no session exists afterwards.
     */
    public boolean ensureArticleCached(int articleId, Context context) {
        Article article = new Article(articleId);
        if (isCached(article)) {
            return true;
        }
        loadArticle(article, false, context);
        return saveToFiles(article, context);
    }

    /**
     * Moves the cached file into the "sav" folder of the files directory, external when
     * configured, and stores the new absolute path. mkdir creates only that one level.
     */
    public boolean saveToFiles(Article article, Context context) {
        Session session = cache.getByArticle(article);
        if (session != null) {
            File dir;
            if (AppUtils.useExternalStorage()) {
                dir = new File(context.getExternalFilesDir(null), "sav");
            } else {
                dir = new File(context.getFilesDir(), "sav");
            }
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    return false;
                }
            }
            try {
                File dst = new File(dir, session.getKey());
                File src = new File(session.getLabel());
                // A failed rename leaves the file and session unchanged and returns false.
                if (!src.renameTo(dst)) {
                    return false;
                }
                session.setLabel(dst.getAbsolutePath());
                // Saved entries carry a timestamp of 1 rather than a real time.
                session.setTimestamp(1);
                cache.save(session);
                return true;
            } catch (Exception e) {
                // do nothing
            }
        }
        return false;
    }

    public int rateComment(int threadId, int postId, int vote) {
        return submitForumRequest(
                "https://www.news-portal.example/app_export/forum/setrating/1/" + threadId
                        + "?idMessage=" + postId
                        + "&vote=" + vote);
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * With updateCache, the gzip file "c" plus the category id is downloaded first; the articles
     * are always read from that file. Articles without a category name get the category title
     * upper-cased in the default locale.
     */
    public int loadCategory(Album category, boolean updateCache, ArrayList output) {
        long now = System.currentTimeMillis();
        String link1 = "https://www.news-portal.example/app_export/difflayout/mobilapp/kategorie/" + category.getId();
        File outFile = new File(appContext.getCacheDir(), "c" + category.getId());
        // Stays at -1 when updateCache is false, so that call returns -1 even when articles were
        // added from the old file.
        ApiResult request = ApiResult.fromCode(-1);
        if (updateCache) {
            request = DataUtil.request(link1).withParams(requestHeaders()).toGzipFile(outFile);
        }
        try {
            ApiResult fileResult = DataUtil.fromFile(outFile).readAsJsonObject();
            JSONObject json = fileResult.getJson();
            if (json != null) {
                json.optString("id");
                json.optString("name");
                JSONArray art = json.getJSONArray("articles");
                for (int i=0; i<art.length(); i++) {
                    Article article = Article.fromJson(art.getJSONObject(i));
                    if (article != null) {
                        if (TextUtils.isEmpty(article.getCategoryName())) {
                            article.setCategoryName(category.getTitle().toUpperCase(Locale.getDefault()));
                        }
                        output.add(article);
                    }
                }
            } else if (request.isSuccess()) {
                request = fileResult;
            }
        } catch (Exception e) {
            return -4;
        }
        return request.getCode();
    }

    /**
     * Same status handling as submitForumRequest, except that a successful response is loaded into
     * the thread.
     */
    public int loadThread(PostList thread) {
        ApiResult request = DataUtil.request("https://www.news-portal.example/app_export/forum/showthread/1/" + thread.getId())
                .withParams(requestHeaders()).toJsonObject();
        if (!request.isSuccess()) {
            return request.getCode();
        }
        try {
            JSONObject obj = request.getJson();
            if (obj != null) {
                if (obj.optString("status").equals("success")) {
                    thread.loadFrom(obj);
                    return 0;
                } else {
                    return -100;
                }
            }
            return -103;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Sent without request headers. Filters come from "commentator" and options from "flag", and
     * both lists are set even when empty. With no JSON: the request code on transport failure,
     * else -4; -2 on an exception.
     */
    public int loadReport(Discussion report) {
        try {
            String link = "https://www.news-portal.example/kategorie/8600?online-report=" + report.getId();
            ApiResult request = DataUtil.request(link).toJsonObject();
            JSONObject obj = request.getJson();
            if (obj != null) {
                report.setTitle(obj.optString("title", report.getTitle()));

                ArrayList filters = new ArrayList();
                JSONArray com = obj.optJSONArray("commentator");
                if (com != null) {
                    for (int i = 0; i < com.length(); i++) {
                        Discussion.Filter filter = Discussion.Filter.parseJson(com.getJSONObject(i));
                        if (filter != null) {
                            filters.add(filter);
                        }
                    }
                }
                report.setFilters(filters);

                ArrayList options = new ArrayList();
                JSONArray flag = obj.optJSONArray("flag");
                if (flag != null) {
                    for (int i = 0; i < flag.length(); i++) {
                        Discussion.Option option = Discussion.Option.parseJson(flag.getJSONObject(i));
                        if (option != null) {
                            options.add(option);
                        }
                    }
                }
                report.setOptions(options);

                return 0;
            }
            if (!request.isSuccess()) {
                return request.getCode();
            } else {
                return -4;
            }
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * The home feed is written to the same "hp" file the constructor reads, then reloaded into
     * homeFeed. Without downloadFirst the file is only reloaded; a failed download returns its
     * code and skips the reload.
     */
    public int refreshHomeCache(boolean downloadFirst) {
        long now = System.currentTimeMillis();
        if (downloadFirst && !AppUtils.isOnline(appContext)) {
            return -3;
        }
        try {
            File outFile = new File(appContext.getCacheDir(), "hp");
            int code = 0;
            if (downloadFirst) {
                code = DataUtil.request("https://www.news-portal.example/app_export/difflayout/mobilapp").withParams(requestHeaders()).toGzipFile(outFile).getCode();
            }
            if (code == 0) {
                code = this.homeFeed.loadFile(outFile);
            }
            return code;
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * A parentId above 0 makes the comment a reply; 0 or less posts at top level.
     */
    public int addComment(int threadId, int parentId, String message) {
        try {
            String link = "https://www.news-portal.example/app_export/forum/addcomment/1/" + threadId
                    + "?subject=Re:---"
                    + "&text=" + URLEncoder.encode(message, "utf-8");
            if (parentId > 0) {
                link += "&parentID=" + parentId;
            }
            return submitForumRequest(link);
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Also called by the task itself on finish and on failure, so a finished task detaches itself
     * and getTask returns null.
     */
    public void cancelDownload() {
        setBusy(false);
        if (asyncTask != null) {
            asyncTask.stopTask();
            asyncTask = null;
        }
    }

    @SuppressWarnings("SameParameterValue")
    public int editComment(int threadId, int postId, String message) {
        try {
            return submitForumRequest(
                    "https://www.news-portal.example/app_export/forum/editcomment/1/" + threadId
                            + "?idMessage=" + postId
                            + "&subject=Re:---"
                            + "&text=" + URLEncoder.encode(message, "utf-8"));
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Appends the page to output without clearing it. Returns -3 offline, 0 for any array (even
     * empty), -2 without one, and -4 when parsing throws.
     */
    public int loadAuthorArticles(int id, ArrayList output, int page) {
        long now = System.currentTimeMillis();
        String link1 = "https://www.news-portal.example/kategorie/9457?authId=%1&page=%2".replace("%1", Integer.toString(id)).replace("%2", Integer.toString(page));
        if (!AppUtils.isOnline(appContext)) {
            return -3;
        }
        try {
            JSONArray arr = DataUtil.request(link1).withParams(requestHeaders()).toJsonArray().getJsonArray();
            if (arr != null) {
                for (int i=0; i<arr.length(); i++) {
                    Article article = Article.fromJson(arr.getJSONObject(i));
                    if (article != null) {
                        output.add(article);
                    }
                }
                return 0;
            }
        } catch (Exception e) {
            return -4;
        }
        return -2;
    }

    public int searchArticles(String filter, ArrayList output, int page) {
        long now = System.currentTimeMillis();
        // The page is substituted before the query: Uri.encode output such as "%20" contains "%2",
        // which the second replace would otherwise change.
        String link1 = "https://www.news-portal.example/vyhledavani?q=%1&format=json&p=%2&useBadwordsFilter=1".replace("%2", Integer.toString(page)).replace("%1", Uri.encode(filter));
        if (!AppUtils.isOnline(appContext)) {
            return -3;
        }
        try {
            JSONArray arr = DataUtil.request(link1).withParams(requestHeaders()).toJsonArray().getJsonArray();
            if (arr != null) {
                for (int i=0; i<arr.length(); i++) {
                    Article article = Article.fromJson(arr.getJSONObject(i));
                    if (article != null) {
                        output.add(article);
                    }
                }
                return 0;
            }
        } catch (Exception e) {
            return -4;
        }
        return -2;
    }

    public int loadTagArticles(Album tag, ArrayList output, int page) {
        // Same order as in searchArticles: the page goes in before the encoded tag title, which
        // may contain "%2".
        String link1 = "https://www.news-portal.example/tag/%1/%2?format=json"
                .replace("%2", Integer.toString(page))
                .replace("%1", Uri.encode(tag.getTitle()));
        if (!AppUtils.isOnline(appContext)) {
            return -3;
        }
        try {
            JSONArray arr = DataUtil.request(link1).withParams(requestHeaders()).toJsonArray().getJsonArray();
            if (arr != null) {
                for (int i=0; i<arr.length(); i++) {
                    Article article = Article.fromJson(arr.getJSONObject(i));
                    if (article != null) {
                        output.add(article);
                    }
                }
                return 0;
            }
        } catch (Exception e) {
            return -4;
        }
        return -2;
    }

    /**
     * Expands related-article, video and lock markers into the article's own body, so they are
     * replaced in stored state. The tweet dark theme goes only into the returned page.
     */
    public String buildHtml(Article article, Context context) {
        embedRelatedArticles(article, context);
        embedVideos(article, context);
        addLockOverlay(article, context);

        String bodyText = applyTwitterDarkTheme(article.getBodyText(), context);

        // Theme colours are resolved from resources on each call, so the page follows the
        // context's current configuration.
        String colorThirdBackground = colorHex(R.color.theme_third_background, context);
        String colorHeading = colorHex(R.color.theme_heading, context);
        String colorText = colorHex(R.color.theme_text, context);
        String colorThemeLink = colorHex(R.color.theme_link, context);
        String colorTableHeadText = colorHex(R.color.theme_table_head_text, context);
        String colorLight = colorHex(R.color.theme_light_text, context);

        String colorDescriptionText = colorHex(R.color.theme_white, context);
        String colorOldAccent = colorHex(R.color.theme_old_accent, context);

        String colorTableBackground = colorHex(R.color.theme_table, context);
        String colorTableHead = colorHex(R.color.theme_table_head, context);
        String colorTableBorder = colorHex(R.color.theme_tabs_selection, context);
        // hex alpha appended to the color
        String colorTapHighlight = colorHex(R.color.theme_medium_green, context) + "48";
        // A missing body shows a placeholder paragraph, and the bookmark flag is then set only for
        // highlighted articles.
        if (bodyText == null) {
            bodyText = "<p>" + context.getString(R.string.error_empty_article_preview) + "</p>";
            article.setBookmarked(article.isHighlighted());
        } else {
            article.setBookmarked(true);
        }
        // These rules come after the template, so where a selector repeats, such as body, the
        // properties here are added to it.
        String css = cssTemplate
                + "* {-webkit-tap-highlight-color:#" + colorTapHighlight + "}"
                + "a {color:#" + colorThemeLink + "}"
                + "body {color:#" + colorText + "}"
                + "h1, h2, h3, h4, h5 {color:#" + colorHeading + "}"
                + ".related-title {color:#" + colorHeading + "}"
                + ".related-category {color:#" + colorThemeLink + "}"
                + ".placeholder, .content-box {background-color:#" + colorOldAccent + ";}"
                + ".description {color:#" + colorDescriptionText + ";background-color:#" + colorLight + "}"
                + "table {background-color:#"+colorTableBackground+"}"
                + "table caption {border-top: 3px solid #"+colorTableBackground+"}"
                + "table thead {background-color: #"+colorTableHead+"; color: #"+colorTableHeadText+"}"
                + "table tr:not(:last-child) {border-bottom: 1px solid #"+colorTableBorder+"}"
                + "html {background-color:#" + colorThirdBackground + "}";
        // When logged in, the overlays from addLockOverlay are hidden; otherwise the wrapped
        // content is clipped to 0.65 of the content width.
        if (LoginSdk.isLoggedIn()) {
            css += ".embed-lock {display:none}";
        } else {
            css += ".embed-hidden-login {height:"+(contentWidth(context)*0.65f)+";overflow:hidden;}";
        }
        return "<html><head><style type=\"text/css\">" + css + "</style></head>"
                + "<body>" + bodyText + "</body></html>";
    }

    /**
     * Same object that refreshHomeCache reloads in place.
     */
    public HomeFeed getHomeFeed() {
        return homeFeed;
    }

    /**
     * Reads the page straight from the network without a file. Returns the request code even when
     * articles were added, -3 offline, and -2 when parsing throws.
     */
    public int loadCategoryPage(Album category, ArrayList output, int page) {
        if (!AppUtils.isOnline(appContext)) {
            return -3;
        }
        try {
            String link1 = "https://www.news-portal.example/app_export/difflayout/mobilapp/kategorie/" + category.getId() + "?page=" + page;
            ApiResult result = DataUtil.request(link1).withParams(requestHeaders()).toJsonObject();
            JSONObject json = result.getJson();
            if (json != null) {
                JSONArray art = json.getJSONArray("articles");
                for (int i=0; i<art.length(); i++) {
                    Article article = Article.fromJson(art.getJSONObject(i));
                    if (article != null) {
                        if (TextUtils.isEmpty(article.getCategoryName())) {
                            article.setCategoryName(category.getTitle().toUpperCase(Locale.getDefault()));
                        }
                        output.add(article);
                    }
                }
            }
            return result.getCode();
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Null when no download is running or after cancelDownload.
     */
    public DownloadTask getTask() {
        return asyncTask;
    }

    /**
     * Query parts are added only when set: page above 0, option and filter. Comments are parsed
     * with the report title and appended to items. Status handling is the same as in loadReport.
     */
    public int loadReportComments(Discussion report, int page, ArrayList items, Discussion.Option option, Discussion.Filter filter) {
        try {
            String link = "https://www.news-portal.example/kategorie/8601?online-report=" + report.getId();
            if (page > 0) {
                link += "&reportPage=" + page;
            }
            if (option != null) {
                link += "&filter=" + option.getId();
            }
            if (filter != null) {
                link += "&commentator[0]=" + filter.getId();
            }
            ApiResult request = DataUtil.request(link).toJsonArray();
            JSONArray arr = request.getJsonArray();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    Discussion.Comment comment = Discussion.Comment.parseJson(arr.getJSONObject(i), report.getTitle());
                    if (comment != null) {
                        items.add(comment);
                    }
                }
                return 0;
            } else {
                if (!request.isSuccess()) {
                    return request.getCode();
                } else {
                    return -4;
                }
            }
        } catch (Exception e) {
            return -2;
        }
    }

    /**
     * Rebuilds an article for each flagged session, in listSaved order. The token must parse as
     * an int, or NumberFormatException propagates. Setting the last date to the session's expiry
     * means loadArticle does not treat the copy as updated.
     */
    public int loadSavedArticles(ArrayList output) {
        ArrayList<Session> sessions = this.cache.listSaved();
        for (int i=0; i<sessions.size(); i++) {
            Session session = sessions.get(i);
            if (session.isFlagged()) {
                Article article = new Article(Integer.parseInt(session.getToken()));
                article.setLastDateMillis(session.getExpiry());
                loadArticle(article, false, appContext);
                // Only the metadata is kept for listing; the body is read from the file when the
                // article is opened.
                article.clearContent();
                // Falls back to the thumbnail so the list always has an image URL to try.
                if (TextUtils.isEmpty(article.getImageUrl())) {
                    article.setImageUrl(article.getThumbnailUrl());
                }
                output.add(article);
            }
        }
        // Returns 0 regardless of individual load results; articles that fail to load are still
        // added with whatever fields they have.
        return 0;
    }


}
