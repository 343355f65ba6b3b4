/*
 * Runs article searches as the user types and shows the results in a paged list. Each query of two
 * or more characters cancels the running SearchTask and starts one for page 1. That result is held
 * back until at least one second after the task started, and it is dropped if the text has changed
 * by then. Reaching the load-more row asks for the next page, which is appended at once. The query
 * field holds the latest text and is compared with every result before it is applied, while the
 * searchTask field also marks that a load is running.
 */
package cz.dornetix.auto;

import app.feed.SpacerViewHolder;
import app.feed.FullCardHolder;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.UiHelper;

import app.discussion.Article;
import app.discussion.ItemKey;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;

import app.ui.ArticleClickListener;
import app.ui.DividerDecoration;

import app.adapter.BaseAdapter;

import cz.dornetix.ads.AdMobView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchActivity extends BaseActivity {
    private SearchView searchView;
    private View noResultsView;
    private View loadingView;
    private RecyclerView resultsList;

    private final ResultsAdapter resultsAdapter = new ResultsAdapter();
    /**
     * The latest text typed, updated on every change. Results for any other text are dropped.
     */
    private String query = null;
    /**
     * The delayed replacement of page-1 results that have not been shown yet. A newer one replaces
     * it.
     */
    private Runnable pendingSearch;
    private SearchTask searchTask;
    /**
     * Held while applyResults swaps lastQuery, articles and rows.
     */
    private final Object lock = new Object();
    private final Handler handler = new Handler();
    /**
     * Records whether the visible frame was last seen shorter than the screen, which is taken as
     * the keyboard being open.
     */
    private boolean keyboardVisible = false;

    /**
     * Runs on every global layout of the container. It sizes the container to the visible window
     * height plus the search bar height and the list's bottom padding. Setting that height
     * triggers another layout, and on a pass where the height already fits, it watches the visible
     * bottom edge instead. Example: with screen height 2000, a visible bottom of 1200 marks the
     * keyboard as open; a later bottom of 2000 marks it closed and clears focus from the search
     * view.
     */
    private void adjustForKeyboard(View container, View searchBar) {
        Rect pos = new Rect();
        container.getWindowVisibleDisplayFrame(pos);
        int paddings = searchBar.getHeight() + resultsList.getPaddingBottom();
        int containerHeight = pos.bottom - pos.top + paddings;
        int screenHeight = AppUtils.getScreenHeight(this);
        if (container.getHeight() != containerHeight) {
            //noinspection SuspiciousNameCombination
            container.getLayoutParams().height = containerHeight;
            container.requestLayout();
        } else {
            if (pos.bottom < screenHeight && !keyboardVisible) {
                keyboardVisible = true;
            }
            if (pos.bottom >= screenHeight && keyboardVisible) {
                keyboardVisible = false;
                //hide keyboard
                searchView.clearFocus();
            }
        }
    }

    /**
     * The current search is cancelled and the field replaced before a new page-1 task starts.
     */
    private void searchFor(String text) {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        searchTask = new SearchTask(text, 1, this);
        searchTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
    }

    public static void start(Activity activity) {
        if (UiHelper.canProceed(activity)) {
            Intent intent = new Intent(activity, SearchActivity.class);
            // No entry animation; finish below also turns off the exit animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void applyInsetsHeights(int topHeight, int bottomHeight) {
        super.applyInsetsHeights(topHeight, bottomHeight);
        resultsList.setPadding(0, 0, 0, bottomHeight);
        // Both the list and the content layout get the bottom inset as padding. The list's padding
        // also enters the height computed in adjustForKeyboard.
        findViewById(R.id.content_layout).setPadding(0, 0, 0, bottomHeight);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = findViewById(R.id.search_view);
        noResultsView = findViewById(R.id.empty_view);
        loadingView = findViewById(R.id.loading_progress);
        resultsList = findViewById(R.id.recycler_view);
        setupInsets(findViewById(R.id.container));
        setSupportActionBar(findViewById(R.id.toolbar));
        setupActionBar(getSupportActionBar());
        // Resize mode makes the window shrink for the keyboard, and the global layout listener
        // below reacts to that.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View container = findViewById(R.id.container);
        View searchBar = findViewById(R.id.search_bar);
        container.getViewTreeObserver().addOnGlobalLayoutListener(() -> adjustForKeyboard(container, searchBar));

        //recycler view
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(resultsAdapter);
        resultsList.addItemDecoration(new DividerDecoration(resultsList.getContext()) {
            @Override
            public boolean shouldDrawAt(int pos) {
                // No divider is drawn above the load-more row.
                if (resultsAdapter.getItemViewType(pos) == BaseAdapter.LOAD_MORE_TYPE) {
                    return false;
                }
                return super.shouldDrawAt(pos);
            }
        });
        resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // hide keyboard when scrolling results
                    searchView.clearFocus();
                }
            }
        });

        // Starts from the cleared state: no rows, no results message, and a null lastQuery, so
        // load-more does nothing.
        resultsAdapter.clearResults();
        //focus search box
        searchView.requestFocus();
        noResultsView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        //search view listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text shorter than two characters clears the list instead of searching. For
                // example, "a" clears the list and "ab" searches.
                if (newText == null || newText.length() < 2) {
                    resultsAdapter.clearResults();
                } else {
                    searchFor(newText);
                }
                // The field is set after searchFor returns but before any result arrives, since
                // the search runs in the background. Results are therefore compared with this
                // text.
                query = newText;
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // hide keyboard
                searchView.clearFocus();
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The running search is cancelled before the activity is torn down.
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds all rows when the screen comes back.
        resultsAdapter.notifyDataChanged();
        App.setCurrentActivityName(SearchActivity.class.getName());
        AnalyticsTracker.logScreenView("Search", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        // Back is dispatched first, and the return value comes from the superclass.
        return super.onSupportNavigateUp();
    }

    /**
     * Keeps two lists. rows holds one ItemKey per shown row, with its kind and payload. articles
     * is the plain article list passed on when a card is opened. page counts the loaded pages of
     * lastQuery, the query the rows belong to.
     */
    private class ResultsAdapter extends BaseAdapter implements ArticleClickListener
    {
        private ArrayList<ItemKey> rows = new ArrayList<>();
        private ArrayList<Article> articles = new ArrayList<>();
        private int page = 1;
        private String lastQuery;

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            ItemKey key = rows.get(position);
            if (type == 2) {
                ((FullCardHolder) holder).bind((Article) key.payload);
            } else if (type >= 100 && type <= 102) {
                // Rows of kinds 100 to 102 hold an AdMobView as the holder's item view, which is
                // told to load if it has not yet.
                AdMobView adMobView = (AdMobView) ((SpacerViewHolder) holder).getItemView();
                adMobView.loadIfNotLoaded();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 2) {
                return FullCardHolder.create(inflater, parent).setListener(this);
            }
            // Every kind other than 2 is built by BaseAdapter.
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        protected void onLoadMore() {
            super.onLoadMore();
            if (searchTask != null) return; //already loading next page
            if (lastQuery == null || !lastQuery.equals(query)) return; //query has changed

            //load next page
            page++;
            // page is raised before the task starts. The new task sets searchTask, so further
            // calls return early until it finishes.
            searchTask = new SearchTask(lastQuery, page, SearchActivity.this);
            searchTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }

        /**
         * Builds a new row list and swaps it in whole. With clearResults or null articles the rows
         * end up empty. With append, the old rows are kept minus any trailing load-more row. A
         * load-more row ends the list only when rows exist and hasMore is set. Example: page 1
         * brings 20 articles, giving 20 cards plus load-more. A page of 7 then drops load-more and
         * adds 7 cards, making 27 rows with no load-more, since 7 is under 20.
         */
        private void applyResults(boolean clearResults, String query, ArrayList<Article> newArticles, boolean append) {
            //create rows based on articles
            ArrayList<ItemKey> newRows = new ArrayList<>();
            if (!clearResults && newArticles != null) {
                //existing rows
                if (append) {
                    newRows.addAll(rows);
                    //new items added - remove the loader row
                    if (!newRows.isEmpty()) {
                        ItemKey lastKey = newRows.get(newRows.size() - 1);
                        if (lastKey.kind == LOAD_MORE_TYPE) {
                            newRows.remove(lastKey);
                        }
                    }
                }

                //new rows
                for (int i = 0; i < newArticles.size(); i++) {
                    Article article = newArticles.get(i);
                    newRows.add(new ItemKey(2, article));
                }
                //another page can be loaded
                if (!newRows.isEmpty() && hasMore) {
                    newRows.add(new ItemKey(LOAD_MORE_TYPE));
                }
            }
            // The loading view is hidden on every call, clears included.
            loadingView.setVisibility(View.GONE);
            synchronized (lock) {
                lastQuery = query;
                if (append) {
                    if (newArticles != null) {
                        articles.addAll(newArticles);
                    }
                } else {
                    // A replace keeps the given list itself; clearResults passes null here.
                    articles = newArticles;
                }

                // refresh with new set of rows
                rows = newRows;
                notifyDataChanged();
                // Only a fresh result list scrolls back to the top; appended pages keep the scroll
                // position.
                if (!append) {
                    resultsList.scrollToPosition(0);
                }
                // The no-results message shows only for a search that returned nothing, never for
                // a clear.
                noResultsView.setVisibility((newRows.isEmpty() && !clearResults) ? View.VISIBLE : View.GONE);
                //analytics search event
                if (!newRows.isEmpty() && !clearResults && query != null) {
                    AnalyticsTracker.logSearch(query);
                }
            }
        }

        /**
         * Delivers page-1 results no sooner than one second after the task started. Example: a
         * search that took 300 ms waits 700 ms more, while one that took 1500 ms is applied at
         * once. An earlier pending delivery is removed, so only the latest survives. Results for
         * text no longer in the box are dropped here and again when the delayed call runs.
         */
        public void scheduleResults(ArrayList<Article> newArticles, String query, long startTime) {
            if (query.equals(SearchActivity.this.query)) {
                long passed = System.currentTimeMillis() - startTime;
                long timeout = 1000 - passed;
                if (timeout < 0) {
                    timeout = 0;
                }
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }
                pendingSearch = () -> replaceResults(query, newArticles);
                handler.postDelayed(pendingSearch, timeout);
            }
        }

        private void replaceResults(String query, ArrayList<Article> newArticles) {
            if (query.equals(SearchActivity.this.query)) {
                // Resetting page and loadingMore starts paging over for the new query. A page of
                // 20 or more articles is taken to mean another page may follow, and fewer ends
                // paging.
                page = 1;
                loadingMore = false;
                hasMore = newArticles.size() >= 20;
                applyResults(false, query, newArticles, false);
            }
        }

        public void appendResults(ArrayList<Article> newArticles, String query) {
            if (query.equals(SearchActivity.this.query)) {
                // Unlike page 1, later pages are applied immediately.
                loadingMore = false;
                hasMore = newArticles.size() >= 20;
                applyResults(false, query, newArticles, true);
            }
        }

        public void clearResults() {
            // A null query sets lastQuery to null, so onLoadMore will not page until new results
            // arrive.
            applyResults(true, null, null, false);
        }

        public void notifyDataChanged() {
            // refresh with new set of rows
            notifyDataSetChanged();
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView) {
            // Looks the article up in articles, not rows, so the index given to the article screen
            // counts only articles.
            int idx = articles.indexOf(article);
            if (idx >= 0) {
                ArticleActivity.openArticle(idx, articles, SearchActivity.this);
            }
        }
    }

    /**
     * Fetches one page of results for a fixed query. startTime is taken when the task is built,
     * and scheduleResults uses it to pace page-1 delivery. The activity is held only weakly.
     */
    private static class SearchTask extends BackgroundTask
    {
        private final String query;
        private final ArrayList<Article> results = new ArrayList<>();
        private final int page;
        private final long startTime = System.currentTimeMillis();
        private final WeakReference<SearchActivity> activityRef;

        SearchTask(String query, int page, SearchActivity activity) {
            this.query = query;
            this.page = page;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object... voids) {
            // The executor is given an empty Void[] array, so the cast to Void[] holds.
            return searchInBackground((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSearchResult((Integer) o);
        }

        /**
         * Clearing the activity's task field lets onLoadMore start a task again. A newer task
         * stored there meanwhile is kept.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            SearchActivity activity = activityRef.get();
            if(activity != null && activity.searchTask == this) {
                activity.searchTask = null;
            }
        }

        protected Integer searchInBackground(Void... params) {
            // Returns -1 without searching when the activity is gone or the task was cancelled
            // before it began; results then stay empty.
            SearchActivity activity = activityRef.get();
            if (AppUtils.isAlive(activity)) {
                if (!isCancelled()) {
                    return DataManager.getInstance().searchArticles(query, results, page);
                }
            }
            return -1;
        }

        protected void onSearchResult(Integer result) {
            super.onPostExecute(result);
            SearchActivity activity = activityRef.get();
            if(activity != null) {
                // The field is cleared first, so a new search or load-more can start even if these
                // results are discarded.
                activity.searchTask = null;
                if (!isCancelled() && AppUtils.isAlive(activity)) {
                    // Page 1 goes through the paced scheduleResults path, while later pages are
                    // appended at once. The result code is not used.
                    if (page == 1) {
                        activity.resultsAdapter.scheduleResults(results, query, startTime);
                    } else {
                        activity.resultsAdapter.appendResults(results, query);
                    }
                }
            }
        }
    }
}
