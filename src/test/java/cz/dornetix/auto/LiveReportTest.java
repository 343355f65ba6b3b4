/*
 * Drives the live-report screen under Robolectric against a local stub server, opening it by its
 * deep link and checking both the views and the query strings the server received. Every feed test
 * starts from report(), which clears the request log once the first posts are on screen, so
 * lastQuery() only sees requests caused by the test's own taps and scrolls. Filters are set
 * through pick(), paging runs through scrollToEnd(), and server overrides inject failing or
 * delayed answers for chosen requests. The last two tests cover the report panel inside the
 * article reader rather than the feed screen.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.article.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Response;
import stubserver.StubServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the live report (FeedActivity with the stand-in's report 801). */
@RunWith(RobolectricTestRunner.class)
public class LiveReportTest {

    /**
     * Prefix of every comments request for report 801 in category 8601; lastQuery() cuts it off,
     * so what is left is only the paging and filter parameters, such as "&reportPage=2".
     */
    private static final String COMMENTS = "GET https://www.news-portal.example/kategorie/8601?online-report=801";

    /**
     * Started once per test instance, and JUnit makes a new instance for each test method, so
     * overrides and data edits are not shared between tests.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        AppSettings.setIntroState(2, Screens.app());
        Screens.allowTap();
    }

    @After
    public void closeScreens() {
        // Runs after every test, so the next test opens its screens from nothing.
        Screens.closeAll();
    }

    /** Opens the report by its link, as Android delivers it, and waits for its first posts. */
    private Activity report() {
        // The link goes to the launcher-side activity, which in turn starts the feed; Robolectric
        // does not start it by itself, so the test waits for the pending intent and Screens.next
        // opens it.
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://online/801/")));
        Screens.waitFor("the report to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity feed = Screens.next(main);
        Screens.waitFor("the posts", () -> !badges(feed).isEmpty());
        // Clearing only after the first posts show drops the first-page request, so any later
        // lastQuery() result comes from a pick, a scroll or a refresh.
        server.clearRequests();
        return feed;
    }

    private static RecyclerView list(Activity feed) {
        return feed.findViewById(R.id.list);
    }

    /** The commentators' names on the rows laid out now. */
    private static List<String> badges(Activity feed) {
        List<String> out = new ArrayList<>();
        // isShown is checked on every pass, so a hidden list gives an empty result; only children
        // laid out now are read, not every adapter item, and rows without a badge view are
        // skipped.
        for (int i = 0; list(feed).isShown() && i < list(feed).getChildCount(); i++) {
            TextView badge = list(feed).getChildAt(i).findViewById(R.id.feed_post_item___badge_text);
            if (badge != null) {
                out.add(badge.getText().toString());
            }
        }
        return out;
    }

    /** Taps the selector and the sheet's row with the given text; waits for the new first page. */
    private void pick(Activity feed, int selector, String row) {
        Screens.tap(feed.findViewById(selector).findViewById(R.id.label));
        // The sheet is looked up by fragment tag and its view only exists once the fragment is
        // attached, so both are waited for.
        Screens.waitFor("the sheet", () -> sheet(feed) != null && sheet(feed).getView() != null);
        View view = sheet(feed).getView();
        Screens.waitFor("the sheet's rows", () -> Screens.withText(view, row) != null);
        // The text view itself is not the row; its parent is what takes the tap.
        Screens.tap((View) Screens.withText(view, row).getParent());
        Screens.waitFor("the sheet to close", () -> sheet(feed) == null);
        // The new page is recognised only by badges showing again, so this wait proves a reload
        // only if the old rows leave the layout while it runs.
        Screens.waitFor("the new list", () -> !badges(feed).isEmpty());
    }

    private static DialogFragment sheet(Activity feed) {
        // Returns null when no fragment with this tag is added, which is what the wait for the
        // sheet to close relies on; the cast fails for an activity that is not a FragmentActivity.
        return (DialogFragment) ((FragmentActivity) feed).getSupportFragmentManager().findFragmentByTag("fr_slct");
    }

    /** The last comments request, after the report's id. */
    private String lastQuery() {
        String last = null;
        for (String r : server.requests()) {
            // Overwrites on every match, so the result is the last comments request in the
            // server's log order, or null when none came since the last clear. Example: a request
            // ending "?online-report=801&reportPage=1&commentator[0]=31" gives
            // "&reportPage=1&commentator[0]=31".
            last = r.startsWith(COMMENTS) ? r.substring(COMMENTS.length()) : last;
        }
        return last;
    }

    /** Scrolls to the end until the list stops growing; the number of rows. */
    private static int scrollToEnd(Activity feed) {
        // One-element arrays let the polling lambda change these values, since captured locals
        // must be effectively final.
        int[] count = {-1};
        long[] since = {System.currentTimeMillis()};
        Screens.waitFor("the end of the list", () -> {
            // Each poll scrolls far down so the list asks for its next page.
            list(feed).scrollBy(0, 5000);
            int now = list(feed).getAdapter().getItemCount();
            if (now != count[0]) {
                count[0] = now;
                since[0] = System.currentTimeMillis();
            }
            // Finished once the adapter's count has not changed for more than one second; the
            // returned count is adapter items, not only rows laid out.
            return System.currentTimeMillis() - since[0] > 1000;
        });
        return count[0];
    }

    /** The WebView of the first row laid out now, with the post's page. */
    private static WebView web(Activity feed) {
        // Assumes the first laid-out child is a post row whose web container holds the WebView as
        // its first child.
        return (WebView) ((ViewGroup) list(feed).getChildAt(0).findViewById(R.id.feed_post_item__web_container)).getChildAt(0);
    }

    private static Intent started(Activity feed) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // started one, or null.
        return shadowOf(feed).getNextStartedActivity();
    }

    /** The report opens by its link with its posts; picking a commentator narrows the list to theirs. */
    @Test
    public void opensByLinkAndNarrowsToACommentator() {
        Activity feed = report();
        assertEquals("Představení nových modelů", ((TextView) feed.findViewById(R.id.tv_ttl)).getText().toString());
        assertEquals("Karel Dvořák", badges(feed).get(0));
        // The post's HTML is read from the last loadDataWithBaseURL call recorded by the shadow;
        // nothing is rendered.
        assertTrue(shadowOf(web(feed)).getLastLoadDataWithBaseURL().data.contains("Děkujeme za pozornost, končíme."));
        pick(feed, R.id.slct_subject, "Jan Novák");
        // Picking a commentator restarts paging at page 1 with that commentator as a parameter.
        assertEquals("&reportPage=1&commentator[0]=31", lastQuery());
        // The selector shows its remove button once it holds a value.
        assertTrue(feed.findViewById(R.id.slct_subject).findViewById(R.id.removeButton).isShown());
        // Four rows in all once every page of the filtered list is loaded, and each must carry the
        // picked commentator's badge.
        assertEquals(4, scrollToEnd(feed));
        for (String name : badges(feed)) {
            assertEquals("Jan Novák", name);
        }
    }

    /** Pages follow each other to the end; after a page that failed, a pull to refresh loads them all. */
    @Test
    public void pagesToTheEndAndRefreshesAfterAFailedPage() {
        Activity feed = report();
        // Every request to the category path now answers 500, so the next page fails; the failed
        // request is still logged, hence page 2 below.
        server.override("*", "*", "/kategorie/8601", r -> Response.text(500, "x"));
        scrollToEnd(feed);
        assertEquals("&reportPage=2", lastQuery());
        assertTrue(feed.findViewById(R.id.err_ld).isShown());
        // Overrides are removed before the refresh so the pages can load again.
        server.clearOverrides();
        Screens.row(list(feed), 0);
        // The pull must bring back every page up to page 4 and hide the error view.
        Screens.pull(feed.findViewById(R.id.srl_rfrsh));
        assertEquals(12, scrollToEnd(feed));
        assertEquals("&reportPage=4", lastQuery());
        assertFalse(feed.findViewById(R.id.err_ld).isShown());
    }

    /** A commentator picked while the next page loads gets their own list, not that page. */
    @Test
    public void aPickWhileAPageLoadsShowsThePickedList() {
        // Only the unfiltered second page is slowed by 1.5 seconds, leaving time for a pick before
        // it answers; a filtered request is never delayed.
        server.override("*", "*", "/kategorie/8601", r -> {
            if ("2".equals(r.param("reportPage")) && !r.has("commentator[0]")) {
                Thread.sleep(1500);
            }
            return null;
        });
        Activity feed = report();
        // Scrolls until the page-2 request is logged, so the pick below happens while that slow
        // answer is still pending.
        Screens.waitFor("the second page asked for", () -> {
            list(feed).scrollBy(0, 5000);
            return "&reportPage=2".equals(lastQuery());
        });
        pick(feed, R.id.slct_subject, "Jan Novák");
        assertEquals("&reportPage=1&commentator[0]=31", lastQuery());
        // Four rows and a filtered page 1 as the last request: the late unfiltered page 2 was not
        // appended to the new list.
        assertEquals(4, scrollToEnd(feed));
    }

    /** Removing the category keeps the commentator: the list is theirs again in every category. */
    @Test
    public void aClearedFilterKeepsTheOther() {
        Activity feed = report();
        // The category row adds the filter parameter; three rows in that category across all
        // pages.
        pick(feed, R.id.slct_category, "Důležité");
        assertEquals(3, scrollToEnd(feed));
        pick(feed, R.id.slct_subject, "Jan Novák");
        // Both filters travel together, with the category before the commentator.
        assertEquals("&reportPage=1&filter=important&commentator[0]=31", lastQuery());
        // Only one post is in both the category and the commentator's posts.
        assertEquals(1, list(feed).getAdapter().getItemCount());
        View category = feed.findViewById(R.id.slct_category);
        // Removing the category sends a new page 1 with just the commentator and resets the
        // category label to its all-categories text.
        Screens.tap(category.findViewById(R.id.removeButton));
        Screens.waitFor("the list", () -> !badges(feed).isEmpty());
        assertEquals("&reportPage=1&commentator[0]=31", lastQuery());
        assertEquals("Všechny kategorie", ((TextView) category.findViewById(R.id.label)).getText().toString());
        assertEquals(4, scrollToEnd(feed));
    }

    /** A free video plays, a paid one asks for a subscription; links open the article or a browser tab. */
    @Test
    public void rowActionsOpenTheirTargets() {
        // Edits the server's data before the report opens, so the eleventh post (index 10) carries
        // videos 701 and 702; the cast is unchecked and assumes "comments" is a list of maps.
        Map<String, Object> post = ((List<Map<String, Object>>) server.data().liveReport(801).get("comments")).get(10);
        post.put("video", List.of(701, 702));
        Activity feed = report();
        Screens.waitFor("the videos", () -> Screens.withText(list(feed), "Celý test na video.") != null);
        Screens.tap(((View) Screens.withText(list(feed), "Krátké video z jízdy.").getParent()).findViewById(R.id.photo_item___click));
        // The free video starts a player with the id in the "viid" extra.
        assertEquals("701", started(feed).getStringExtra("viid"));
        Screens.tap(((View) Screens.withText(list(feed), "Celý test na video.").getParent()).findViewById(R.id.photo_item___click));
        // The paid video opens the purchase screen instead.
        assertEquals(PurchaseActivity.class.getName(), started(feed).getComponent().getClassName());
        WebView web = web(feed);
        Screens.allowTap();
        // Calls the row's WebViewClient directly with an app link, as if the page's link were
        // tapped; allowTap is called again before each call.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "cncauto://clanek/1001/");
        assertEquals(ArticleActivity.class.getName(), started(feed).getComponent().getClassName());
        Screens.allowTap();
        // Any other link is handed on as a view intent carrying the same address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/x");
        assertEquals("https://www.example.org/x", started(feed).getDataString());
    }

    /** An article with a report shows its latest posts; its panel and the posts' button open the report. */
    @Test
    public void articleShowsTheReportAndOpensIt() {
        Activity reader = reportArticle();
        RecyclerView page = reader.findViewById(R.id.article_list);
        // Scrolls the article in steps until the report's list is shown and holds its first post's
        // commentator.
        Screens.waitFor("the report's posts", () -> {
            page.scrollBy(0, 300);
            View posts = reader.findViewById(R.id.feedList);
            return posts != null && posts.isShown() && Screens.withText(posts, "Karel Dvořák") != null;
        });
        assertEquals("Představení nových modelů", ((TextView) reader.findViewById(R.id.feedTitle)).getText().toString());
        Screens.tap(reader.findViewById(R.id.feedButton));
        // The posts' button opens report 801 by the "fid" extra.
        assertEquals(801, started(reader).getIntExtra("fid", 0));
        // Back to the top, where the report panel sits, before waiting for it to show.
        page.scrollToPosition(0);
        Screens.waitFor("the panel", () -> reader.findViewById(R.id.partner_tag_tag).isShown());
        Screens.tap(reader.findViewById(R.id.partner_tag_tag));
        Intent started = started(reader);
        assertEquals(FeedActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(801, started.getIntExtra("fid", 0));
    }

    /** An article refreshed to another report while its report's posts still load shows the new report. */
    @Test
    public void articleRefreshedToAnotherReportShowsIt() {
        // The posts of report 801 answer slowly, so the article is refreshed while they load.
        server.override("*", "*", "/kategorie/8601", r -> {
            // Only requests for report 801 are held for six seconds, so that report is still
            // loading when the article is refreshed.
            if (r.intParam("online-report", 0) == 801) {
                Thread.sleep(6000);
            }
            return null;
        });
        // The copy is shallow, so report 802 shares report 801's posts list and shows the same
        // commentators; only its id and title differ.
        Map<String, Object> other = new LinkedHashMap<>(server.data().liveReport(801));
        other.put("id", 802);
        other.put("title", "Druhá reportáž");
        server.data().liveReports().add(other);
        // Cleared so the wait below sees only the article's own report request.
        server.clearRequests();
        Activity reader = reportArticle();
        RecyclerView page = reader.findViewById(R.id.article_list);
        Screens.waitFor("the report's posts asked for", () -> {
            page.scrollBy(0, 300);
            return lastQuery() != null;
        });
        // Points article 1003 to the new report on the server before the refresh asks for it
        // again.
        server.data().article(1003).put("online", 802);
        Screens.row(page, 0);
        Screens.pull(reader.findViewById(R.id.article_list_refresh));
        Screens.waitFor("the refreshed body's row", () -> {
            page.scrollBy(0, 300);
            return reader.findViewById(R.id.webview) != null;
        });
        ArticleReaderTest.finishPage(reader);
        Screens.waitFor("the new report's posts", () -> {
            page.scrollBy(0, 300);
            View posts = reader.findViewById(R.id.feedList);
            // Waits both for a request for report 802 and for its posts on screen.
            return server.requests().stream().anyMatch(r -> r.contains("online-report=802"))
                    && posts != null && posts.isShown() && Screens.withText(posts, "Karel Dvořák") != null;
        });
        // The title must be the new report's, not the late answer for report 801.
        assertEquals("Druhá reportáž", ((TextView) reader.findViewById(R.id.feedTitle)).getText().toString());
    }

    /** Opens the article with report 801 and loads its body, whose row comes before the report's panel. */
    private static Activity reportArticle() {
        // Opens article 1003 by its link through the article reader test's helper.
        Activity reader = ArticleReaderTest.reader("cncauto://clanek/1003/");
        RecyclerView page = reader.findViewById(R.id.article_list);
        // The loaded article's header grows and pushes the body's row below the screen (taken out
        // of the layout): scroll until the row shows, with its body.
        Screens.waitFor("the body's row with the body", () -> {
            page.scrollBy(0, 300);
            WebView web = reader.findViewById(R.id.webview);
            return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
        });
        // finishPage is only called once the body's HTML has been loaded.
        ArticleReaderTest.finishPage(reader);
        return reader;
    }
}
