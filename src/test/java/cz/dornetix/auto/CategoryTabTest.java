/*
 * Checks a category tab of the main screen under Robolectric against a stub server. Setup taps the
 * tab at index 1 and waits until its fragment's list shows the server's first page; each test then
 * scrolls, pulls to refresh or overrides responses. Expected titles are never hard-coded: page()
 * fetches the same category pages straight from the server, so the tests follow whatever data it
 * holds. titles() reads what the list shows by binding each article row into a fresh holder, and
 * kinds() gives each position's view type, which is how a test finds the load-more row.
 * closeScreens closes every screen after each test.
 */
package cz.dornetix.auto;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BaseAdapter;
import app.discussion.Article;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Json;
import stubserver.Response;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a category tab lists its category's articles, pages at the end of the list, refreshes. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTabTest {

    /**
     * page() and firstId() fetch this feed directly, so the expected titles come from the same
     * responses the tab receives.
     */
    private static final String CATEGORY = "https://www.news-portal.example/app_export/difflayout/mobilapp/kategorie/101";
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, and overrides
     * or recorded requests never carry over to the next test.
     */
    private final StubServer server = StubServer.start();
    private MainActivity main;
    private RecyclerView list;

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Before
    public void openFirstCategoryTab() {
        main = Screens.main();
        // The category tab is taken to be at index 1. The lookup below expects this tab's fragment
        // to have item id 101.
        Screens.tap(((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view);
        Screens.waitFor("the category tab", () -> {
            // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", so
            // this finds the tab's fragment without a reference from the activity.
            Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainViewPager + ":101");
            // While the pager settles, the fragment or its view may not exist yet. In that case
            // list stays null and the wait polls again.
            list = tab == null || tab.getView() == null ? null : tab.requireView().findViewById(R.id.recyclerView);
            // The wait is on content, not just the view, so every test starts with exactly page
            // one's titles on screen.
            return list != null && titles().equals(page(1));
        });
    }

    @Test
    public void tabListsItsArticlesLoadsTheNextPageAtTheEndAndOpensAnArticle() {
        // Bringing the last position into view is what makes the tab ask for the next page, as the
        // titles() comment notes.
        Screens.row(list, list.getAdapter().getItemCount() - 1);
        List<String> twoPages = new ArrayList<>(page(1));
        twoPages.addAll(page(2));
        Screens.waitFor("the second page", () -> titles().equals(twoPages));

        // The last index of view type 2 is the last article card, so the tap opens the last title
        // of page two.
        Screens.tap(Screens.row(list, kinds().lastIndexOf(2)).itemView.findViewById(R.id.click));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent carries the whole list under "arts" and the tapped position under
        // "idx". The -1 default turns a missing index into an out-of-range failure instead of a
        // pass.
        ArrayList<Article> articles = intent.getParcelableArrayListExtra("arts");
        assertEquals(twoPages.get(twoPages.size() - 1), articles.get(intent.getIntExtra("idx", -1)).getTitle());
    }

    @Test
    public void pagingEndsWithTheCategoryAndARefreshStartsAgainFromItsFirstPage() {
        List<String> all = new ArrayList<>();
        List<String> pageRequests = new ArrayList<>();
        // Walks the pages until the server returns an empty one. With three full pages, all gets
        // their titles and pageRequests becomes ?page=2, ?page=3, ?page=4.
        for (int page = 1; !page(page).isEmpty(); page++) {
            all.addAll(page(page));
            pageRequests.add("?page=" + (page + 1)); // the app asks once for each next page, the empty one included
        }
        // Drops the requests recorded so far, including the setup's first page, so only the paging
        // done by the loop below is compared.
        server.clearRequests();
        // Each round scrolls to the end and waits for the item count to change, so the loop moves
        // one page at a time until no load-more row is left.
        while (kinds().contains(BaseAdapter.LOAD_MORE_TYPE)) {
            int count = list.getAdapter().getItemCount();
            Screens.row(list, count - 1);
            Screens.waitFor("a page", () -> list.getAdapter().getItemCount() != count);
        }
        assertEquals(all, titles());
        // Only the query part of each paging request is kept, so the comparison checks both the
        // order of the pages and that none was asked for twice.
        assertEquals(pageRequests, server.requests().stream().filter(r -> r.contains("/kategorie/101?page="))
                .map(r -> r.substring(r.indexOf('?'))).toList());

        // The first article's title is changed on the server so that the refreshed list can be
        // told from the one already shown.
        server.data().article(Integer.parseInt(firstId())).put("title", "Refreshed title");
        Screens.row(list, 0);
        // The list's parent is cast to the swipe layout whose pull starts the refresh.
        Screens.pull((SwipeRefreshLayout) list.getParent());
        Screens.waitFor("the refreshed first page", () -> titles().equals(page(1)) && page(1).contains("Refreshed title"));
        // The load-more row returning shows that paging starts over from page one.
        assertTrue(kinds().contains(BaseAdapter.LOAD_MORE_TYPE));
    }

    @Test
    public void aFailedNextPageIsReportedAndTheListKept() {
        // Only requests whose page parameter is above 1 get a 500, so the tab's first page is
        // unaffected.
        server.override("*", "GET", "/app_export/difflayout/mobilapp/kategorie/101", r ->
                r.intParam("page", 1) > 1 ? Response.text(500, "down") : null);
        Screens.row(list, list.getAdapter().getItemCount() - 1);
        // The error is found by its formatted text anywhere in the window, with 500 filled in as
        // the status.
        Screens.waitFor("the error", () -> Screens.withText(main.getWindow().getDecorView(),
                main.getString(R.string.error_http, 500)) != null);
        // The failed page leaves page one's titles exactly as they were.
        assertEquals(page(1), titles());
    }

    /**
     * Fetches the page from the stub server without going through the app and returns its titles
     * in order. An empty articles array gives an empty list, which ends the paging loop above.
     */
    private List<String> page(int page) {
        Map<?, ?> doc = (Map<?, ?>) Json.parse(new String(server.fetch("GET", CATEGORY + "?page=" + page, Map.of(), null).body,
                StandardCharsets.UTF_8));
        List<String> titles = new ArrayList<>();
        for (Object article : (List<?>) doc.get("articles")) {
            titles.add((String) ((Map<?, ?>) article).get("title"));
        }
        return titles;
    }

    private String firstId() {
        // Requests the feed without a page parameter and returns the first article's id.
        // String.valueOf accepts whatever type the parser gives for a numeric id.
        Map<?, ?> doc = (Map<?, ?>) Json.parse(new String(server.fetch("GET", CATEGORY, Map.of(), null).body, StandardCharsets.UTF_8));
        return String.valueOf(((Map<?, ?>) ((List<?>) doc.get("articles")).get(0)).get("id"));
    }

    private List<Integer> kinds() {
        return Screens.kinds(list);
    }

    /** The titles the article cards show, bound aside (scrolling to the end would load a page). */
    private List<String> titles() {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 2 is the article card. Load-more and any other rows are skipped.
            if (adapter.getItemViewType(i) == 2) {
                // A new holder is created and bound for each card, so no on-screen row is touched
                // and nothing scrolls.
                RecyclerView.ViewHolder row = adapter.createViewHolder(list, 2);
                adapter.bindViewHolder(row, i);
                titles.add(String.valueOf(((TextView) row.itemView.findViewById(R.id.title)).getText()));
            }
        }
        return titles;
    }
}
