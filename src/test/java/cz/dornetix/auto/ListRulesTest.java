/*
 * Robolectric tests of the list screens' edge cases: search paging while the query changes, swipe
 * to remove with undo, the hidden open-by-number dialog, cancelling and blocking the offline
 * download, and the retry and refresh paths after server errors. Tests slow or fail the shared
 * stub server's answers with overrides and count its recorded requests. The @After step cancels
 * any download and clears both, so nothing carries into the next test. The waiting and tapping
 * helpers come from ListScreensTest. pass() moves both wall time and the looper clock, because the
 * app's worker threads and its main-thread timers run on separate clocks.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BaseAdapter;
import app.article.DataManager;
import app.discussion.Article;
import app.discussion.Section;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Response;
import stubserver.StubServer;

import static cz.dornetix.auto.ListScreensTest.root;
import static cz.dornetix.auto.ListScreensTest.scrollToEnd;
import static cz.dornetix.auto.ListScreensTest.sleep;
import static cz.dornetix.auto.ListScreensTest.tap;
import static cz.dornetix.auto.ListScreensTest.titles;
import static cz.dornetix.auto.ListScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of jobs 11–14: paging, undo, cancel, the error paths. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    /**
     * The host that the overrides below match.
     */
    private static final String NEWS = "www.news-portal.example";
    private final StubServer server = StubServer.start();

    @After
    public void tearDown() {
        DataManager.getInstance().cancelDownload();
        server.clearOverrides();
        server.clearRequests();
    }

    /**
     * Counts the recorded requests whose text contains part, across the whole test so far.
     */
    private long requests(String part) {
        return server.requests().stream().filter(r -> r.contains(part)).count();
    }

    /**
     * The network that online(false) saves and online(true) restores. It is null until
     * online(false) has run, so calling online(true) first would leave no active network.
     */
    private NetworkInfo network;

    private void online(boolean online) {
        ConnectivityManager manager = Screens.app().getSystemService(ConnectivityManager.class);
        if (!online) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    /** Lets time pass, for the app's threads and on the main looper's clock. */
    private static void pass(long ms) {
        // Real sleep first, so worker threads can finish, then the same span on the looper clock
        // for the timers they post.
        sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void searchPagesToTheEndAlsoWhenTheTextChangesWhileAPageLoads() {
        // Second pages answer slowly, so the text can change while one loads.
        server.override(NEWS, "GET", "/vyhledavani/?", r -> {
            if ("2".equals(r.param("p"))) {
                Thread.sleep(1000);
            }
            return null;
        });
        Activity main = Screens.main();
        tap(main.findViewById(R.id.action_search));
        Activity search = Screens.next(main);
        SearchView box = search.findViewById(R.id.search_view);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        box.setQuery("krátký", false);
        until("results", () -> list.getAdapter().getItemCount() > 0);
        // Scrolling to the last row asks for page 2, which the override holds for a second.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        until("the second page asked for", () -> requests("&p=2&") > 0);

        // The query changes while page 2 is still held. The new query's results must show and page
        // out in full despite the old page's late answer.
        box.setQuery("článku 1", false);
        until("the new results", () -> titles(list).contains("Škoda představila nový Corolla"));
        // 25 articles: 20, then 5, and no load-more row after them.
        assertEquals(25, scrollToEnd(list));

        // & is part of the text, not the start of another parameter: nothing holds "Ford & Ceed".
        box.setQuery("Ford & Ceed", false);
        until("the empty view", () -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void swipeRemovesASavedArticleAndUndoPutsItBack() {
        DataManager manager = DataManager.getInstance();
        // The article is cached first, so the saved list opens with one row.
        assertTrue(manager.ensureArticleCached(1006, Screens.app()));
        Article article = new Article(1006);
        Activity saved = Screens.open(new Intent(Screens.app(), SavedActivity.class));
        RecyclerView list = saved.findViewById(R.id.recycler_view);
        until("the saved list", () -> !titles(list).isEmpty());

        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // A drag from 90% of the width leftward, in 8 moves of a tenth of that x, 20 ms apart,
        // ending at 10% over 200 ms. For example, a width of 1000 goes from 900 to 100.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - 8 * x / 10, y, 0));
        until("the removal", () -> list.getAdapter().getItemCount() == 0);
        // Removing the row also removes the article from the cache, and the empty view shows.
        assertFalse(manager.isCached(article));
        assertEquals(View.VISIBLE, saved.findViewById(R.id.empty_view).getVisibility());

        // The undo is found by its text and clicked directly; it must restore both the row and the
        // cache entry.
        until("the undo", () -> Screens.withText(root(saved), saved.getString(R.string.btn_undo)) != null);
        Screens.withText(root(saved), saved.getString(R.string.btn_undo)).performClick();
        until("the article back", () -> titles(list).contains("Mazda mění ceny modelu XC40"));
        assertTrue(manager.isCached(article));
        assertEquals(View.GONE, saved.findViewById(R.id.empty_view).getVisibility());
    }

    /** Holds a finger on the hidden spot for the 1.2 s the screen waits for. */
    private static AlertDialog openByNumber(Activity saved) {
        View fad = saved.findViewById(R.id.fad);
        long t = SystemClock.uptimeMillis();
        fad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A real 1.2 s sleep with the finger down, then polling until an AlertDialog is showing.
        sleep(1200);
        until("the dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The finger is lifted only after the dialog is up, 1300 ms after the down event.
        fad.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 1, 1, 0));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void openByNumberRefusesWhatIsNotANumber() {
        Activity saved = Screens.open(new Intent(Screens.app(), SavedActivity.class));
        AlertDialog dialog = openByNumber(saved);
        ((EditText) dialog.findViewById(R.id.editText)).setText("12a");
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Text with a letter closes the dialog and starts nothing.
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(saved).getNextStartedActivity());

        // A fresh dialog is opened for the second try; a plain number opens that article in the
        // reader.
        dialog = openByNumber(saved);
        ((EditText) dialog.findViewById(R.id.editText)).setText("1006");
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent reader = shadowOf(saved).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(1006, ((Article) reader.getParcelableArrayListExtra("arts").get(0)).getArticleId());
    }

    /**
     * The refresh action asks for confirmation first; only its positive button starts the
     * download.
     */
    private static void startDownload(MainActivity main) {
        tap(main.findViewById(R.id.action_refresh));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void aSecondTapCancelsTheDownloadAndItStops() {
        // Articles answer slowly, so the download is still running at the second tap.
        server.override(NEWS, "GET", "/app_export/difflayout/mobilapp2/clanek/.*", r -> {
            Thread.sleep(300);
            return null;
        });
        MainActivity main = Screens.main();
        startDownload(main);
        until("articles downloading", () -> requests("/mobilapp2/clanek/") > 0);
        // The second tap, through the toolbar menu item's action view, cancels at once: right
        // after it the manager is idle and the progress bar is gone.
        tap(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh).getActionView());
        assertFalse(DataManager.getInstance().isBusy());
        assertEquals(View.GONE, main.findViewById(R.id.syncProgressBar).getVisibility());

        // Requests already sent may still finish; after them nothing more is asked.
        pass(1500);
        // After a first 1.5 s, in which requests already sent (300 ms each) can finish, the count
        // is taken; a second 1.5 s must add none, and no done toast may appear.
        long stopped = requests("/mobilapp2/clanek/");
        pass(1500);
        assertEquals(stopped, requests("/mobilapp2/clanek/"));
        assertNotEquals(main.getString(R.string.download_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheDownloadShowsTheErrorAndDoesNotStart() {
        MainActivity main = Screens.main();
        // The network is taken away before the download starts, so it must not begin at all.
        online(false);
        startDownload(main);
        // The app is not busy, and the latest dialog shows the offline title.
        assertFalse(DataManager.getInstance().isBusy());
        assertTrue(Screens.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.error_offline_title)));
    }

    @Test
    public void tagListRetriesAfterAnError() {
        // Every tag request fails with 500 until the override is cleared.
        server.override(NEWS, "GET", "/tag/.*", r -> Response.text(500, "down"));
        Screens.main();
        Activity tag = Screens.next(Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://tag/SUV/"))));
        until("the error", () -> tag.findViewById(R.id.button_retry).getVisibility() == View.VISIBLE);
        // The override is cleared before retry, so the retry gets articles.
        server.clearOverrides();
        tap(tag.findViewById(R.id.button_retry));
        RecyclerView list = tag.findViewById(R.id.recycler_view);
        until("the articles", () -> list.getAdapter().getItemCount() > 0);
        assertEquals(View.GONE, tag.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void authorListRefreshesByPullAndAFailedRefreshEndsPaging() {
        // The author's article list request fails with 500 until the override is cleared.
        server.override(NEWS, "GET", "/kategorie/9457", r -> Response.text(500, "down"));
        Activity main = Screens.main();
        Screens.allowTap();
        AuthorActivity.start(new Section(12, 5012, "Petra Malá", "", null), main);
        Activity author = Screens.next(main);
        // The text DataManager gives for code -2 is what the screen must show.
        String error = DataManager.getErrorText(-2, author);
        until("the error", () -> Screens.withText(root(author), error) != null);
        // With no articles yet the error fills the screen, with its retry button.
        assertTrue(author.findViewById(R.id.retry_button).isShown());

        server.clearOverrides();
        SwipeRefreshLayout refresh = author.findViewById(R.id.refresh);
        RecyclerView list = author.findViewById(R.id.recycler);
        Screens.pull(refresh);
        until("the articles", () -> list.getAdapter().getItemCount() > 1);
        // After a good refresh the last row is the load-more row.
        assertEquals(BaseAdapter.LOAD_MORE_TYPE, ListScreensTest.lastKind(list));

        // A refresh that gets nothing keeps the list and offers no more pages.
        online(false);
        // Offline, the refresh fails but the list stays.
        Screens.pull(refresh);
        until("the refresh to end", () -> !refresh.isRefreshing());
        // 11 rows remain, and the last one is no longer the load-more row.
        assertEquals(11, list.getAdapter().getItemCount());
        assertNotEquals(BaseAdapter.LOAD_MORE_TYPE, ListScreensTest.lastKind(list));
    }
}
