/*
 * Robolectric tests place the app's home-screen widget through the shadowed AppWidgetManager, wait
 * for it to fill from the StubServer's feed, and then tap its rows, its title or its refresh
 * button, or make the feed fail. Expected titles are never fixed values: serverTitle reads the
 * feed from the same server, so row n is checked against feed entry n-1. The shown helper is the
 * common wait for a filled widget, and tap returns the activity intent that a tap produced.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.article.AppSettings;
import app.discussion.Article;
import cz.dornetix.auto.widget.WidgetProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the home-screen widget, placed on a home screen and tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

    /** Android's widget service hands a provider-wide update to each widget of that provider. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds gives every id created for this provider with createWidget, so one
            // provider-wide update redraws each placed widget's view as getViewFor returns it.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * There is a new server for each test instance, and the overrides and request log used below
     * belong to it.
     */
    private final StubServer server = StubServer.start();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(Screens.app());
    /**
     * The overrides below match this feed by its path on any host, and the refresh test looks in
     * the request log for exactly "GET " followed by this URL.
     */
    private static final String FEED = "https://www.portal.example/kategorie/9459";

    @Before
    public void returningUser() {
        AppSettings.setIntroState(2, Screens.app());
        AppSettings.setRatingShownTime(System.currentTimeMillis(), Screens.app());
    }

    /**
     * Fetches the feed with no headers and no body, decodes it as UTF-8 and returns the title at
     * index. A body that is not a JSON array, such as the 500 "down" override, or an index past
     * the end throws JSONException.
     */
    private String serverTitle(int index) throws Exception {
        Response feed = server.fetch("GET", FEED, Map.of(), null);
        return new JSONArray(new String(feed.body, StandardCharsets.UTF_8)).getJSONObject(index).getString("title");
    }

    /**
     * String.valueOf turns null text into "null" instead of throwing, while a view that is not a
     * TextView fails with ClassCastException.
     */
    private static String text(View widget, int id) {
        return String.valueOf(((TextView) widget.findViewById(id)).getText());
    }

    private static View shown(View widget, String title) {
        // The wait needs both the third row's title and a visible row-one layout. The same View is
        // returned so the call can be chained.
        Screens.waitFor("the widget's articles", () -> title.equals(text(widget, R.id.item3_title))
                && widget.findViewById(R.id.item1_layout).getVisibility() == View.VISIBLE);
        return widget;
    }

    /** The activity a tap on the widget's view starts, as the home screen sends its intent. */
    private static Intent tap(View widget, int id) {
        // getNextStartedActivity takes the intent off the application's queue, so each intent is
        // read once. It is null when the tap started nothing.
        Screens.tap(widget.findViewById(id));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void placedWidgetShowsTheThreeNewestArticlesAndItsItemOpensTheArticle() throws Exception {
        // createWidget inflates R.layout.widget for a new id and runs the provider's update for
        // it, and shown then polls the view for that id.
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        View widget = shown(shadowOf(manager).getViewFor(id), serverTitle(2));

        // Rows follow the feed's order: item1 holds entry 0, item2 entry 1 and item3 entry 2.
        assertEquals(serverTitle(0), text(widget, R.id.item1_title));
        assertEquals(serverTitle(1), text(widget, R.id.item2_title));
        for (int image : new int[] {R.id.item1_img, R.id.item2_img, R.id.item3_img}) {
            // A drawable that is not a BitmapDrawable fails the cast and a missing one throws
            // NullPointerException, so every row needs a loaded bitmap.
            assertNotNull(((BitmapDrawable) ((ImageView) widget.findViewById(image)).getDrawable()).getBitmap());
        }
        // The row does not open the reader directly. The tap starts MainActivity, which starts the
        // next activity after its start-up check, and that activity must be ArticleActivity.
        MainActivity main = (MainActivity) Screens.open(tap(widget, R.id.item2));
        Screens.waitFor("the start-up check", () -> MainActivity.isRestored(main));
        Activity reader = Screens.next(main);
        assertTrue(reader instanceof ArticleActivity);
        // The first article in the "arts" list must be feed entry 1, the one shown in the tapped
        // second row.
        Article article = (Article) reader.getIntent().getParcelableArrayListExtra("arts").get(0);
        assertEquals(serverTitle(1), article.getTitle());
    }

    @Test
    public void titleOpensTheAppAndTheAlarmRefreshesOnSchedule() throws Exception {
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        View widget = shown(shadowOf(manager).getViewFor(id), serverTitle(2));

        Intent app = tap(widget, R.id.title);
        assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
        assertTrue(Screens.open(app) instanceof MainActivity);

        ShadowAlarmManager alarms = shadowOf(Screens.app().getSystemService(AlarmManager.class));
        // Sending the first alarm's PendingIntent runs one scheduled tick. The wait then needs a
        // new alarm set more than 10 * 60000 = 600000 ms, ten minutes, after the current time.
        Screens.waitFor("the first tick", () -> alarms.peekNextScheduledAlarm() != null);
        alarms.peekNextScheduledAlarm().operation.send();
        Screens.waitFor("the next tick", () -> alarms.peekNextScheduledAlarm().triggerAtTime
                > System.currentTimeMillis() + 10 * 60000L);
    }

    @Test
    public void failedRefreshKeepsTheCachedArticles() throws Exception {
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        View widget = shown(shadowOf(manager).getViewFor(id), serverTitle(2));
        // The title is read before the override, because afterwards the feed answers "down" with
        // status 500, which is not JSON.
        String third = serverTitle(2);

        server.override("*", "GET", "/kategorie/9459", r -> Response.text(500, "down"));
        // Clearing the log lets the wait below see only the requests caused by the refresh tap.
        server.clearRequests();
        Screens.tap(widget.findViewById(R.id.refresh));
        Screens.waitFor("the refresh tried", () -> server.requests().contains("GET " + FEED));
        // After the failed request, the widget must still show the cached third title and row one.
        shown(widget, third);
    }

    @Test
    public void emptyWidgetStillRefreshesOnTapAfterTheHomeScreenRedrawsIt() throws Exception {
        // The override goes in before the widget is created, so the widget's very first load
        // fails.
        server.override("*", "GET", "/kategorie/9459", r -> Response.text(500, "down"));
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        Screens.waitFor("the empty widget", () ->
                shadowOf(manager).getViewFor(id).findViewById(R.id.item3_layout).getVisibility() == View.VISIBLE);

        // With the override gone, the feed answers normally again for both the widget and
        // serverTitle.
        server.clearOverrides();
        // Rebuilding discards the old View, so the refresh button is looked up on the new one. The
        // tap must still reach the provider after the widget's RemoteViews are applied again.
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(id);
        View widget = shadowOf(manager).getViewFor(id);
        Screens.tap(widget.findViewById(R.id.refresh));
        shown(widget, serverTitle(2));
    }
}
