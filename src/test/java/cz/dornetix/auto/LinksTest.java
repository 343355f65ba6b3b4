/*
 * Robolectric tests that hand view links, a push message and a link inside an article body to the
 * app, and check which activity each one starts and with which extras. The @Before step sets the
 * intro state to 2, the value a finished intro leaves, and the rating time to now, then prepares
 * the sign-in device state. A link reaches either a freshly started main screen through
 * VersionCheckTest.startMain, or a running one through deliver(). The titles asserted come from
 * the stub server's data.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;
import app.discussion.Album;
import app.discussion.Article;
import cz.dornetix.login.LoginActivity;
import cz.dornetix.login.NoUser;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: links and launch intents, as Android hands them to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    /**
     * Answers every request the screens make here; its data supplies the asserted titles.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void returningUser() {
        AppSettings.setIntroState(2, Screens.app());
        AppSettings.setRatingShownTime(System.currentTimeMillis(), Screens.app());
        SignIn.prepareDevice();
        NoUser.reset();
    }

    /**
     * An ACTION_VIEW intent for the link, in the form a tapped link reaches the app.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void siteArticleLinkOpensTheArticle() {
        // Screens.next(main) gives the activity the main screen started for the link.
        MainActivity main = VersionCheckTest.startMain(view("https://www.news-portal.example/clanek/1001"));
        Activity reader = Screens.next(main);
        assertTrue(reader instanceof ArticleActivity);
        Screens.waitFor("the article", () -> Screens.withText(reader.getWindow().getDecorView(),
                "Škoda mění ceny modelu Corolla") != null);
    }

    @Test
    public void eachLinkKindOpensItsScreen() throws Exception {
        // setup() runs the full create, start and resume cycle. Every link below goes to this same
        // instance through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Screens.launcher()).setup();
        MainActivity main = controller.get();
        // Links are delivered only after MainActivity.isRestored reports true for this screen.
        Screens.waitFor("the version check", () -> MainActivity.isRestored(main));

        Intent feed = deliver(controller, "cncauto://online/801/");
        // The custom scheme's online path passes its number as the fid extra.
        assertEquals(801, feed.getIntExtra("fid", 0));
        // The percent-encoded tag in the link decodes to the album title "bezpečnost".
        Intent tag = deliver(controller, "https://www.news-portal.example/tag/bezpe%C4%8Dnost/");
        assertEquals("bezpečnost", ((Album) tag.getParcelableExtra("ctg")).getTitle());
        Intent purchase = deliver(controller, "cncauto://premium/promo/");
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertTrue(purchase.getStringExtra("pd").contains("premium_month_promo"));
        // A category link starts no activity, so deliver returns null.
        assertNull(deliver(controller, "https://www.news-portal.example/kategorie/101/"));
        Intent login = deliver(controller, "https://www.news-portal.example/prihlaseni");
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Screens.open(login).finish();
    }

    /** Hands the link to the running main screen. */
    private static Intent deliver(ActivityController<MainActivity> controller, String link) throws InterruptedException {
        Screens.allowTap();
        controller.newIntent(view(link));
        // idle() runs what newIntent posted, so the started activity is recorded before it is
        // read. getNextStartedActivity also removes that intent, so one link's result never shows
        // up in the next link's check.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void pushOpensTheArticleWithItsTitleAndImage() {
        // The push payload: act, aid, msg, at and ai. The title and image from the message must
        // reach the article the reader gets.
        Bundle data = new Bundle();
        data.putString("act", "3");
        data.putString("aid", "1003");
        data.putString("msg", "Nová zpráva");
        data.putString("at", "Titulek ze zprávy");
        data.putString("ai", "https://www.news-portal.example/img/1003.jpg");
        Robolectric.setupService(FCM.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification posted; its content intent is replayed as the main screen's
        // launch intent.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);

        // The saved intent inside the PendingIntent is what starts the main screen, as a tap on
        // the notification would.
        MainActivity main = VersionCheckTest.startMain(shadowOf(notification.contentIntent).getSavedIntent());
        Article article = (Article) shadowOf(main).getNextStartedActivity().getParcelableArrayListExtra("arts").get(0);
        assertEquals(1003, article.getArticleId());
        assertEquals("Titulek ze zprávy", article.getTitle());
        assertEquals("https://www.news-portal.example/img/1003.jpg", article.getImageUrl());
    }

    @Test
    public void siteLinkInTheArticleBodyOpensInTheApp() throws Exception {
        Activity reader = Screens.next(VersionCheckTest.startMain(view("cncauto://clanek/1001/")));
        RecyclerView page = (RecyclerView) find(reader.getWindow().getDecorView(), RecyclerView.class);
        WebView[] body = new WebView[1];
        Screens.waitFor("the article body", () -> {
            // Each poll scrolls another 1000 px, until a WebView is bound and has been given HTML.
            page.scrollBy(0, 1000);
            body[0] = (WebView) find(page, WebView.class);
            return body[0] != null && shadowOf(body[0]).getLastLoadDataWithBaseURL() != null;
        });
        // Takes the first site article link out of the loaded HTML, capturing the full address.
        Matcher link = Pattern.compile("href=\"(https://www\\.news-portal\\.example/clanek/[0-9]+)\"")
                .matcher(shadowOf(body[0]).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());

        Screens.allowTap();
        // A true return means the WebView does not load the link itself. Instead the reader starts
        // an activity whose first article id matches the number in the link.
        assertTrue(shadowOf(body[0]).getWebViewClient().shouldOverrideUrlLoading(body[0], link.group(1)));
        Article linked = (Article) shadowOf(reader).getNextStartedActivity().getParcelableArrayListExtra("arts").get(0);
        assertEquals(link.group(1), "https://www.news-portal.example/clanek/" + linked.getArticleId());
    }

    /**
     * A depth-first search that returns the first view of the type, the root included, or null if
     * there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
