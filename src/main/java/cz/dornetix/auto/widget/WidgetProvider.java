/*
 * Drives a home-screen widget that lists up to three items from a JSON feed, with an update time
 * and refresh controls. The feed is stored in the SharedPreferences file auto_wn, with key wnd for
 * the JSON and wnt for the fetch time. WidgetDataLoader then parses that cache and downloads each
 * image on a background executor. handleResult copies the results into the static items array that
 * updateWidgetViews draws. Alarms and button clicks come back as broadcasts with an act extra, and
 * onReceive dispatches on it. All state is static and lasts only for the process; after a restart
 * lastDataTime is zero and onReceive reloads.
 */
package cz.dornetix.auto.widget;

import app.article.UiHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.fetch.BackgroundTask;
import app.fetch.DataUtil;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import cz.dornetix.auto.MainActivity;
import cz.dornetix.auto.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Last published items, one per feed position. Four are loaded, but updateWidgetViews draws
     * only as many as the three id arrays below hold.
     */
    private static final WidgetItem[] items = new WidgetItem[4];
    /**
     * Parallel arrays: index i gives the container, image and title view of display slot i.
     */
    private static final int[] itemContainerIds = {R.id.item1, R.id.item2, R.id.item3};
    private static final int[] itemImageIds = {R.id.item1_img, R.id.item2_img, R.id.item3_img};
    private static final int[] itemTitleIds = {R.id.item1_title, R.id.item2_title, R.id.item3_title};
    /**
     * The one pending alarm this process knows of. scheduleAlarm replaces it and cancelAlarm
     * clears it.
     */
    private static PendingIntent alarmIntent = null;
    /**
     * Weak reference to the running loader. When it is null or cleared, startLoad may begin a new
     * one.
     */
    private static WeakReference loadTaskRef = null;
    /**
     * Set when any load finishes, whether it succeeded or not. onReceive uses it to keep at least
     * 60 s between attempts.
     */
    private static long lastAttemptTime = 0;
    /**
     * Fetch time of the data now in items, read back from wnt. 0 means nothing has been published
     * in this process.
     */
    private static long lastDataTime = 0;

    private static class WidgetDataLoader extends BackgroundTask {
        private final WidgetItem[] loadedItems;
        /**
         * Held weakly so the task does not keep the context alive. If the context is gone, both
         * phases stop early.
         */
        private final WeakReference contextRef;
        private final boolean forceRefresh;
        private long startTime;

        @Override
        protected Object doInBackground(Object[] params) {
            return this.fetchWidgetData((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Integer) result);
        }

        public WidgetDataLoader(boolean forceRefresh, Context context) {
            // Sized like items so handleResult can copy it across in one step.
            this.loadedItems = new WidgetItem[WidgetProvider.items.length];
            this.forceRefresh = forceRefresh;
            this.contextRef = new WeakReference(context);
        }

        /**
         * Returns 0 on success, -1 without a context, -3 when the feed gave no array, -104 when
         * nothing is cached, and -2 on any other exception. A forced refresh stores the fresh feed
         * first, but items are always built from the cache. So a failed fetch (-3) still yields
         * the older cached list.
         */
        protected Integer fetchWidgetData(Void... params) {
            String cachedJson;
            this.startTime = System.currentTimeMillis();
            BitmapFactory.Options opt = null;
            int result = 0;
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                return -1;
            }
            try {
                if (this.forceRefresh) {
                    JSONArray jsonArray = DataUtil.request("https://www.portal.example/kategorie/9459").toJsonArray().getJsonArray();
                    if (jsonArray == null) {
                        result = -3;
                    } else {
                        WidgetProvider.saveCachedJson(jsonArray.toString(), context);
                    }
                }

                cachedJson = WidgetProvider.getCachedJson(context);
                if (cachedJson != null) {
                    JSONArray cachedArray = new JSONArray(cachedJson);
                    opt = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four. With no scaling and a
                    // sample size of 1, each bitmap keeps its downloaded size.
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;
                    opt.inScaled = false;
                    opt.inSampleSize = 1;
                    for (int i = 0; i < this.loadedItems.length; i++) {
                        // Positions past the end of the array give null and leave that slot empty.
                        // A missing id, title or img throws, ending the whole load with -2 while
                        // keeping the slots filled so far.
                        JSONObject itemJson = cachedArray.optJSONObject(i);
                        WidgetItem widgetItem = null;
                        if (itemJson != null) {
                            widgetItem = new WidgetItem(itemJson.getInt("id"), itemJson.getString("title"), itemJson.getString("img"));
                            // try-with-resources closes the stream whether decoding works or not.
                            // The connection is wrapped by Firebase performance monitoring.
                            try (InputStream in = ((URLConnection) FirebasePerfUrlConnection.instrument(new URL(widgetItem.imageUrl).openConnection())).getInputStream()) {
                                widgetItem.image = BitmapFactory.decodeStream(in, new Rect(), opt);
                            } catch (Exception e) {
                                // keep the image of the same item from the previous load
                                for (WidgetItem widgetInfo : WidgetProvider.getItems()) {
                                    if (widgetInfo != null && widgetInfo.itemId == widgetItem.itemId) {
                                        widgetItem.image = widgetInfo.image;
                                    }
                                }
                            }
                        }
                        this.loadedItems[i] = widgetItem;
                    }
                } else {
                    result = -104; // no cached data
                }
            } catch (Exception e) {
                result = -2; // error processing data
            }
            return result;
        }

        /**
         * Records the attempt time, and saves the fetch time only after a successful forced
         * refresh. loadedItems is copied into items only if at least one slot is filled, so an
         * empty load leaves the earlier items in the array.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            WidgetProvider.setLastAttemptTime(System.currentTimeMillis());
            Context context = (Context) this.contextRef.get();
            if (context == null) {
                WidgetProvider.setLoadTaskRef(null);
                return;
            }
            if (result == 0 && this.forceRefresh) {
                WidgetProvider.saveLastDataTime(System.currentTimeMillis(), context);
            }
            boolean hasItems = false;
            int length = this.loadedItems.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (this.loadedItems[i] != null) {
                    hasItems = true;
                    break;
                } else {
                    i++;
                }
            }
            if (hasItems) {
                System.arraycopy(this.loadedItems, 0, WidgetProvider.getItems(), 0, WidgetProvider.getItems().length);
                // Reads wnt back instead of taking the current time, so a non-forced load shows
                // when the cached data was really fetched.
                WidgetProvider.setLastDataTime(WidgetProvider.getLastDataTime(context));
            }
            // Sets an act 1 alarm for 100 ms. Because lastAttemptTime was just set, onReceive will
            // redraw and schedule the next regular alarm instead of loading again.
            WidgetProvider.scheduleAlarm(context, 0L, 1);
            if (hasItems) {
                WidgetProvider.refreshWidget(context);
            } else {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                remoteViews.setTextViewText(R.id.updt, null);
                WidgetProvider.setSectionsVisible(false, false, true, remoteViews);
                WidgetProvider.setClickIntents(remoteViews, context);
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
                // Replaces the 100 ms alarm with an act 3 retry in 60 s. That retry shows the
                // second section and forces a fetch.
                WidgetProvider.scheduleAlarm(context, 60000L, 3);
            }
            // Clearing the reference lets the next startLoad begin a new loader.
            WidgetProvider.setLoadTaskRef(null);
        }
    }

    /**
     * One feed entry. image stays null when its download failed and no earlier bitmap had the same
     * id.
     */
    private static final class WidgetItem {
        Bitmap image;
        final int itemId;
        final String imageUrl;
        final String title;

        public WidgetItem(int itemId, String title, String imageUrl) {
            this.itemId = itemId;
            this.title = title;
            this.imageUrl = imageUrl;
        }
    }


    // Accessors used by the nested WidgetDataLoader
    static WidgetItem[] getItems() {
        return items;
    }

    static void setLastDataTime(long time) {
        lastDataTime = time;
    }

    static void setLastAttemptTime(long time) {
        lastAttemptTime = time;
    }

    static void setLoadTaskRef(WeakReference ref) {
        loadTaskRef = ref;
    }

    static String getCachedJson(Context context) {
        return readCachedJson(context);
    }

    static void saveCachedJson(String data, Context context) {
        writeCachedJson(data, context);
    }

    static void setSectionsVisible(boolean s1, boolean s2, boolean s3, RemoteViews views) {
        setSectionVisibility(s1, s2, s3, views);
    }

    static void refreshWidget(Context context) {
        updateWidgetViews(context);
    }


    /**
     * Only an alarm set by this process can be cancelled here, because alarmIntent is a static
     * field of the running process.
     */
    private static void cancelAlarm(Context context) {
        if (alarmIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    /**
     * FLAG_UPDATE_CURRENT writes new extras into an existing matching PendingIntent;
     * FLAG_IMMUTABLE stops senders from changing it.
     */
    private static int getPendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    public static long getLastDataTime(Context context) {
        return context.getSharedPreferences("auto_wn", Context.MODE_PRIVATE).getLong("wnt", 0L);
    }

    private static boolean hasCachedJson(Context context) {
        return context.getSharedPreferences("auto_wn", Context.MODE_PRIVATE).contains("wnd");
    }

    /**
     * True when at least one instance of this widget is placed. onReceive stops alarms when there
     * are none.
     */
    public static boolean hasWidgets(Context context) {
        return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
    }

    private static String readCachedJson(Context context) {
        return context.getSharedPreferences("auto_wn", Context.MODE_PRIVATE).getString("wnd", null);
    }

    public static void forceLoad(Context context) {
        startLoad(true, context);
    }

    private static void writeCachedJson(String json, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("auto_wn", Context.MODE_PRIVATE).edit();
        edit.putString("wnd", json);
        edit.apply();
    }

    /**
     * Cancels the previous alarm first, so this class keeps one pending alarm per process. The act
     * extra tells onReceive what to do when the alarm fires. A delay of zero or less becomes 100
     * ms, and RTC_WAKEUP fires on wall-clock time.
     */
    public static void scheduleAlarm(Context context, long delay, int action) {
        cancelAlarm(context);
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.putExtra("act", action);
        // Every call uses request code 1, so each new act value overwrites the extra in the same
        // PendingIntent.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 1, intent, getPendingIntentFlags());
        if (delay <= 0) {
            delay = 100;
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, broadcast);
        alarmIntent = broadcast;
    }

    /**
     * Spaces refreshes by time of day: 60 minutes from 22:00 to 04:59, 30 minutes from 05:00 to
     * 06:59 and from 20:00 to 21:59, and 15 minutes from 07:00 to 19:59. The wait counts from
     * lastDataTime. For example, data fetched at 10:00 with the clock at 10:05 gives a 10-minute
     * delay.
     */
    private void scheduleNextAlarm(Context context) {
        int interval;
        long currentTimeMillis = System.currentTimeMillis();
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(currentTimeMillis);
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        if (hour < 5 || hour >= 22) {
            interval = 3600000;
        } else if (hour < 7 || hour >= 20) {
            interval = 1800000;
        } else {
            interval = 900000;
        }
        long delay = lastDataTime + interval - currentTimeMillis;
        // With lastDataTime 0 the target time lies far in the past, so the alarm fires after 1 s.
        if (delay < 1000) {
            delay = 1000;
        }
        scheduleAlarm(context, delay, 1);
    }

    /**
     * Shows any of the three top-level sections. updateWidgetViews shows the first, the refresh
     * paths show the second, and an empty load shows the third.
     */
    private static void setSectionVisibility(boolean show1, boolean show2, boolean show3, RemoteViews remoteViews) {
        int item3Visibility = View.GONE;
        remoteViews.setViewVisibility(R.id.item1_layout, show1 ? View.VISIBLE : View.GONE);
        remoteViews.setViewVisibility(R.id.item2_layout, show2 ? View.VISIBLE : View.GONE);
        if (show3) {
            item3Visibility = View.VISIBLE;
        }
        remoteViews.setViewVisibility(R.id.item3_layout, item3Visibility);
    }

    public static void saveLastDataTime(long time, Context context) {
        SharedPreferences.Editor edit = context.getSharedPreferences("auto_wn", Context.MODE_PRIVATE).edit();
        edit.putLong("wnt", time);
        edit.apply();
    }

    /**
     * Distinct request codes 300 to 302 keep these PendingIntents apart. The update text and the
     * refresh button both send act 3, and the title opens MainActivity with src 2.
     */
    private static void setClickIntents(RemoteViews remoteViews, Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.putExtra("act", 3);
        remoteViews.setOnClickPendingIntent(R.id.updt, PendingIntent.getBroadcast(context, 300, intent, getPendingIntentFlags()));
        Intent intent2 = new Intent(context, WidgetProvider.class);
        intent2.putExtra("act", 3);
        remoteViews.setOnClickPendingIntent(R.id.refresh, PendingIntent.getBroadcast(context, 301, intent2, getPendingIntentFlags()));
        Intent intent3 = new Intent(context, MainActivity.class);
        intent3.putExtra("src", 2);
        remoteViews.setOnClickPendingIntent(R.id.title, PendingIntent.getActivity(context, 302, intent3, getPendingIntentFlags()));
    }

    /**
     * Starts a loader unless one is still referenced, so overlapping triggers share a single load.
     * A call made while loading is ignored, including its forceRefresh value.
     */
    private static void startLoad(boolean forceRefresh, Context context) {
        if (loadTaskRef == null || loadTaskRef.get() == null) {
            WidgetDataLoader widgetDataLoader = new WidgetDataLoader(forceRefresh, context);
            widgetDataLoader.executeOnExecutor(BackgroundTask.executor, new Void[0]);
            loadTaskRef = new WeakReference(widgetDataLoader);
        }
    }

    /**
     * Draws the first section from items. Filled slots get a title, an image and an intent that
     * opens MainActivity with the item id and title. Empty slots are hidden but keep their space,
     * and lose any click intent.
     */
    private static void updateWidgetViews(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        setSectionVisibility(true, false, false, remoteViews);
        setClickIntents(remoteViews, context);
        for (int i = 0; i < itemImageIds.length; i++) {
            PendingIntent clickIntent = null;
            if (items[i] != null) {
                remoteViews.setTextViewText(itemTitleIds[i], items[i].title);
                remoteViews.setImageViewBitmap(itemImageIds[i], items[i].image);
                remoteViews.setViewVisibility(itemContainerIds[i], View.VISIBLE);
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("act", "3");
                intent.putExtra("src", 2);
                intent.putExtra("aid", items[i].itemId);
                intent.putExtra("at", items[i].title);
                // Request code 303 + i gives each slot its own PendingIntent, so
                // FLAG_UPDATE_CURRENT cannot overwrite one slot's extras with another's.
                clickIntent = PendingIntent.getActivity(context, i + 303, intent, getPendingIntentFlags());
            } else {
                remoteViews.setTextViewText(itemTitleIds[i], null);
                remoteViews.setImageViewBitmap(itemImageIds[i], null);
                remoteViews.setViewVisibility(itemContainerIds[i], View.INVISIBLE);
            }
            remoteViews.setOnClickPendingIntent(itemContainerIds[i], clickIntent);
        }
        // When lastDataTime is 0, the update text keeps its layout default.
        if (lastDataTime != 0) {
            remoteViews.setTextViewText(R.id.updt, UiHelper.formatRelativeDate(lastDataTime, 0L, context));
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }

    /**
     * If nothing is loaded, this loads from the cache without fetching. Otherwise it redraws,
     * unless a loader is running, which redraws when it finishes.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle appWidgetOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, appWidgetOptions);
        if (lastDataTime == 0) {
            startLoad(false, context);
        } else if (loadTaskRef == null || loadTaskRef.get() == null) {
            updateWidgetViews(context);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate and the other
     * callbacks. Then the act extra from this class's own alarms and clicks is handled.
     */
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        RemoteViews remoteViews;
        ComponentName componentName;
        super.onReceive(context, receivedIntent);
        if (!hasWidgets(context)) {
            cancelAlarm(context);
            return;
        }
        Bundle bundle = receivedIntent.getExtras();
        if (bundle != null && receivedIntent.hasExtra("act")) {
            int action = bundle.getInt("act");
            if (action == 1) { // scheduled alarm
                updateWidgetViews(context);
                // Loads only when the data is at least 15 minutes old and the last attempt was at
                // least 60 s ago. For example, data 20 minutes old with an attempt 30 s ago just
                // redraws and reschedules.
                if (System.currentTimeMillis() - lastDataTime < 900000L || System.currentTimeMillis() - lastAttemptTime < 60000L) {
                    updateWidgetViews(context);
                    scheduleNextAlarm(context);
                } else {
                    startLoad(true, context);
                }
            } else if (action == 2) { // forced reload
                // Act 2 replaces the widget with the bare layout plus the update text, then forces
                // a fetch. Act 3 does the same and also shows the second section.
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                remoteViews.setTextViewText(R.id.updt, context.getString(R.string.widget_updt));
                setClickIntents(remoteViews, context);
                componentName = new ComponentName(context, WidgetProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
                startLoad(true, context);
            } else if (action == 3) {
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                remoteViews.setTextViewText(R.id.updt, context.getString(R.string.widget_updt));
                setClickIntents(remoteViews, context);
                setSectionVisibility(false, true, false, remoteViews);
                componentName = new ComponentName(context, WidgetProvider.class);
                AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
                startLoad(true, context);
            }
        }
        // After a process restart lastDataTime is 0. The widget then fetches from the network when
        // no JSON is cached, and otherwise rebuilds from the cache.
        if (lastDataTime == 0) {
            startLoad(!hasCachedJson(context), context);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldIds, int[] newIds) {
        super.onRestored(context, oldIds, newIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each widget id gets the second section and its click intents at once. startLoad runs
        // once per id, but only the first call starts a loader.
        for (int i : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            setClickIntents(remoteViews, context);
            setSectionVisibility(false, true, false, remoteViews);
            appWidgetManager.updateAppWidget(i, remoteViews);
            startLoad(true, context);
        }
    }
}
