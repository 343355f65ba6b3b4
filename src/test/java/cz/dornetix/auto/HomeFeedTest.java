/*
 * Robolectric tests that compare the home list, in order, with the home document the stub server
 * serves, and check the activity that each tapped row starts. The @Before step opens the main
 * screen and waits for the first topnews title, so every test starts with a bound list. document()
 * reads the document straight from the server, so expected values follow whatever data the server
 * holds at that moment, including a title a test has just changed. Row positions are never fixed:
 * each is found by its view type in kinds(), and rows() reads every row's texts through the
 * adapter.
 */
package cz.dornetix.auto;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.article.AppSettings;
import app.discussion.Article;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Json;
import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the home tab shows the home document's rows; taps open their screens; pull refreshes. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Only document() uses this address, to read the same document the app loads from the stub
     * server.
     */
    private static final String HOME = "https://www.news-portal.example/app_export/difflayout/mobilapp";
    /**
     * The refresh test edits this server's data and overrides its answers to make a refresh
     * succeed and then fail.
     */
    private final StubServer server = StubServer.start();
    private MainActivity main;
    private RecyclerView list;

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Before
    public void openHome() {
        main = Screens.main();
        list = Screens.homeList(main);
        // Waiting for a title from the document, not just for any row, means the document has been
        // loaded and bound before a test reads the list.
        Screens.waitFor("the home rows", () -> rows().contains(title(document(), "topnews", 0)));
    }

    @Test
    public void homeShowsTheDocumentsRowsAndTapsOpenTheirScreens() throws InterruptedException {
        // The expected texts in screen order: the first item of topic_1, then of promobox, every
        // topnews title, the car information heading, the first video, the first item of topic_2,
        // then for each category its name and its first article.
        Map<String, Object> doc = document();
        List<String> expected = new ArrayList<>(List.of(title(doc, "topic_1", 0), title(doc, "promobox", 0)));
        for (Object article : (List<?>) doc.get("topnews")) {
            expected.add((String) ((Map<?, ?>) article).get("title"));
        }
        expected.addAll(List.of(main.getString(R.string.widgets_section_car_information), title(doc, "video", 0),
                title(doc, "topic_2", 0)));
        for (Object category : (List<?>) doc.get("categories")) {
            expected.add((String) ((Map<?, ?>) category).get("name"));
            expected.add(title((Map<String, Object>) category, "articles", 0));
        }
        // A subsequence check: a row text equal to the next expected text moves found on, and
        // other texts in between (counts, buttons) are skipped. For example, rows [A, x, B, C]
        // against [A, B, C] give found 3, while a missing or swapped text leaves found short and
        // the message prints both lists.
        List<String> rows = rows();
        int found = 0;
        for (int i = 0; i < rows.size() && found < expected.size(); i++) {
            found += rows.get(i).equals(expected.get(found)) ? 1 : 0;
        }
        assertEquals("in order: " + expected + " in " + rows, expected.size(), found);
        assertTrue("banner row", kinds().contains(1));

        // The click view of the first kind-4 row must open the reader on the first promobox
        // article.
        Screens.tap(Screens.row(list, kinds().indexOf(4)).itemView.findViewById(R.id.click));
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The reader gets the whole list in arts and the chosen position in idx, so the id is read
        // at idx, not at 0.
        ArrayList<Article> articles = article.getParcelableArrayListExtra("arts");
        assertEquals(((Number) ((Map<?, ?>) ((List<?>) doc.get("promobox")).get(0)).get("id")).intValue(),
                articles.get(article.getIntExtra("idx", -1)).getArticleId());

        // Tapping the first child of the video grid must start the video player.
        ViewGroup videos = Screens.row(list, kinds().indexOf(6)).itemView.findViewById(R.id.videos_grid);
        Screens.tap(videos.getChildAt(0).findViewById(R.id.article_container));
        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        List<Integer> kinds = kinds();
        List<?> firstCategory = (List<?>) ((Map<?, ?>) ((List<?>) doc.get("categories")).get(0)).get("articles");
        // The first kind-7 row's count shows the number of articles in the first category.
        assertEquals(String.valueOf(firstCategory.size()), ((TextView) Screens.row(list, kinds.indexOf(7)).itemView.findViewById(R.id.count)).getText().toString());
        // Finds the second kind-7 row: indexOf in the sublist after the first one, shifted back by
        // that offset. For example, 7s at positions 10 and 14 give index 3 in the sublist from 11,
        // and 3 + 10 + 1 = 14.
        Screens.tap(Screens.row(list, kinds.subList(kinds.indexOf(7) + 1, kinds.size()).indexOf(7) + kinds.indexOf(7) + 1).itemView);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.mainViewPager)).getCurrentItem()); // the second category's tab
    }

    @Test
    public void pullToRefreshShowsTheChangedDocumentAndKeepsItOnAFailure() {
        // The id of the first promobox article; the refresh shows a changed title only if the
        // server's copy of this article is edited.
        int first = ((Number) ((Map<?, ?>) ((List<?>) document().get("promobox")).get(0)).get("id")).intValue();
        server.data().article(first).put("title", "Refreshed title");
        AppSettings.setNotificationsEnabled(false, main); // notifications not chosen yet: the promo row shows
        // Brings row 0 into view so the list is scrolled to its top, where a pull on a
        // SwipeRefreshLayout starts a refresh.
        Screens.row(list, 0);
        Screens.pull((SwipeRefreshLayout) list.getParent());
        Screens.waitFor("the new title", () -> rows().contains("Refreshed title"));
        // the topic carousel is bound again: its first page is shown as the selected one
        ViewGroup indicators = Screens.row(list, kinds().indexOf(60)).itemView.findViewById(R.id.indicator);
        assertNotNull(indicators.getChildAt(0).getAnimation());
        assertNotEquals(indicators.getChildAt(1).getAnimation(), indicators.getChildAt(0).getAnimation());
        // With notifications off, a kind-8 row leads the list.
        assertEquals(8, (int) kinds().get(0));
        Screens.tap(Screens.withText(Screens.row(list, 0).itemView, main.getString(R.string.dialog_enable_notifications_action)));
        assertTrue(AppSettings.isNotificationsEnabled(main));
        // Enabling notifications through that row's action removes the row from the top.
        assertNotEquals(8, (int) kinds().get(0));

        // From here on the home document answers 500, so the next refresh fails.
        server.override("*", "GET", "/app_export/difflayout/mobilapp", r -> Response.text(500, "down"));
        // Animators off, as on a test device: Robolectric moves its clock 15 ms for each frame of
        // the pull's spinner, so one idle() ran past the Snackbar's 1.5 s before the check.
        ValueAnimator.setDurationScale(0);
        Screens.row(list, 0);
        Screens.pull((SwipeRefreshLayout) list.getParent());
        Screens.waitFor("the error", () -> Screens.withText(main.getWindow().getDecorView(),
                main.getString(R.string.error_http, 500)) != null);
        // The failed refresh keeps the list from the last good one.
        assertTrue(rows().contains("Refreshed title"));
    }

    /**
     * Fetches and parses the server's current home document; the map keys are the document's own
     * (topnews, promobox, categories).
     */
    private Map<String, Object> document() {
        return (Map<String, Object>) Json.parse(new String(server.fetch("GET", HOME, Map.of(), null).body,
                java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Returns the item's title, or its name if it has no title key. An item with neither gives
     * null.
     */
    private static String title(Map<String, Object> doc, String list, int index) {
        Map<?, ?> item = (Map<?, ?>) ((List<?>) doc.get(list)).get(index);
        return (String) item.get(item.containsKey("title") ? "title" : "name");
    }

    private List<Integer> kinds() {
        return Screens.kinds(list);
    }

    /** The texts of every row, scrolled into view one by one. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Loops over the adapter's count, not the attached children, so rows off screen are read
        // as well. A position that gives no holder adds no texts.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = Screens.row(list, i);
            if (row != null) {
                texts.addAll(Screens.texts(row.itemView));
            }
        }
        return texts;
    }
}
