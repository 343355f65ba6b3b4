/*
 * Tests native and web video playback on a fixed screen of 411 by 891 dp at xxhdpi. setUp stores
 * no quality choice and a connected Wi-Fi network; tests switch the network with network and
 * change server data, and tearDown reloads that data and the static subscription state. Players
 * are found by tapping a view and opening the VideoPlayerActivity intent that the tap started;
 * media reads the URL of the item ExoPlayer is playing, and stream builds the expected URL from a
 * video id and quality label. Error dialogs are read through dialogText, and YouTube pages through
 * embedPage.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.fetch.AppUtils;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Response;
import stubserver.StubServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: videos played natively from the home strip, the reader and the live report; web video and YouTube. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class VideoTest {

    /**
     * One server, whose data and overrides the tests change and tearDown resets.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() throws Exception {
        AppSettings.setIntroState(2, Screens.app());
        // A quality of 0 means no stored choice, so the network and the screen decide.
        AppSettings.setVideoQuality(0, Screens.app());
        network(ConnectivityManager.TYPE_WIFI, 0, true);
    }

    /** The app's subscription state is static: the next test starts unsubscribed. */
    @After
    public void tearDown() {
        // Tests edit the server's data in place, so it is reloaded before the subscription is
        // refreshed from it.
        server.data().reload();
        SubscriptionManager.refreshSubscription(Screens.app());
    }

    private static void network(int type, int subtype, boolean connected) {
        ConnectivityManager cm = Screens.app().getSystemService(ConnectivityManager.class);
        // The same flag marks the network both available and connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, connected, connected));
    }

    /** The home screen scrolled to its video strip; returns the tap target of the named video. */
    private static View stripCard(Activity main, String title) {
        // A one-slot array, because the lambda writes the list through it.
        RecyclerView[] list = new RecyclerView[1];
        Screens.waitFor("the video strip", () -> {
            list[0] = main.findViewById(R.id.recyclerView);
            if (list[0] == null) {
                return false;
            }
            // Scrolls 200 px per poll so the list binds further rows until the title shows up.
            list[0].scrollBy(0, 200);
            return Screens.withText(list[0], title) != null;
        });
        View card = Screens.withText(list[0], title);
        // Climbs from the title's view to the first ancestor that holds article_container, then
        // returns that container as the tap target.
        while (card.findViewById(R.id.article_container) == null) {
            card = (View) card.getParent();
        }
        return card.findViewById(R.id.article_container);
    }

    /** Taps and opens the player the tap starts. */
    private static Activity tapPlayer(View target, Activity from) throws Exception {
        Screens.tap(target);
        // peek leaves the intent in place so the next line can take it.
        Screens.waitFor("the player", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        return Screens.open(started);
    }

    private static String media(Activity player) {
        PlayerView view = player.findViewById(R.id.vp_exoPlayer);
        return view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * Gives null when no dialog exists or the latest one is dismissed; the text is read from
     * android.R.id.message.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The page that YoutubeActivity hands the WebView's loadData, base64 decoded as the WebView reads it. */
    private static String embedPage(WebView web) {
        // The page handed to loadData is base64, so it is decoded to search the markup.
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static String stream(int video, String quality) {
        return "https://www.video-site.example/media/" + video + "/" + quality + ".mp4";
    }

    @Test
    public void homeStripVideoPlaysInTheChosenQuality() throws Exception {
        // A stored 480 overrides the network's choice.
        AppSettings.setVideoQuality(480, Screens.app());
        Activity main = Screens.open(Screens.launcher());
        Activity player = tapPlayer(stripCard(main, "Týden v kostce"), main);
        assertEquals(stream(703, "480p"), media(player));
    }

    /** Without a stored choice the network type picks the height, never above the shorter screen side; the sheet switches it. */
    @Test
    public void qualityFollowsTheSettingTheNetworkAndTheScreen() throws Exception {
        Activity main = Screens.open(Screens.launcher());
        View card = stripCard(main, "Týden v kostce");
        // Worked values: Wi-Fi gives 720p, EDGE 360p, UMTS 480p; the shorter side is 411 dp at
        // xxhdpi, about 1233 px, so 720 is not capped.
        assertEquals(stream(703, "720p"), media(tapPlayer(card, main)));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        assertEquals(stream(703, "360p"), media(tapPlayer(card, main)));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
        Activity player = tapPlayer(card, main);
        assertEquals(stream(703, "480p"), media(player));

        // The settings sheet offers the three qualities, and choosing one switches the playing
        // item in place.
        Screens.tap(player.findViewById(R.id.vp_exoplayer_settings));
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("360p", "480p", "720p"), Screens.texts(sheet));
        Screens.tap(Screens.withText(sheet, "720p"));
        assertEquals(stream(703, "720p"), media(player));

        AppSettings.setVideoQuality(1080, Screens.app());
        // A stored 1080 is capped by the screen: 400 dp at mdpi is 400 px, above 360 and below
        // 480, so 360p is picked.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-mdpi");
        assertEquals(stream(703, "360p"), media(tapPlayer(card, main)));
    }

    /** A video that cannot be loaded is tried once more, then the error dialog closes the player. */
    @Test
    public void failedStartShowsTheErrorDialog() throws Exception {
        Activity main = Screens.open(Screens.launcher());
        Activity player = tapPlayer(stripCard(main, "Nový model v pohybu"), main);
        Screens.waitFor("the error dialog", () -> {
            // Each poll advances one second of looper time so the retry delays pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialogText() != null;
        });
        assertTrue(dialogText().startsWith("Video nelze přehrát."));
        // Requests for video 701's media stay at or below eight, so retrying comes to an end.
        long loads = server.requests().stream().filter(r -> r.contains("/media/701/")).count();
        assertTrue("loads " + loads, loads <= 8);
        Screens.tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button closes the player.
        assertTrue(player.isFinishing());
    }

    /** A subscriber's paid live-report video is resolved with the device's headers; a failed request says why. */
    @Test
    public void paidVideoIsResolvedOrTheFailureShown() throws Exception {
        // Attaches video 702 to comment 8111 of live report 801.
        Map<String, Object> comment = ((List<Map<String, Object>>) server.data().liveReport(801).get("comments")).stream()
                .filter(c -> ((Number) c.get("id")).intValue() == 8111).findFirst().get();
        comment.put("video", List.of(702));
        // A receipt for this device's id makes refreshSubscription find an active subscription.
        server.accounts().recordReceipt(AppUtils.getDeviceId(Screens.app()), "auto", Map.of("orderId", "o1",
                "packageName", "cz.dornetix.auto", "productId", "premium_month", "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "purchaseToken", "t1", "autoRenewing", true, "acknowledged", false));
        SubscriptionManager.refreshSubscription(Screens.app());
        // The link opens a routing screen; next takes the live report it starts.
        Activity feed = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://online/801/"))));
        RecyclerView list = feed.findViewById(R.id.list);
        Screens.waitFor("the post with the video", () -> {
            list.scrollBy(0, 100);
            return Screens.withText(list, "Celý test na video.") != null;
        });
        // The tap target is a sibling of the text view under the same parent.
        View tap = ((View) Screens.withText(list, "Celý test na video.").getParent()).findViewById(R.id.photo_item___click);
        // The URL lookup answers 500, and the dialog shows that status.
        server.override("www.video-site.example", "GET", "/embed/0/getVideoUrl", r -> Response.text(500, "x"));
        Screens.tap(tap);
        Screens.waitFor("the error", () -> dialogText() != null);
        assertEquals("Chyba serveru (500).", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // With the network disconnected the dialog names the lost connection.
        network(ConnectivityManager.TYPE_WIFI, 0, false);
        Screens.tap(tap);
        Screens.waitFor("the error", () -> dialogText() != null);
        assertEquals("Nejste připojeni k internetu.", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // Overrides cleared and network back, so the lookup succeeds and the player gets 1080p.
        server.clearOverrides();
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals(stream(702, "1080p"), media(tapPlayer(tap, feed)));
    }

    /** The reader's youtube: link opens the YouTube screen, its cnc-video: link the player, its top video URL the web video screen. */
    @Test
    public void readerLinksOpenTheirVideoScreens() throws Exception {
        // Set before the reader opens, so the article carries a top video.
        server.data().article(1001).put("topvideo_url", "https://www.video-site.example/embed/701");
        Activity reader = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/1001/"))));
        WebView body = reader.findViewById(R.id.webview);
        Screens.waitFor("the body", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("href=\"youtube:AbCdEfGhIjK\""));
        assertTrue(html.contains("href=\"cnc-video:701\""));

        Screens.allowTap();
        // Calls the client as the WebView would on a link click; true means the app handles the
        // link itself.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "youtube:AbCdEfGhIjK"));
        Activity youtube = Screens.next(reader);
        assertTrue(youtube instanceof YouTubeActivity);
        WebView embed = youtube.findViewById(R.id.web_view);
        assertTrue(embedPage(embed).contains("https://www.youtube.com/embed/AbCdEfGhIjK?"));

        Screens.allowTap();
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "cnc-video:701");
        Activity player = Screens.next(reader);
        assertEquals(stream(701, "720p"), media(player));

        // Tapping the top video area opens the web video screen on the embed URL.
        Screens.tap(reader.findViewById(R.id.content_image_view_container));
        Activity web = Screens.next(reader);
        assertTrue(web instanceof WebVideoActivity);
        assertEquals("https://www.video-site.example/embed/701", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** A video id with characters that have a meaning in a URL stays inside the embed URL, escaped. */
    @Test
    public void youTubeIdStaysEscapedInTheEmbedUrl() {
        Activity youtube = Screens.open(new Intent(Screens.app(), YouTubeActivity.class).putExtra("vid", "a&b"));
        // The & of the id is escaped as %26, so it cannot end the id and start a new parameter
        // before autoplay.
        assertTrue(embedPage(youtube.findViewById(R.id.web_view)).contains("https://www.youtube.com/embed/a%26b?autoplay=1&"));
    }
}
