/*
 * Opens the photo gallery the way a reader reaches it, from an article's photo strip or from a
 * photo in a live-report post, and checks the pager's pages, the counter text and the ads, login
 * prompt and lock page placed between photos. Remote settings are written into the stub server's
 * data and then fetched and activated before the gallery opens, so each test's values are in
 * force. page() moves the pager without animation and finds the page in front by comparing each
 * child's left edge with the pager's scroll offset.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.article.AppSettings;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import ads.AdCard;

import cz.dornetix.auto.ui.GalleryLock;
import cz.dornetix.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the photo gallery, opened from the article's photo strip as a reader taps it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {

    private final StubServer server = StubServer.start();

    @Before
    public void setUp() throws Exception {
        // Tears down Glide's shared instance, so images loaded by an earlier test are not reused.
        Glide.tearDown();
        AppSettings.setIntroState(2, Screens.app());
        // Called with no key only to fetch and activate the server's current remote settings
        // before any screen opens.
        remote(null, null);
    }

    /** Remote settings as the app reads them after its next fetch. */
    private void remote(String key, Object value) throws Exception {
        if (key != null) {
            server.data().remoteConfig().put(key, value);
        }
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // A minimum fetch interval of 0 means a fresh fetch every time instead of a cached one;
        // activation runs only after a successful fetch.
        Task<Boolean> done = config.fetch(0).onSuccessTask(v -> config.activate());
        // isComplete is also true when the fetch or activation failed, so this wait alone does not
        // prove the values took effect.
        Screens.waitFor("the remote settings", done::isComplete);
    }

    /** Opens the article by its link, taps the first photo of its strip and opens the gallery. */
    private Activity gallery(int articleId) {
        Activity reader = Screens.next(Screens.open(link("clanek/" + articleId)));
        // the strip is in the article's header row, there only once the article is laid out
        View[] slot = {null};
        // The assignment inside the condition keeps the found slot for the tap below.
        Screens.waitFor("the photo strip", () -> (slot[0] = reader.findViewById(R.id.slot0)) != null && slot[0].isShown());
        Screens.tap(slot[0]);
        return open(reader);
    }

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://" + path + "/"));
    }

    private static Activity open(Activity from) {
        // Robolectric records the started intent without starting it, so its target is checked and
        // the gallery is then opened by hand.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(PhotoGalleryActivity.class.getName(), started.getComponent().getClassName());
        Activity gallery = Screens.open(started);
        Screens.waitFor("the pager", () -> gallery.findViewById(R.id.pager).isShown());
        return gallery;
    }

    private static String counter(Activity gallery) {
        return ((TextView) gallery.findViewById(R.id.text_pages)).getText().toString();
    }

    /** Moves the pager by one page and returns the page now in front. */
    private static View page(Activity gallery, int step) {
        ViewPager pager = gallery.findViewById(R.id.pager);
        // A step of 0 leaves the pager where it is and only returns the page in front.
        int position = pager.getCurrentItem() + step;
        pager.setCurrentItem(position, false);
        Screens.waitFor("page " + position, () -> front(pager) != null);
        return front(pager);
    }

    private static View front(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // With no animation the front page is the child whose left edge equals the pager's
            // scroll offset; while children are not laid out yet, none matches, null is returned
            // and page() keeps waiting.
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        return null;
    }

    private static String caption(View page) {
        return ((TextView) page.findViewById(R.id.galleryTitle)).getText().toString();
    }

    @Test
    public void opensFromTheArticleStripAndPages() {
        server.clearRequests();
        Activity gallery = gallery(1001);
        // The thumbnail request for the first photo of gallery 501 proves the strip loaded its
        // images from the server.
        Screens.waitFor("the strip's thumbnail", () -> server.requests().stream().anyMatch(r -> r.endsWith("/galerie/501/1_t.png")));
        View first = page(gallery, 0);
        assertEquals("1/4", counter(gallery));
        assertEquals("Pohled zepředu", caption(first));
        // The photo's drawable is set only once its image has loaded, hence the wait.
        Screens.waitFor("the photo", () -> ((ImageView) first.findViewById(R.id.imageView)).getDrawable() != null);
        View second = page(gallery, 1);
        assertEquals("2/4", counter(gallery));
        assertEquals("Pohled zboku", caption(second));
    }

    /** Ads come every N-th slot and the login prompt from the N-th photo, both as the remote settings say. */
    @Test
    public void adSlotsAndLoginPromptFollowTheRemoteSettings() throws Exception {
        remote("gallery_ad_position", 3);
        // Ads every third slot and the login prompt from the second photo.
        remote("gallery_login_position", 2);
        Activity gallery = gallery(1001);
        View prompt = gallery.findViewById(R.id.login_prompt);
        assertEquals("1/4", counter(gallery));
        assertFalse(prompt.isShown());
        page(gallery, 1);
        assertEquals("2/4", counter(gallery));
        assertTrue(prompt.isShown());
        assertTrue(page(gallery, 1) instanceof AdCard);
        // The third slot is an ad, and the counter shows the ad's text instead of a number.
        assertEquals("Reklama", counter(gallery));
        assertEquals("Interiér", caption(page(gallery, 1)));
        assertEquals("3/4", counter(gallery));
        assertEquals("Zavazadlový prostor", caption(page(gallery, 1)));
        // The sixth slot is the next ad, and the pages then run on into the first photo again.
        assertTrue(page(gallery, 1) instanceof AdCard);
        assertEquals("Pohled zepředu", caption(page(gallery, 1)));
        assertEquals("1/4", counter(gallery));
        Screens.tap(gallery.findViewById(R.id.button_login));
        // The prompt's button starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    /** A gallery of more than 300 photos is handed over empty and loaded by the gallery from the server. */
    @Test
    public void largeGalleryIsLoadedByTheGallery() {
        List<Object> photos = (List<Object>) server.data().gallery(503).get("photos");
        // Pads gallery 503 with caption-only entries until it holds 301 photos, just over the
        // limit.
        while (photos.size() < 301) {
            photos.add(Map.of("text", "Foto " + photos.size()));
        }
        Activity gallery = gallery(2003);
        // The gallery asks the server for gallery 503 itself instead of getting the photos from
        // the article.
        assertTrue(server.requests().stream().anyMatch(r -> r.endsWith("/mobilapp/galerie/503")));
        assertEquals("Volant", caption(page(gallery, 0)));
        assertEquals("1/301", counter(gallery));
        assertEquals("Displej", caption(page(gallery, 1)));
    }

    /** A locked gallery ends in the lock page at its lock position, whose button opens the purchase screen. */
    @Test
    public void lockedGalleryEndsInTheLockPage() throws Exception {
        // A lock at position 2 gives a pager of exactly two pages, the first photo and then the
        // lock page, though the counter still counts all three photos.
        server.data().gallery(502).put("lock", 2);
        Activity gallery = gallery(2001);
        assertEquals("Na startu", caption(page(gallery, 0)));
        assertEquals("1/3", counter(gallery));
        View lock = page(gallery, 1);
        assertTrue(lock instanceof GalleryLock);
        // The lock page shows an empty counter.
        assertEquals("", counter(gallery));
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
        Screens.tap(lock.findViewById(R.id.purchaseButton));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    /** A live-report photo opens at its index; too few photos for a run still get one ad, last; a swipe down closes. */
    @Test
    public void opensFromALiveReportPhotoAndClosesOnSwipeDown() {
        Activity feed = Screens.next(Screens.open(link("online/801")));
        RecyclerView list = feed.findViewById(R.id.list);
        Screens.waitFor("the post with photos", () -> {
            // Small steps keep the post with the captioned photo within the laid-out rows.
            list.scrollBy(0, 100);
            return Screens.withText(list, "Detail") != null;
        });
        Screens.tap(((View) Screens.withText(list, "Detail").getParent()).findViewById(R.id.photo_item___click));
        Activity gallery = open(feed);
        assertEquals("Detail", caption(page(gallery, 0)));
        // The tapped photo is the second of the post's two, so the gallery opens on it with "2/2".
        assertEquals("2/2", counter(gallery));
        // After the last photo comes one ad, and then the first photo again.
        assertTrue(page(gallery, 1) instanceof AdCard);
        View first = page(gallery, 1);
        assertEquals("Pódium", caption(first));
        ImageView photo = first.findViewById(R.id.imageView);
        Screens.waitFor("the photo", () -> photo.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // A synthetic drag straight down by 200 pixels over 20 milliseconds on the photo must
        // finish the gallery.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 140, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 240, 0));
        assertTrue(gallery.isFinishing());
    }
}
