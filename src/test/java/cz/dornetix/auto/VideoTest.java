package cz.dornetix.auto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.fetch.AppUtils;

import com.google.android.exoplayer2.ui.PlayerView;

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

    private final StubServer server = StubServer.start();

    @Before
    public void setUp() throws Exception {
        server.data().reload();
        server.clearOverrides();
        AppSettings.setIntE(2, Screens.app());
        AppSettings.setIntV(0, Screens.app());
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        // The app takes one tap a second (UiHelper.isActionAllowed), also across tests.
        Thread.sleep(1000);
    }

    private static void network(int type, int subtype, boolean connected) {
        ConnectivityManager cm = Screens.app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, connected, connected));
    }

    /** The home screen scrolled to its video strip; returns the tap target of the named video. */
    private static View stripCard(Activity main, String title) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        Screens.waitFor("the video strip", () -> {
            list.scrollBy(0, 200);
            return Screens.withText(list, title) != null;
        });
        View card = Screens.withText(list, title);
        while (card.findViewById(R.id.article_container) == null) {
            card = (View) card.getParent();
        }
        return card.findViewById(R.id.article_container);
    }

    /** Taps and opens the player the tap starts. */
    private static Activity tapPlayer(View target, Activity from) throws Exception {
        Thread.sleep(1000);
        target.performClick();
        Screens.waitFor("the player", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        return Screens.open(started);
    }

    private static String media(Activity player) {
        PlayerView view = player.findViewById(R.id.vp_exoPlayer);
        return view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A request of the page for one of its parts (not the page itself). */
    private static WebResourceRequest subResource(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String stream(int video, String quality) {
        return "https://www.video-site.example/media/" + video + "/" + quality + ".mp4";
    }

    @Test
    public void homeStripVideoPlaysInTheChosenQuality() throws Exception {
        AppSettings.setIntV(480, Screens.app());
        Activity main = Screens.open(Screens.launcher());
        Activity player = tapPlayer(stripCard(main, "Týden v kostce"), main);
        assertEquals(stream(703, "480p"), media(player));
    }

    /** Without a stored choice the network type picks the height, never above the shorter screen side; the sheet switches it. */
    @Test
    public void qualityFollowsTheSettingTheNetworkAndTheScreen() throws Exception {
        Activity main = Screens.open(Screens.launcher());
        View card = stripCard(main, "Týden v kostce");
        assertEquals(stream(703, "720p"), media(tapPlayer(card, main)));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true);
        assertEquals(stream(703, "360p"), media(tapPlayer(card, main)));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true);
        Activity player = tapPlayer(card, main);
        assertEquals(stream(703, "480p"), media(player));

        player.findViewById(R.id.vp_exoplayer_settings).performClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(List.of("360p", "480p", "720p"), Screens.texts(sheet));
        Screens.withText(sheet, "720p").performClick();
        assertEquals(stream(703, "720p"), media(player));

        AppSettings.setIntV(1080, Screens.app());
        RuntimeEnvironment.setQualifiers("w400dp-h700dp-mdpi");
        assertEquals(stream(703, "360p"), media(tapPlayer(card, main)));
    }

    /** A video that cannot be loaded is tried once more, then the error dialog closes the player. */
    @Test
    public void failedStartShowsTheErrorDialog() throws Exception {
        Activity main = Screens.open(Screens.launcher());
        Activity player = tapPlayer(stripCard(main, "Nový model v pohybu"), main);
        Screens.waitFor("the error dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return dialogText() != null;
        });
        assertTrue(dialogText().startsWith("Video nelze přehrát."));
        long loads = server.requests().stream().filter(r -> r.contains("/media/701/")).count();
        assertTrue("loads " + loads, loads <= 8);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /** A subscriber's paid live-report video is resolved with the device's headers; a failed request says why. */
    @Test
    public void paidVideoIsResolvedOrTheFailureShown() throws Exception {
        Map<String, Object> comment = ((List<Map<String, Object>>) server.data().liveReport(801).get("comments")).stream()
                .filter(c -> ((Number) c.get("id")).intValue() == 8111).findFirst().get();
        comment.put("video", List.of(702));
        server.accounts().recordReceipt(AppUtils.getDeviceId(Screens.app()), "auto", Map.of("orderId", "o1",
                "packageName", "cz.dornetix.auto", "productId", "premium_month", "purchaseTime", System.currentTimeMillis(),
                "purchaseState", 0, "purchaseToken", "t1", "autoRenewing", true, "acknowledged", false));
        SubscriptionManager.refreshSubscription(Screens.app());
        Activity feed = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://online/801/"))));
        RecyclerView list = feed.findViewById(R.id.list);
        Screens.waitFor("the post with the video", () -> {
            list.scrollBy(0, 100);
            return Screens.withText(list, "Celý test na video.") != null;
        });
        View tap = ((View) Screens.withText(list, "Celý test na video.").getParent()).findViewById(R.id.photo_item___click);
        server.override("www.video-site.example", "GET", "/embed/0/getVideoUrl", r -> Response.text(500, "x"));
        tap.performClick();
        Screens.waitFor("the error", () -> dialogText() != null);
        assertEquals("Chyba serveru (500).", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        network(ConnectivityManager.TYPE_WIFI, 0, false);
        tap.performClick();
        Screens.waitFor("the error", () -> dialogText() != null);
        assertEquals("Nejste připojeni k internetu.", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        server.clearOverrides();
        network(ConnectivityManager.TYPE_WIFI, 0, true);
        assertEquals(stream(702, "1080p"), media(tapPlayer(tap, feed)));
    }

    /** The reader's youtube: link opens the YouTube screen, its cnc-video: link the player, its top video URL the web video screen. */
    @Test
    public void readerLinksOpenTheirVideoScreens() throws Exception {
        server.data().article(1001).put("topvideo_url", "https://www.video-site.example/embed/701");
        Activity reader = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/1001/"))));
        WebView body = reader.findViewById(R.id.webview);
        Screens.waitFor("the body", () -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(body).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("href=\"youtube:AbCdEfGhIjK\""));
        assertTrue(html.contains("href=\"cnc-video:701\""));

        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "youtube:AbCdEfGhIjK"));
        Activity youtube = Screens.next(reader);
        assertTrue(youtube instanceof YouTubeActivity);
        WebView embed = youtube.findViewById(R.id.web_view);
        assertTrue(shadowOf(embed).getLastLoadData().data.contains("https://www.youtube.com/embed/AbCdEfGhIjK?"));
        shadowOf(embed).getWebViewClient().onReceivedError(embed, subResource("https://www.youtube.com/ad.js"), null);
        assertEquals(View.GONE, youtube.findViewById(R.id.loading_view).getVisibility());

        Thread.sleep(1000);
        shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "cnc-video:701");
        Activity player = Screens.next(reader);
        assertEquals(stream(701, "720p"), media(player));

        Thread.sleep(1000);
        reader.findViewById(R.id.content_image_view_container).performClick();
        Activity web = Screens.next(reader);
        assertTrue(web instanceof WebVideoActivity);
        assertEquals("https://www.video-site.example/embed/701", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
