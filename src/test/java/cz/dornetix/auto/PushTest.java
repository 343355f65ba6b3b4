/*
 * Exercises push handling from message to screen. A data message goes to the FCM service on a
 * background thread, the notification it posts is read back from the shadow NotificationManager,
 * and firing its content intent shows which screen opens. The other tests drive token registration
 * against the stub server: a stored token is sent when the promo or the settings switch turns push
 * on, and removed when it is turned off. Every test starts as a returning user, set in the
 * @Before, so the screens a tap opens are the ones under test.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.provider.Settings;

import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;
import app.discussion.Article;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: push messages shown as notifications that open the app, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server. The
     * assertions read the accounts and requests this server recorded.
     */
    private final StubServer server = StubServer.start();
    /**
     * Shared by deliver and the token tests. Its shadow lists posted notifications and switches
     * whether the system allows them.
     */
    private final NotificationManager manager = Screens.app().getSystemService(NotificationManager.class);

    @Before
    public void returningUser() {
        // Intro state 2 marks onboarding as done. A rating time of now records the rating prompt
        // as just shown.
        AppSettings.setIntroState(2, Screens.app());
        AppSettings.setRatingShownTime(System.currentTimeMillis(), Screens.app());
        // The ANDROID_ID that the registration test later expects as the token's deviceId on the
        // server.
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
    }

    /** Hands the data message to the service on a worker thread, as Firebase does; its notification. */
    private Notification deliver(String... data) throws InterruptedException {
        // Cleared first, so that get(0) below is this message's notification and not one left by
        // an earlier call in the same test.
        manager.cancelAll();
        Bundle bundle = new Bundle();
        // The varargs are read as key, value pairs. An odd count makes the last key read past the
        // end of the array and throw.
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        FCM service = Robolectric.setupService(FCM.class);
        // onMessageReceived runs off the main thread. waitFor keeps idling the main looper
        // meanwhile, so any work the service posts there still runs while the worker is alive.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.start();
        Screens.waitFor("the message handled", () -> !worker.isAlive());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null when the service posted nothing, as for an action it does not handle.
        return all.isEmpty() ? null : all.get(0);
    }

    /** Taps the notification: the main screen it opens, after its start-up check. */
    private static MainActivity tap(Notification notification) throws Exception {
        // Robolectric records the activity the PendingIntent starts instead of launching it, so
        // that intent is fetched and opened here.
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = (MainActivity) Screens.open(intent);
        // Waits until MainActivity.isRestored reports true, so that checks on what the screen
        // opens next see its finished start-up.
        Screens.waitFor("the start-up check", () -> MainActivity.isRestored(main));
        return main;
    }

    @Test
    public void articleMessageShowsAPictureNotificationThatOpensTheArticle() throws Exception {
        Notification notification = deliver("act", "3", "aid", "1002", "ttl", "Nový článek", "msg", "Přečtěte si",
                "img", "https://www.news-portal.example/img/1002.jpg");

        // For act 3 with aid 1002 and an img, the notification is posted on the default channel
        // with a picture. The tapped main screen then starts ArticleActivity with article 1002
        // first in "arts".
        assertEquals("default", notification.getChannelId());
        assertEquals("Nový článek", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Activity reader = Screens.next(tap(notification));
        assertTrue(reader instanceof ArticleActivity);
        Article article = (Article) reader.getIntent().getParcelableArrayListExtra("arts").get(0);
        assertEquals(1002, article.getArticleId());
    }

    @Test
    public void messageAndLinkNotificationsOpenTheirScreens() throws Exception {
        Notification message = deliver("act", "2", "ttl", "Oznámení", "msg", "Dnes vychází nové číslo.");
        // For act 2, the msg becomes the big text, and tapping shows a dialog carrying the same
        // text.
        assertEquals("Dnes vychází nové číslo.", message.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        tap(message);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Dnes vychází nové číslo."));

        // Act 5 carries a url. The opened main screen starts an ACTION_VIEW intent whose data is
        // that url.
        MainActivity main = tap(deliver("act", "5", "msg", "Anketa", "url", "https://www.publisher.example/anketa"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.publisher.example/anketa", opened.getDataString());

        // Act 4 is not handled: nothing is posted, so deliver returns null.
        assertNull(deliver("act", "4", "msg", "Neznámá akce"));
    }

    /**
     * A token an earlier fetch stored (the token service cannot be reached here); the user had
     * switched notifications off, so the home screen offers them. The main screen, its promo.
     */
    private ActivityController<MainActivity> homeWithThePromo() {
        AppSettings.setPushToken("push-token-7", Screens.app());
        AppSettings.setNotificationsEnabled(false, Screens.app());
        // setup runs create, start and resume. The promo appears only after later main-thread
        // work, so waitFor polls for its button.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
        Screens.waitFor("the promo", () -> turnOn(home.get()) != null);
        return home;
    }

    private static View turnOn(Activity main) {
        // Null while the promo is not on screen.
        return Screens.withText(main.getWindow().getDecorView(), "Zapnout");
    }

    @Test
    public void promoRegistersTheStoredTokenAndTheSettingsSwitchDeletesIt() {
        MainActivity main = homeWithThePromo().get();
        Screens.tap(turnOn(main));
        // The subscribed flag only turns true once registration is done. The server then holds the
        // token under the device ID set in returningUser.
        Screens.waitFor("the token registered", () -> AppSettings.isPushSubscribed(Screens.app()));
        assertEquals("5a6b7c8d9e0f1a2b", server.accounts().pushTokens().get("push-token-7").get("deviceId"));

        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.actionSettings, 0);
        Activity settings = Screens.next(main);
        RecyclerView list = settings.findViewById(androidx.preference.R.id.recycler_view);
        View row = Screens.withText(list, "Upozornění");
        // Climbs from the title text to the list's direct child, the row that takes the click.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        Screens.tap(row);
        // Tapping the notifications row turns push off, which removes the token from the server.
        Screens.waitFor("the token deleted", () -> !AppSettings.isPushSubscribed(Screens.app()));
        assertFalse(server.accounts().pushTokens().containsKey("push-token-7"));
    }

    @Test
    public void refusedRegistrationIsTriedAgainWhenTheUserAllowsNotificationsLater() {
        // With a different apiKey on the notifications account, the wait below only checks that
        // the registration POST was made. Emptying the key afterwards lets the later retry
        // succeed.
        server.accounts().notifications().put("apiKey", "another-key");
        ActivityController<MainActivity> home = homeWithThePromo();
        Screens.tap(turnOn(home.get()));
        Screens.waitFor("the registration refused", () -> server.requests().stream()
                .anyMatch(r -> r.startsWith("POST https://notifications.publisher.example/api/")));
        server.accounts().notifications().put("apiKey", "");

        // The system turns notifications off: the promo is back at the top, and its dialog sends
        // the user to the system's settings; on return with them allowed, the app registers again.
        shadowOf(manager).setNotificationsEnabled(false);
        // Pause then resume makes the main screen read the system's setting again.
        home.pause().resume();
        // Inserted above the first row shown: the user scrolls up to it.
        ((RecyclerView) home.get().findViewById(R.id.recyclerView)).scrollToPosition(0);
        Screens.waitFor("the promo again", () -> turnOn(home.get()) != null);
        Screens.tap(turnOn(home.get()));
        Screens.waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Screens.tap(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Zapnout"));
        Intent[] opened = {null};
        // The one-element array lets the lambda keep the captured intent, since a lambda cannot
        // assign a local variable.
        Screens.waitFor("the system's settings", () -> (opened[0] = shadowOf(home.get()).getNextStartedActivity()) != null);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened[0].getAction());
        // Stop, restart and resume mirror leaving for the system's settings and coming back. The
        // registration is polled for after the resume.
        home.pause().stop();
        shadowOf(manager).setNotificationsEnabled(true);
        home.restart().resume();
        Screens.waitFor("the token registered", () -> server.accounts().pushTokens().containsKey("push-token-7"));
    }
}
