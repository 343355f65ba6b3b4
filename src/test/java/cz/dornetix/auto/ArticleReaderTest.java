/*
 * Robolectric tests that reach the reader from a home-list tap or a VIEW link, wait for the body
 * HTML its WebView is given, then drive body links and page buttons and check the intents started.
 * Expected titles and texts are read from the stub server's data. finishPage drives the page's
 * finish and draw so the parts shown after the body appear.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;
import app.discussion.Article;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the article reader, opened from the home list and from links, and what it leads to. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp") // tall enough that the whole page is laid out
public class ArticleReaderTest {

    @Before
    public void returningUser() {
        AppSettings.setIntroState(2, Screens.app());
        Screens.allowTap();
    }

    @Test
    public void homeTapOpensTheReaderWithTitleAndBody() {
        Activity main = Screens.open(Screens.launcher());
        String title = title(1025);
        Screens.waitFor("the home list", () -> Screens.withText(main.getWindow().getDecorView(), title) != null);
        View item = Screens.withText(main.getWindow().getDecorView(), title);
        // Climbs from the title's text view to the list row so the tap reaches the row's own
        // target, not an inner view.
        while (!(item.getParent() instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        Screens.tap(clickable(item));
        Activity reader = Screens.next(main);
        assertTrue(reader instanceof ArticleActivity);
        assertTrue(body(reader).contains("Odstavec 1 článku 1025"));
        assertNotNull(Screens.withText(reader.getWindow().getDecorView(), title));
        assertNull("a free article has no lock", reader.findViewById(R.id.purchaseButton));
    }

    @Test
    public void linkOpensTheArticleOfItsId() {
        // The number in the clanek link is the article id the reader loads.
        Activity reader = reader("cncauto://clanek/2001/");
        assertTrue(body(reader).contains("Odstavec 1 článku 2001"));
        assertNotNull(Screens.withText(reader.getWindow().getDecorView(), title(2001)));
    }

    @Test
    public void premiumArticleWithoutSubscriptionShowsTheLock() {
        // Article 1002's body still loads without a subscription; the lock comes only after the
        // page has finished and been drawn.
        Activity reader = reader("cncauto://clanek/1002/");
        String html = body(reader);
        assertTrue(html.contains("Odstavec 1 článku 1002"));
        finishPage(reader);
        Screens.waitFor("the lock", () -> reader.findViewById(R.id.purchaseButton) != null);
        // The expected lock text is read from the stub data, so the check follows what was served.
        String lockText = StubServer.start().data().article(1002).get("lock_text").toString();
        assertNotNull(Screens.withText(reader.getWindow().getDecorView(), lockText));
        Screens.tap(reader.findViewById(R.id.purchaseButton));
        assertEquals(PurchaseActivity.class.getName(), started(reader).getComponent().getClassName());
    }

    @Test
    public void bodyLinksOpenArticleVideoAndYouTube() {
        Activity reader = reader("cncauto://clanek/1001/");
        String html = body(reader);
        WebView web = reader.findViewById(R.id.webview);

        // Each link is found by its scheme and handed to the WebView client as a tap would; the
        // client must claim it and start the matching screen.
        Intent article = follow(reader, web, href(html, "cnc-article:"));
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        ArrayList<Article> articles = article.getParcelableArrayListExtra("arts");
        assertEquals(1002, articles.get(0).getArticleId());

        Intent video = follow(reader, web, href(html, "cnc-video:"));
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // viid is a string extra, 701 being the video the served link names.
        assertEquals("701", video.getStringExtra("viid"));

        Intent youtube = follow(reader, web, href(html, "youtube:"));
        assertEquals(YouTubeActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("AbCdEfGhIjK", youtube.getStringExtra("vid"));
    }

    @Test
    public void pageButtonsOpenDiscussionGalleryVideoRelatedArticleAndTag() {
        Activity reader = reader("cncauto://clanek/1001/");
        // Called only for its wait: finishPage reads the last loaded data and needs the body to be
        // there.
        body(reader);
        finishPage(reader);

        // The like button opens the discussion, with its id in the disid extra.
        Screens.tap(reader.findViewById(R.id.source_content_like));
        Intent discussion = started(reader);
        assertEquals(DiscussionActivity.class.getName(), discussion.getComponent().getClassName());
        assertEquals(901, discussion.getIntExtra("disid", 0));
        Screens.tap(reader.findViewById(R.id.slot0));
        assertEquals(PhotoGalleryActivity.class.getName(), started(reader).getComponent().getClassName());
        Screens.tap(reader.findViewById(R.id.content_image_view_container));
        assertEquals(VideoPlayerActivity.class.getName(), started(reader).getComponent().getClassName());

        Screens.allowTap();
        // The related cards come later than the buttons, so they are waited for before the tap.
        Screens.waitFor("the related cards", () -> reader.findViewById(R.id.click) != null);
        Screens.tap(reader.findViewById(R.id.click));
        ArrayList<Article> related = started(reader).getParcelableArrayListExtra("arts");
        assertEquals(1002, related.get(0).getArticleId());
        // The tag chip labelled SUV leads to the category screen.
        Screens.tap(Screens.withText(reader.getWindow().getDecorView(), "SUV"));
        assertEquals(CategoryActivity.class.getName(), started(reader).getComponent().getClassName());
    }

    @Test
    public void missingArticleShowsThatNoTextIsAvailable() {
        Activity reader = reader("cncauto://clanek/9999/");
        // An id the stub server lacks yields the reader's empty-article text as the body.
        assertTrue(body(reader).contains(reader.getString(R.string.error_empty_article_preview)));
    }

    private static String title(int id) {
        return StubServer.start().data().article(id).get("title").toString();
    }

    /** The reader that a VIEW link opens, as Android delivers the link. */
    static Activity reader(String link) {
        // Sent to the launcher as an outside VIEW link; the main screen then starts the reader.
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Screens.waitFor("the reader to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity reader = Screens.next(main);
        assertTrue(reader instanceof ArticleActivity);
        return reader;
    }

    /** The body HTML the page hands to its WebView once the article has loaded. */
    static String body(Activity reader) {
        // The view and its last loaded data are both polled, as the body is given to the WebView
        // only after the article has loaded.
        Screens.waitFor("the body", () -> reader.findViewById(R.id.webview) != null
                && shadowOf((WebView) reader.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        return shadowOf((WebView) reader.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The WebView finishes the page, takes the page's height and is drawn, as on a device
     * (Robolectric's WebView renders nothing, its provider keeps it 0 high, its windows do not draw).
     */
    static void finishPage(Activity reader) {
        WebView web = reader.findViewById(R.id.webview);
        // Calls the client's onPageFinished directly, with the base URL the body was loaded with.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        Screens.waitFor("the page to show", () -> {
            // Set on every poll, as a layout pass can restore the zero height; 500 px is the
            // height given to the page.
            ReflectionHelpers.setField(web, "mBottom", web.getTop() + 500);
            ReflectionHelpers.callInstanceMethod(web.getViewTreeObserver(), "dispatchOnDraw");
            // A progress bar no longer VISIBLE is the sign that the reader has shown the page.
            return reader.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
        });
    }

    private static String href(String html, String scheme) {
        // Captures the first href value that starts with the quoted scheme, up to its closing
        // quote: for scheme cnc-video: and href="cnc-video:x", group 1 is cnc-video:x.
        // Pattern.quote keeps the scheme's characters literal.
        Matcher m = Pattern.compile("href=\"(" + Pattern.quote(scheme) + "[^\"]+)\"").matcher(html);
        assertTrue("the body links " + scheme, m.find());
        return m.group(1);
    }

    /** A tap on a link of the body, as the WebView hands it to its client; the screen it opens. */
    private static Intent follow(Activity reader, WebView web, String url) {
        Screens.allowTap();
        // true means the client took the URL itself rather than letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        return started(reader);
    }

    private static Intent started(Activity activity) {
        // Waits with peek, which leaves the intent queued, then takes it off so the next call sees
        // only a newer start.
        Screens.waitFor("a screen to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The item's own tap target: the first clickable view in it. */
    private static View clickable(View view) {
        // Depth-first: the view itself, then each child in order; null when nothing in the subtree
        // is clickable.
        if (view.isClickable()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
