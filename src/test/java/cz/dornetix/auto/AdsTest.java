/*
 * Robolectric tests of the list ad slots, run against a stub server. The Events shadow turns every
 * FirebaseAnalytics.logEvent call into a Bundle holding the name under event, which event()
 * searches by name and ad_id. Each test starts as a returning user, and teardown drops any
 * purchased subscription so it cannot carry over.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the ad slots of the lists, asked of the ad SDK stand-in, which has no ad for them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp", shadows = AdsTest.Events.class)
public class AdsTest {

    private static final String HOME_BANNER = "/YOUR_NETWORK_CODE/publisher260/auto/mobile_rectangle_2/category/homepage";
    private static final String HOME_REPEATER = "/YOUR_NETWORK_CODE/publisher260/auto/mobile_rectangle_repeater/category/homepage";

    /**
     * Each test instance starts the stub server before any screen opens; its data() gives the
     * article fields the checks compare with.
     */
    private final StubServer server = StubServer.start();

    /** What the app hands to Firebase Analytics (which keeps its events to itself here): name, then parameters. */
    @Implements(FirebaseAnalytics.class)
    public static class Events {
        /**
         * Static, so it outlives each test and is cleared in returningUser; copy-on-write lets a
         * wait lambda stream over it while events arrive.
         */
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
        // State 2 marks onboarding completed, so the launcher goes straight to the main screen.
        AppSettings.setIntroState(2, Screens.app());
    }

    @After
    public void noSubscriptionLeft() {
        Screens.closeAll();
        // Clears the stored subscription and refreshes the cache so a purchase from one test
        // cannot hide ads in the next.
        AppSettings.setStringZero(null, Screens.app());
        SubscriptionManager.refreshCachedSubscription(Screens.app());
    }

    @Test
    public void homeBannerAsksForItsUnitAndKeepsItsPlaceholderWithoutAnAd() {
        Activity main = Screens.open(Screens.launcher());
        // The banner appears only once the home list is built, so the tree is polled rather than
        // read once.
        Screens.waitFor("the home banner", () -> !views(main.getWindow().getDecorView(), AdMobView.class).isEmpty());
        AdMobView banner = views(main.getWindow().getDecorView(), AdMobView.class).get(0);
        AdManagerAdView sdkView = views(banner, AdManagerAdView.class).get(0);
        assertEquals(HOME_BANNER, sdkView.getAdUnitId());

        // Waiting for the native slot's error as well means both home ad requests have answered
        // before the checks.
        Screens.waitFor("the no-fill answers", () -> event("ad_error", HOME_BANNER) != null && event("native_ad_error", HOME_REPEATER) != null);
        Bundle error = event("ad_error", HOME_BANNER);
        // 3 is the ad SDK's no-fill code.
        assertEquals("3", error.getString("error_code"));
        assertFalse(banner.isAdLoaded());
        assertTrue("the placeholder keeps the slot", banner.getChildAt(0).isShown());
        assertTrue(views(main.getWindow().getDecorView(), AdMobView.class).contains(banner));
        assertEquals(null, event("ad_load", HOME_BANNER));
    }

    /**
     * A subscription whose product takes the ads out (the purchases document marks it) takes the ad
     * rows out of the home list and the preroll out of the video; a product that keeps ads keeps them.
     */
    @Test
    public void subscriptionWithoutAdsTakesTheAdRowsAndThePrerollOut() throws Exception {
        PurchaseTest.newBillingListener();
        // setup() runs create, start and resume; the controller is kept so the screen can be
        // paused and resumed after each purchase.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
        MainActivity main = controller.get();
        View screen = main.getWindow().getDecorView();
        String title = server.data().article(1025).get("title").toString();
        Screens.waitFor("the home list", () -> Screens.withText(screen, title) != null);

        // This product leaves isSubscriptionAllowed true, and with it the AdMobView slots and the
        // video intent's vstu extra.
        PurchaseTest.buy(main, "premium_month_promo", 0);
        Screens.waitFor("the subscription", () -> SubscriptionManager.isSubscriptionActive(main));
        controller.pause().resume();
        assertTrue(SubscriptionManager.isSubscriptionAllowed(main));
        assertFalse(views(screen, AdMobView.class).isEmpty());
        assertTrue(videoFromTheHomeList(main).hasExtra("vstu"));

        // The second purchase is detected by isSubscriptionAllowed turning false.
        PurchaseTest.buy(main, "premium_month", 0);
        Screens.waitFor("the subscription without ads", () -> !SubscriptionManager.isSubscriptionAllowed(main));
        controller.pause().resume(); // the list was built before the subscription came
        // Both banner views and native ad rows must be gone from the rebuilt list.
        Screens.waitFor("the list without ads", () -> views(screen, AdMobView.class).isEmpty()
                && views(screen, NativeAdBuilder.class).isEmpty());
        assertFalse(videoFromTheHomeList(main).hasExtra("vstu"));
    }

    /** The player's intent that a tap on the first video of the home list's video strip starts. */
    private static Intent videoFromTheHomeList(MainActivity main) {
        RecyclerView list = Screens.homeList(main);
        // The first row of kind 6 holds the videos_grid strip; its first child's article_container
        // is the tap target.
        ViewGroup videos = Screens.row(list, Screens.kinds(list).indexOf(6)).itemView.findViewById(R.id.videos_grid);
        Screens.tap(videos.getChildAt(0).findViewById(R.id.article_container));
        // getNextStartedActivity takes the intent off the queue, so each call sees the intent of
        // its own tap.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Bundle event(String name, String adId) {
        // The first event with that name and ad_id, or null while none is logged, which the wait
        // lambdas poll for.
        return Events.logged.stream().filter(e -> name.equals(e.getString("event")) && adId.equals(e.getString("ad_id")))
                .findFirst().orElse(null);
    }

    /**
     * Depth-first, root included, so the list is in tree order and get(0) is the first match.
     */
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
