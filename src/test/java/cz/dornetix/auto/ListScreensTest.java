/*
 * Robolectric tests that reach each list screen the way a user does, from the toolbar, the drawer,
 * a link or the reader, then check its rows and that a card opens the reader. The class also holds
 * the shared helpers that ListRulesTest imports: polling while the looper clock moves, taps that
 * run what they post, reading titles and row kinds, paging a list out, and opening the reader with
 * what Robolectric's WebView leaves undone. The tall screen qualifier keeps a page laid out whole,
 * so titles() sees every loaded row. The @After step cancels any download and clears the stub
 * server's overrides and recorded requests.
 */
package cz.dornetix.auto;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.adapter.BaseAdapter;
import app.article.DataManager;
import app.discussion.Album;
import app.discussion.Article;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11–14: search, saved articles, offline download, tag and author lists, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp") // tall enough that a page of a list and the reader's page are laid out whole
public class ListScreensTest {

    /** Runs the main looper with its clock moving (delays, frames, animations) until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        Screens.waitFor(what, () -> {
            // 50 ms of looper clock per poll, so posted delays and animations move on between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    static void sleep(long ms) {
        try {
            // An interruption fails the test as an AssertionError instead of a checked exception.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A user's tap (Screens.tap), then what it posts to the main thread. */
    static void tap(View view) {
        Screens.tap(view);
        // idle() runs the tasks already due at the current clock without moving it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The reader as an article link opens it, once its page has loaded and shows. Robolectric's
     * WebView renders nothing: the test reports the page finished and gives the view the height its
     * content would have, as a device would.
     */
    static Activity reader(int id) {
        Screens.allowTap();
        // The view link starts a main screen, which in turn starts the reader; the wait is for
        // that start.
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://clanek/" + id + "/")));
        until("the reader", () -> shadowOf(main).peekNextStartedActivity() != null);
        Activity reader = Screens.next(main);
        until("the article", () -> reader.findViewById(R.id.webview) != null
                && shadowOf((WebView) reader.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null);
        WebView web = reader.findViewById(R.id.webview);
        // onPageFinished is reported by hand, with the base URL of the last loaded HTML.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        until("the page", () -> {
            // Each poll sets mBottom to 500 px below the top, giving the WebView a height, and
            // runs the draw listeners, until the progress bar is no longer visible.
            ReflectionHelpers.setField(web, "mBottom", web.getTop() + 500);
            ReflectionHelpers.callInstanceMethod(web.getViewTreeObserver(), "dispatchOnDraw");
            return reader.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE;
        });
        return reader;
    }

    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        // Only attached children are read, so rows off screen are missed; the tall screen keeps a
        // whole page attached.
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                out.addAll(Screens.texts(title));
            }
        }
        return out;
    }

    static int lastKind(RecyclerView list) {
        // The view type at the last adapter position; an empty adapter asks for position -1.
        return list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1);
    }

    /** Scrolls to the end of the list until its load-more row is gone; returns the rows then. */
    static int scrollToEnd(RecyclerView list) {
        until("all pages", () -> {
            // Each poll scrolls to the last row, which asks for the next page, until the last row
            // is no longer the load-more row.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return lastKind(list) != BaseAdapter.LOAD_MORE_TYPE;
        });
        return list.getAdapter().getItemCount();
    }

    static void openCard(RecyclerView list, int position) {
        // The holder exists only once the scroll is laid out, so the tap waits for it.
        list.scrollToPosition(position);
        until("the card", () -> list.findViewHolderForAdapterPosition(position) != null);
        tap(list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.click));
    }

    @After
    public void tearDown() {
        DataManager.getInstance().cancelDownload();
        // Reached through StubServer.start(), as this class holds no server field.
        StubServer.start().clearOverrides();
        StubServer.start().clearRequests();
    }

    @Test
    public void searchFromTheToolbar() {
        Activity main = Screens.main();
        tap(main.findViewById(R.id.action_search));
        Activity search = Screens.next(main);
        SearchView box = search.findViewById(R.id.search_view);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        box.setQuery("toyota corolla", false);
        until("results", () -> list.getAdapter().getItemCount() > 0);
        // The articles whose title or perex holds the text, newest first.
        assertEquals(List.of("Test: Toyota Corolla na dlouhé trati", "Srovnání: Toyota Corolla proti konkurenci",
                "Ojetina: Toyota Corolla"), titles(list));
        // Card 1 must open the reader with idx 1, and the article at index 1 of arts must be 2012.
        openCard(list, 1);
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("idx", -1));
        assertEquals(2012, ((Article) opened.getParcelableArrayListExtra("arts").get(1)).getArticleId());

        box.setQuery("xyzzy", false);
        until("the empty view", () -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void savedFromTheReaderAndTheDrawer() {
        Activity main = Screens.main();
        Activity reader = reader(1006);
        // Saving from the reader's menu shows the saved toast; the drawer's saved item then opens
        // the list.
        assertTrue(shadowOf(reader).clickMenuItem(R.id.action_save));
        assertEquals(reader.getString(R.string.message_saved), ShadowToast.getTextOfLatestToast());
        Screens.allowTap();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.actionSaved, 0);
        Activity saved = Screens.next(main);
        RecyclerView list = saved.findViewById(R.id.recycler_view);
        until("the saved list", () -> !titles(list).isEmpty());
        // Only the article saved from the reader is listed.
        assertEquals(List.of("Mazda mění ceny modelu XC40"), titles(list));
        openCard(list, 0);
        assertEquals(ArticleActivity.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineDownloadFromTheToolbar() {
        MainActivity main = Screens.main();
        tap(main.findViewById(R.id.action_refresh));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(DataManager.getInstance().isBusy());
        assertEquals(View.VISIBLE, main.findViewById(R.id.syncProgressBar).getVisibility());

        // While paused, the running download shows as notification 1 on the low channel with the
        // offline feed title; the screen is resumed afterwards.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        Notification progress = shadowOf(notifications).getNotification(1);
        assertEquals("low", progress.getChannelId());
        assertEquals(main.getString(R.string.feed_offline), shadowOf(progress).getContentTitle());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        // Waits until the manager is idle, then expects the done toast and a hidden progress bar.
        until("the download to end", () -> !DataManager.getInstance().isBusy());
        assertEquals(main.getString(R.string.download_done), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.syncProgressBar).getVisibility());
        // Every category tab was listed and the articles of each fetched.
        List<String> requests = StubServer.start().requests();
        for (String category : new String[] {"kategorie/101", "kategorie/102", "kategorie/103"}) {
            assertTrue(category, requests.stream().anyMatch(r -> r.contains(category)));
        }
        // At least 15 article fetches, besides the three category lists.
        assertTrue(requests.stream().filter(r -> r.contains("/mobilapp2/clanek/")).count() >= 15);

        // The home screen's category blocks show the downloaded articles: a card opens its article.
        RecyclerView home = Screens.homeList(main);
        // The row after the first kind-7 row is a card of the first category.
        openCard(home, Screens.kinds(home).indexOf(7) + 1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        // The article at idx must be the first item of the first category in the home feed the
        // download produced.
        Album news = (Album) DataManager.getInstance().getHomeFeed().getCategories().get(0);
        assertEquals(((Article) news.getItems().get(0)).getArticleId(),
                ((Article) opened.getParcelableArrayListExtra("arts").get(opened.getIntExtra("idx", -1))).getArticleId());
    }

    @Test
    public void tagListFromATagLinkAndAuthorListFromTheReader() {
        Screens.main();
        // A percent-encoded tag link; it must open a CategoryActivity through the main screen.
        Activity main = Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("cncauto://tag/zimn%C3%AD%20pneumatiky/")));
        Activity tag = Screens.next(main);
        assertEquals(CategoryActivity.class, tag.getClass());
        RecyclerView tagList = tag.findViewById(R.id.recycler_view);
        until("the tag's articles", () -> tagList.getAdapter().getItemCount() > 0);
        // 13 articles carry the tag: pages of 10 until one comes back empty.
        assertEquals(13, scrollToEnd(tagList));
        // With 13 rows and no load-more row left, the first card opens the reader.
        openCard(tagList, 0);
        assertEquals(ArticleActivity.class.getName(), shadowOf(tag).getNextStartedActivity().getComponent().getClassName());

        Activity reader = reader(1001);
        // The tags_tag view in the reader opens the author screen for that article.
        tap(reader.findViewById(R.id.tags_tag));
        Activity author = Screens.next(reader);
        assertEquals(AuthorActivity.class, author.getClass());
        RecyclerView authorList = author.findViewById(R.id.recycler);
        until("the author's articles", () -> authorList.getAdapter().getItemCount() > 1);
        // The author's banner, then the 29 articles of author 12.
        assertEquals(30, scrollToEnd(authorList));
        openCard(authorList, 1);
        assertEquals(ArticleActivity.class.getName(), shadowOf(author).getNextStartedActivity().getComponent().getClassName());
    }
}
