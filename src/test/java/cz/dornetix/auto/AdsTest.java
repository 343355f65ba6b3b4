package cz.dornetix.auto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.nativead.NativeAdBuilder;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.dornetix.ads.AdMobView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 22: the ad slots of the lists, asked of the ad SDK stand-in, which has no ad for them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp", shadows = AdsTest.Events.class)
public class AdsTest {

    private static final String HOME_BANNER = "/YOUR_NETWORK_CODE/publisher260/auto/mobile_rectangle_2/category/homepage";
    private static final String HOME_REPEATER = "/YOUR_NETWORK_CODE/publisher260/auto/mobile_rectangle_repeater/category/homepage";

    private final StubServer server = StubServer.start();

    /** What the app hands to Firebase Analytics (which keeps its events to itself here): name, then parameters. */
    @Implements(FirebaseAnalytics.class)
    public static class Events {
        static final List<Bundle> logged = new CopyOnWriteArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            Bundle event = new Bundle(params);
            event.putString("event", name);
            logged.add(event);
        }
    }

    @Before
    public void returningUser() {
        Events.logged.clear();
        AppSettings.setIntE(2, Screens.app());
    }

    @After
    public void noSubscriptionLeft() {
        Screens.closeAll();
        server.clearOverrides();
        AppSettings.setStringZero(null, Screens.app());
        SubscriptionManager.refreshCachedSubscription(Screens.app());
    }

    @Test
    public void homeBannerAsksForItsUnitAndKeepsItsPlaceholderWithoutAnAd() {
        Activity main = Screens.open(Screens.launcher());
        Screens.waitFor("the home banner", () -> !views(main.getWindow().getDecorView(), AdMobView.class).isEmpty());
        AdMobView banner = views(main.getWindow().getDecorView(), AdMobView.class).get(0);
        AdManagerAdView sdkView = views(banner, AdManagerAdView.class).get(0);
        assertEquals(HOME_BANNER, sdkView.getAdUnitId());

        Screens.waitFor("the no-fill answers", () -> event("ad_error", HOME_BANNER) != null && event("native_ad_error", HOME_REPEATER) != null);
        Bundle error = event("ad_error", HOME_BANNER);
        assertEquals("3", error.getString("error_code"));
        assertFalse(banner.isAdLoaded());
        assertTrue("the placeholder keeps the slot", banner.getChildAt(0).isShown());
        assertTrue(views(main.getWindow().getDecorView(), AdMobView.class).contains(banner));
        assertEquals(null, event("ad_load", HOME_BANNER));
    }

    /** A subscription without ads (the purchases document marks it) takes the ad rows out of the list. */
    @Test
    public void subscriptionWithoutAdsTakesTheAdRowsOutOfTheHomeList() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        server.override("www.portal.example", "GET", ".*/portal/get", r -> Response.json(List.of(Map.of(
                "date_start", format.format(now - 86400000L), "date_end", format.format(now + 30 * 86400000L),
                "days", "31", "status", 1, "type", "premium_month", "date", format.format(now), "", "1"))));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
        View screen = controller.get().getWindow().getDecorView();
        String title = server.data().article(1025).get("title").toString();
        Screens.waitFor("the home list and the subscription", () -> Screens.withText(screen, title) != null
                && !SubscriptionManager.isSubscriptionAllowed(Screens.app()));

        controller.pause().resume(); // the list may have been built before the subscription came
        Screens.waitFor("the list without ads", () -> views(screen, AdMobView.class).isEmpty()
                && views(screen, NativeAdBuilder.class).isEmpty());
    }

    private static Bundle event(String name, String adId) {
        return Events.logged.stream().filter(e -> name.equals(e.getString("event")) && adId.equals(e.getString("ad_id")))
                .findFirst().orElse(null);
    }

    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
