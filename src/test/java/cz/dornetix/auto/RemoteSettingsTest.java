/*
 * Checks that remote-config values served by the stub server reach the screens. The search menu
 * item hides after a fetch made on resume, and the purchase screen shows a problem until its retry
 * finds the document. Each test starts with settings already fetched and activated, their fetch
 * time moved a minute back, so the app's own fetches act as on a later start. All screens are
 * closed after each test.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.article.AppSettings;
import app.article.RemoteConfigHelper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 23: remote settings, fetched from the config server's data, as the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    private final StubServer server = StubServer.start();

    @Before
    public void returningUserWithTheServersSettings() {
        AppSettings.setIntroState(2, Screens.app());
        activeSettings();
    }

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    /** The settings active as after an earlier start of the app (the stand-in keeps them for the process). */
    private static void activeSettings() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // fetch(0) allows no cached result, so the server's current data is taken. activate then
        // makes it the active values.
        Task<Boolean> done = config.fetch(0).onSuccessTask(v -> config.activate());
        Screens.waitFor("the remote settings", done::isComplete);
        // fetched at that start, a minute ago (the stand-in reads the wall clock, which a test cannot
        // move): the app's resume and retry fetches take a fetch younger than a second from the cache
        long fetchedAt = ReflectionHelpers.getField(config, "fetchedAtMillis");
        // Moves the stored fetch time back 60 000 ms: a fetch made at T reads as made at T minus
        // one minute.
        ReflectionHelpers.setField(config, "fetchedAtMillis", fetchedAt - 60000L);
    }

    private static MenuItem search(Activity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's menu is filled after setup, so the item is polled for.
        Screens.waitFor("the menu", () -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return toolbar.getMenu().findItem(R.id.action_search);
    }

    @Test
    public void searchTurnedOffOnTheServerLeavesTheMenuAfterTheAppsFetch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
        assertTrue(search(controller.get()).isVisible());

        // The server's value changes while the app is already showing search.
        server.data().remoteConfig().put("search_disabled", true);
        controller.pause();
        // away for 11 minutes (the app reads the wall clock, which a test cannot move)
        long left = ReflectionHelpers.getField(controller.get(), "lastPauseTime");
        // Moves lastPauseTime back 660 000 ms, so the resume sees an 11-minute absence and the app
        // fetches.
        ReflectionHelpers.setField(controller.get(), "lastPauseTime", left - 11 * 60000L);
        controller.resume();
        // Polls until the app's fetch has activated the new value.
        Screens.waitFor("the fetched setting", () -> !RemoteConfigHelper.isSearchEnabled());
        controller.pause().stop().destroy(); // closed with back

        // A fresh launch builds its menu from the value now active.
        Activity main = Screens.open(Screens.launcher());
        assertFalse(search(main).isVisible());
    }

    /** An absent key answers Firebase's default (""): the purchase screen shows its problem and retry fetches again. */
    @SuppressWarnings("unchecked")
    @Test
    public void absentPurchaseDocumentShowsTheProblemUntilARetryFetchesIt() {
        // Kept so it can be put back on the server before the retry.
        Map<String, Object> document = (Map<String, Object>) server.data().remoteConfig().remove("purchase_screen_android");
        // Fetched and activated again, so the active settings lack the key before the main screen
        // opens.
        activeSettings();
        Activity main = Screens.open(Screens.launcher());
        Screens.tap(main.findViewById(R.id.actionSubscriptionButton));
        Activity purchase = Screens.next(main);
        TextView error = purchase.findViewById(R.id.errorText);
        assertEquals(purchase.getString(R.string.purchase_problem), error.getText().toString());
        assertTrue(purchase.findViewById(R.id.retry).isShown());

        // Back on the server only: the app sees it just through the retry's fetch.
        server.data().remoteConfig().put("purchase_screen_android", document);
        Screens.tap(purchase.findViewById(R.id.retry));
        // The error view hides once the offers have loaded.
        Screens.waitFor("the offers", () -> !error.isShown());
        assertNotNull(Screens.withText(purchase.getWindow().getDecorView(), "Předplatné na webu"));
    }
}
