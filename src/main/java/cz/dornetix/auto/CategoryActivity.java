/*
 * Shows the articles of one Album in a RecyclerView, loading the first page and later pages on a
 * shared background executor and merging them into the album's own sub-item list, which the
 * adapter rebuilds its rows from. FirstPageLoader replaces that list and resets paging, while
 * NextPageLoader appends a deduplicated page just above the adapter's load-more row. The activity
 * tracks a loading flag, a refreshing flag and the time of the last error-free first-page load,
 * and reloads when that time is stale on resume or when the device comes back online. A
 * full-screen progress, message, icon and retry panel covers the list while it is empty.
 */
package cz.dornetix.auto;

import app.discussion.Album;
import app.discussion.Article;
import app.discussion.ItemKey;

import app.article.DataManager;
import app.article.UiHelper;
import app.article.AnalyticsTracker;

import app.feed.FullCardHolder;

import app.fetch.BackgroundTask;
import app.fetch.ErrorMessages;
import app.fetch.AppUtils;

import app.ui.ArticleClickListener;

import app.adapter.BaseAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CategoryActivity extends BaseActivity {
    /**
     * Created with the activity, so onCreate can restore its more-available flag before the
     * RecyclerView is attached.
     */
    private final CategoryArticleAdapter adapter = new CategoryArticleAdapter();

    private RecyclerView recyclerView;
    private TextView messageView;
    private ImageView iconView;
    private Button retryButton;
    private View emptyView;
    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Each holds its running task only until that task's onPostExecute clears it; onDestroy
     * cancels whichever is still set.
     */
    private FirstPageLoader firstPageTask;
    private NextPageLoader moreTask;
    /**
     * Read from saved state first and from the launching intent's "ctg" extra otherwise; every
     * later step assumes it is non-null.
     */
    private Album category;

    /**
     * Wall-clock millis of the last first-page load that returned error 0. It stays 0 until then,
     * which keeps pull-to-refresh disabled and makes refreshIfStale treat the data as stale.
     */
    protected long lastLoadTime = 0;
    private boolean loading = false;
    private boolean refreshing = false;

    /**
     * Does nothing when UiHelper.canProceed rejects the caller; the album travels as the "ctg"
     * extra that onCreate reads back.
     */
    public static void start(Album category, Activity from) {
        if (!UiHelper.canProceed(from)) return;
        Intent i = new Intent(from, CategoryActivity.class);
        i.putExtra("ctg", category);
        from.startActivity(i);
    }

    /**
     * Text is shown only when DataManager maps the code to a message and the layout is bound, so a
     * code without a message produces nothing.
     */
    private void showSnackbar(int errorCode) {
        String msg = DataManager.getErrorText(errorCode, getApplicationContext());
        if (msg != null && coordinatorLayout != null) {
            UiHelper.showSnackbar(msg, coordinatorLayout);
        }
    }

    @Override
    protected void applyInsetsHeights(int top, int bottom) {
        super.applyInsetsHeights(top, bottom);
        // The coordinator is pushed down by the top inset so its content and snackbars start below
        // the top system area.
        ViewGroup.MarginLayoutParams clp = (ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams();
        clp.topMargin = top;

        // RecyclerView: base padding, plus the bottom inset so content can scroll past the system area.
        int basePv = getResources().getDimensionPixelSize(R.dimen.recycler_vertical_padding);
        recyclerView.setPadding(0, basePv, 0, basePv + bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the intent so the album, with the list and paging position it
        // carries, survives recreation; "lomo" restores whether the load-more row should return.
        if (savedInstanceState != null) {
            category = savedInstanceState.getParcelable("ctg");
            lastLoadTime = savedInstanceState.getLong("tim");
            adapter.setMoreAvailable(savedInstanceState.getBoolean("lomo", false));
        }

        if (category == null) {
            category = getIntent().getParcelableExtra("ctg");
        }

        // Without an album nothing can load, so the screen closes before any view is inflated.
        if (category == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_category);

        recyclerView = findViewById(R.id.recycler_view);
        coordinatorLayout = findViewById(R.id.snackbar_root);
        emptyView = findViewById(R.id.empty_view);
        messageView = findViewById(R.id.text_message);
        iconView = findViewById(R.id.icon_view);
        retryButton = findViewById(R.id.button_retry);
        progressBar = findViewById(R.id.progress_bar);
        TextView txtTitle = findViewById(R.id.category_title);
        txtTitle.setText(AppUtils.formatTitle(category.getTitle()));

        setupInsets(findViewById(R.id.main_content));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        setTitle(getString(R.string.title_category, category.getTitle()));

        retryButton.setOnClickListener(this::onRetryClick);
        emptyView.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        swipeRefresh.setRefreshing(refreshing);
        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh is offered only once a successful load has happened.
        setSwipeEnabled(lastLoadTime != 0);
        // After recreation the rows are rebuilt from the album's saved sub-items instead of
        // waiting for a network load; onResume may still reload if the saved time is stale.
        if (savedInstanceState != null) {
            adapter.rebuildItems();
        }
    }

    private void onRetryClick(View view) {
        reloadPage();
    }

    /**
     * A swipe during a full-screen load would start a second first-page task, so the spinner is
     * just dismissed instead.
     */
    private void onSwipeRefresh() {
        if (!loading) {
            loadFirstPage();
        } else {
            setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (firstPageTask != null) {
            firstPageTask.cancel(true);
            firstPageTask = null;
        }
        if (moreTask != null) {
            moreTask.cancel(true);
            moreTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAdVisibility();

        // Albums reporting isPending are logged as tags, and both loaders fetch them through
        // loadTagArticles.
        if (category.isPending()) {
            AnalyticsTracker.logScreenView("Tag: " + category.getTitle(), this);
        } else {
            AnalyticsTracker.logScreenView("Category: " + category.getTitle(), this);
        }
        refreshIfStale();
    }

    private void refreshIfStale() {
        // Example: a load 15 minutes ago gives dif 900000, so the list reloads but keeps its
        // scroll; 40 minutes (2400000) reloads and, when online, also jumps to the top. With
        // lastLoadTime 0 both thresholds pass on the first resume.
        long dif = System.currentTimeMillis() - lastLoadTime;
        // Reload after 10 minutes; after 30 minutes also scroll back to the top when online.
        if (dif > 600000L) {
            loadFirstPage();
        }
        if (dif > 1800000L && AppUtils.isOnline(this)) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ctg", category);
        outState.putLong("tim", lastLoadTime);
        outState.putBoolean("lomo", adapter.isMoreAvailable());
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /**
     * Coming back online reuses the staleness rule, so a fresh list is not reloaded on every
     * connectivity change.
     */
    @Override
    public void onConnectivityChanged(boolean online) {
        if (online) {
            refreshIfStale();
        }
    }

    /**
     * An empty list gets the full-screen progress panel; a non-empty one stays visible with only
     * the swipe spinner running.
     */
    protected void loadFirstPage() {
        if (adapter.getItemCount() == 0) {
            setLoading(true);
        } else {
            setLoading(false);
            setRefreshing(true);
        }
        firstPageTask = new FirstPageLoader(this);
        firstPageTask.executeOnExecutor(BackgroundTask.executor);
    }

    protected void reloadPage() {
        loadFirstPage();
    }

    /**
     * Holds the activity weakly so a pending load does not keep a destroyed screen in memory;
     * results collect in its own list and reach the adapter only in onPostExecute.
     */
    private static class FirstPageLoader extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference activityRef;
        private final ArrayList articles;

        FirstPageLoader(CategoryActivity activity) {
            this.articles = new ArrayList();
            this.activityRef = new WeakReference(activity);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            CategoryActivity categoryActivity = (CategoryActivity) this.activityRef.get();
            // Returns -1 without loading when AppUtils.isAlive rejects the activity.
            if (AppUtils.isAlive(categoryActivity)) {
                if (categoryActivity.category.isPending()) {
                    return DataManager.getInstance().loadTagArticles(categoryActivity.category, articles, 1);
                }
                // The returned int is used as the error code below, where 0 is the only value that
                // records a load time.
                return DataManager.getInstance().loadCategory(categoryActivity.category, true, articles);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);
            CategoryActivity activity = (CategoryActivity) this.activityRef.get();
            if (AppUtils.isAlive(activity)) {
                activity.firstPageTask = null;
                // An empty result keeps the current list instead of wiping it, so a failed refresh
                // leaves the old articles on screen.
                if (!this.articles.isEmpty()) {
                    activity.adapter.addItems(this.articles, true);
                }
                if (error == 0) {
                    activity.lastLoadTime = System.currentTimeMillis();
                }
                activity.setRefreshing(false);
                activity.setLoading(false);
                // With nothing to show, the error becomes the empty-state panel; otherwise it only
                // appears as a snackbar over the existing list.
                if (activity.adapter.getItemCount() == 0) {
                    activity.showEmptyState(error);
                } else {
                    activity.showSnackbar(error);
                }
            }
        }
    }

    /**
     * page is the album's position when the task was created and the request asks for page + 1, so
     * position 1 after a first load fetches page 2.
     */
    private static class NextPageLoader extends BackgroundTask<Void, Void, Integer> {
        private final WeakReference activityRef;
        private final ArrayList articles;
        private final int page;

        NextPageLoader(CategoryActivity activity, int page) {
            this.articles = new ArrayList();
            this.activityRef = new WeakReference(activity);
            this.page = page;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            CategoryActivity categoryActivity = (CategoryActivity) this.activityRef.get();
            if (AppUtils.isAlive(categoryActivity)) {
                if (categoryActivity.category.isPending()) {
                    return DataManager.getInstance().loadTagArticles(categoryActivity.category, articles, page + 1);
                }
                return DataManager.getInstance().loadCategoryPage(categoryActivity.category, articles, page + 1);
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer error) {
            super.onPostExecute(error);
            CategoryActivity activity = (CategoryActivity) this.activityRef.get();
            if (AppUtils.isAlive(activity)) {
                activity.moreTask = null;
                // Called even with an empty result, because addItems is what clears the load-more
                // state and removes that row.
                activity.adapter.addItems(this.articles, false);
                if (this.articles.isEmpty()) {
                    activity.showSnackbar(error);
                }
                Album category = activity.category;
                if (category != null) {
                    // Logs the requested page number and whether the batch came back empty.
                    Bundle bundle = new Bundle();
                    bundle.putString("id", Integer.toString(category.getId()));
                    bundle.putString("name", category.getTitle());
                    bundle.putString("page", Integer.toString(this.page+1));
                    bundle.putString("end", Boolean.toString(this.articles.isEmpty()));
                    AnalyticsTracker.logEvent("category_load_more", bundle);
                }
            }
        }
    }

    /**
     * Rows are ItemKey entries whose kind picks the holder: kind 2 is an article card, and every
     * other kind, including the load-more row, is left to BaseAdapter.
     */
    private class CategoryArticleAdapter extends BaseAdapter implements ArticleClickListener {
        private ArrayList items;

        private CategoryArticleAdapter() {
            this.items = new ArrayList();
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int pos) {
            return ((ItemKey) this.items.get(pos)).kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            Object payload = ((ItemKey) this.items.get(position)).payload;
            if (type == 2) {
                ((FullCardHolder) holder).bind((Article) payload);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 2) {
                return FullCardHolder.create(inflater, parent).setListener(this);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        /**
         * Starts the next-page task from the album's current position; its result comes back
         * through addItems with clearList false.
         */
        @Override
        protected void onLoadMore() {
            super.onLoadMore();
            if (CategoryActivity.this.category != null) {
                CategoryActivity.this.moreTask = new NextPageLoader(CategoryActivity.this, CategoryActivity.this.category.getPosition());
                CategoryActivity.this.moreTask.executeOnExecutor(BackgroundTask.executor);
            }
        }

        /**
         * clearList true replaces the album's list, sets its position to 1 and rebuilds every row;
         * false appends only articles whose id is not already in the album list, scanning that
         * list from the end.
         */
        void addItems(ArrayList items, boolean clearList) {
            if (CategoryActivity.this.category != null) {
                if (!clearList) {
                    ArrayList moreItems = new ArrayList();
                    ArrayList prevItems = CategoryActivity.this.category.getSubItems();
                    for (Article article : (ArrayList<Article>) items) {
                        boolean found = false;
                        int i = prevItems.size();
                        while (true) {
                            i--;
                            if (i < 0) {
                                break;
                            } else if (((Article) prevItems.get(i)).getArticleId() == article.getArticleId()) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            prevItems.add(article);
                            moreItems.add(new ItemKey(2, article));
                        }
                    }
                    // Finds the load-more row from the end so new cards go just above it. Example:
                    // rows [A1, A2, A3, more] and a batch A3, A4 give moreItems [A4], insertIndex
                    // 3 and rows [A1, A2, A3, A4, more].
                    int insertIndex = 0;
                    int i2 = this.items.size();
                    while (true) {
                        i2--;
                        if (i2 < 0) {
                            break;
                        } else if (((ItemKey) this.items.get(i2)).kind == LOAD_MORE_TYPE) {
                            insertIndex = i2;
                            break;
                        }
                    }
                    this.items.addAll(insertIndex, moreItems);
                    notifyItemRangeInserted(insertIndex, moreItems.size());
                    // A batch with no new article ends paging: moreItems is empty, so the row at
                    // insertIndex, the load-more row when one was found, is removed.
                    this.hasMore = !moreItems.isEmpty();
                    this.loadingMore = false;
                    if (!this.hasMore) {
                        this.items.remove(moreItems.size() + insertIndex);
                        notifyItemRemoved(moreItems.size() + insertIndex);
                    }
                    // The position advances whenever the server returned anything, even if every
                    // article was a duplicate, so the next request moves on by one page.
                    if (!items.isEmpty()) {
                        CategoryActivity.this.category.setPosition(CategoryActivity.this.category.getPosition() + 1);
                        return;
                    }
                    return;
                }
                // hasMore must be set before rebuildItems, which appends the load-more row only
                // when it is true and the list is non-empty.
                this.hasMore = !items.isEmpty();
                CategoryActivity.this.category.setSubItems(items);
                CategoryActivity.this.category.setPosition(1);
                rebuildItems();
            }
        }

        /**
         * Rebuilds every row from the album's sub-items, so rows and album list keep the same
         * order; swipe is enabled only when there are rows.
         */
        void rebuildItems() {
            if (CategoryActivity.this.category != null) {
                ArrayList<ItemKey> feedItems = new ArrayList<>();
                ArrayList articles = CategoryActivity.this.category.getSubItems();
                for (int j = 0; j < articles.size(); j++) {
                    Article article = (Article) articles.get(j);
                    feedItems.add(new ItemKey(2, article));
                }
                if (!feedItems.isEmpty() && this.hasMore) {
                    feedItems.add(new ItemKey(LOAD_MORE_TYPE));
                }
                this.items = feedItems;
                notifyDataSetChanged();
                setSwipeEnabled(!feedItems.isEmpty());
            }
        }

        @Override
        public void onArticleClick(Article article, ImageView view) {
            // Opens the article at its position in the album list and passes that full list along;
            // an article not found there is ignored.
            ArrayList articles = CategoryActivity.this.category.getSubItems();
            int index = articles.indexOf(article);
            if (index >= 0) {
                ArticleActivity.openArticle(index, articles, CategoryActivity.this);
            }
        }
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        swipeRefresh.setRefreshing(refreshing);
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * Always hides the message, icon and retry button first, so entering or leaving the loading
     * state clears any earlier error panel.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        messageView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (loading) {
            emptyView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The icon is shown only if a drawable was set beforehand, which is why showEmptyState sets
     * the icon before the message.
     */
    public void setMessage(String msg) {
        messageView.setText(msg);
        if (TextUtils.isEmpty(msg)) {
            messageView.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            iconView.setVisibility(iconView.getDrawable()!=null? View.VISIBLE : View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setSwipeEnabled(boolean enable) {
        swipeRefresh.setEnabled(enable);
    }

    /**
     * Code 0 only hides the panel; -3 shows the wifi-off icon without retry, and any other code
     * shows the warning icon with retry. The text comes from ErrorMessages, while the snackbar
     * path uses DataManager.
     */
    public void showEmptyState(int errorCode) {
        progressBar.setVisibility(View.GONE);
        if (errorCode != 0) {
            boolean hasReload = true;
            String error = ErrorMessages.getErrorText(errorCode, progressBar.getContext());
            if (errorCode == -3) {
                hasReload = false;
                setIconResource(R.drawable.ic_signal_wifi_off);
            } else {
                setIconResource(R.drawable.ic_warning);
            }
            setMessage(error);
            retryButton.setVisibility(hasReload ? View.VISIBLE : View.GONE);
            return;
        }
        emptyView.setVisibility(View.GONE);
    }
}
