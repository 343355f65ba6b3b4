package cz.dornetix.auto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import app.article.AppSettings;
import app.discussion.Article;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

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

    private final StubServer server = StubServer.start();
    private final NotificationManager manager = Screens.app().getSystemService(NotificationManager.class);

    @Before
    public void returningUser() {
        server.data().reload();
        AppSettings.setIntE(2, Screens.app());
        AppSettings.setLongSix(System.currentTimeMillis(), Screens.app());
        Settings.Secure.putString(Screens.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5a6b7c8d9e0f1a2b");
    }

    /** Hands the data message to the service on a worker thread, as Firebase does; its notification. */
    private Notification deliver(String... data) throws InterruptedException {
        manager.cancelAll();
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        FCM service = Robolectric.setupService(FCM.class);
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.start();
        Screens.waitFor("the message handled", () -> !worker.isAlive());
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Taps the notification: the main screen it opens, after its start-up check. */
    private static MainActivity tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = (MainActivity) Screens.open(intent);
        Screens.waitFor("the start-up check", () -> MainActivity.isRestored(main));
        return main;
    }

    @Test
    public void articleMessageShowsAPictureNotificationThatOpensTheArticle() throws Exception {
        Notification notification = deliver("act", "3", "aid", "1002", "ttl", "Nový článek", "msg", "Přečtěte si",
                "img", "https://www.news-portal.example/img/1002.jpg");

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
        assertEquals("Dnes vychází nové číslo.", message.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        tap(message);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(Screens.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Dnes vychází nové číslo."));

        MainActivity main = tap(deliver("act", "5", "msg", "Anketa", "url", "https://www.publisher.example/anketa"));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.publisher.example/anketa", opened.getDataString());

        assertNull(deliver("act", "4", "msg", "Neznámá akce"));
    }

    @Test
    public void storedTokenIsRegisteredWhenTheTokenServiceCannotBeReached() {
        AppSettings.setPushToken("push-token-7", Screens.app());
        Screens.open(Screens.launcher());
        Screens.waitFor("the token registered", () -> AppSettings.getFlagC(Screens.app()));
        Map<String, Object> record = server.accounts().pushTokens().get("push-token-7");
        assertEquals("5a6b7c8d9e0f1a2b", record.get("deviceId"));
    }

    @Test
    public void tokenIsDeletedWhenTheSystemTurnsNotificationsOff() {
        AppSettings.setPushToken("push-token-7", Screens.app());
        Screens.open(Screens.launcher());
        Screens.waitFor("the token registered", () -> AppSettings.getFlagC(Screens.app()));

        shadowOf(manager).setNotificationsEnabled(false);
        Screens.open(Screens.launcher());
        Screens.waitFor("the token deleted", () -> !AppSettings.getFlagC(Screens.app()));
        assertFalse(server.accounts().pushTokens().containsKey("push-token-7"));
    }

    @Test
    public void rejectedRegistrationIsTriedAgainOnTheNextStart() {
        server.accounts().notifications().put("apiKey", "another-key");
        AppSettings.setPushToken("push-token-7", Screens.app());
        Screens.open(Screens.launcher());
        // Created and resumed, the main screen asks for the token twice; both registrations are refused.
        Screens.waitFor("the registrations refused", () -> server.requests().stream()
                .filter(r -> r.startsWith("POST https://notifications.publisher.example/api/")).count() == 2);
        assertTrue(server.accounts().pushTokens().isEmpty());

        server.accounts().notifications().put("apiKey", "");
        Screens.open(Screens.launcher());
        Screens.waitFor("the token registered", () -> server.accounts().pushTokens().containsKey("push-token-7"));
    }
}
