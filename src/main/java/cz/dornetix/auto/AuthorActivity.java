/*
 * An Android screen that lists one author's articles under a banner row, with paged loading and
 * pull-to-refresh. onCreate takes the author, plus any saved articles, page number and
 * more-available flag, from saved state or the launching intent, then wires the views. onResume
 * starts a first-page load when nothing is listed. FirstPageTask fetches page 1 on a background
 * executor and replaces the list; NextPageTask, started by the adapter's load-more hook, fetches
 * the following page and appends articles whose id is not yet listed. Both tasks hold the activity
 * weakly and write back only while AppUtils.isActive accepts it; the article list, page counter
 * and loading flags are shared by activity, adapter and tasks.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.UiHelper;

import app.discussion.Article;
import app.discussion.ItemKey;
import app.discussion.Section;

import app.feed.BannerHolder;
import app.feed.FullCardHolder;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;

import app.ui.ArticleClickListener;
import app.ui.DividerDecoration;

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

import app.adapter.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AuthorActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private CoordinatorLayout coordinator;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingLayout;
    private TextView errorText;
    private ImageView emptyImage;
    private Button retryButton;
    private ProgressBar progressBar;

    /**
     * Raw Article list behind the card rows; the adapter's rows are rebuilt from it, and it is
     * saved and restored across recreation.
     */
    private ArrayList articles = new ArrayList();
    /**
     * Number of the last page fetched; NextPageTask requests page + 1, a full reload resets it to
     * 1, and an append raises it only when the server returned articles.
     */
    private int page = 1;

    private Section author;

    /**
     * Created with the field so onCreate can restore its more-available flag before any view
     * exists.
     */
    private final ArticlesAdapter adapter = new ArticlesAdapter();

    /**
     * True while the full-screen loading panel is up; onRefresh then ignores the swipe, and
     * refreshing mirrors the swipe spinner.
     */
    private boolean loading = false;
    private boolean refreshing = false;

    /**
     * Non-null while a load runs; onResume and onConnectivityChanged check firstLoadTask so they
     * don't start a second first-page load, and onDestroy cancels both.
     */
    private FirstPageTask firstLoadTask;
    private NextPageTask nextLoadTask;

    private void onRetryClick(View v) {
        reload();
    }

    private void onCloseClick(View v) {
        handleBack();
    }

    /**
     * A swipe during the full-screen first load only hides the spinner; otherwise page 1 is
     * fetched again and replaces the list.
     */
    private void onRefresh() {
        if (!loading) loadArticles();
        else setRefreshing(false);
    }

    /**
     * When the list is scrolled down, back scrolls to the top instead of leaving; the screen
     * closes with RESULT_OK only once scrollToTop reports nothing to do.
     */
    private void handleBack() {
        if (!scrollToTop(true)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Opens the screen for result with request code 7000 and the author under "autp", the key
     * onCreate reads; nothing happens when UiHelper.canProceed rejects the caller.
     */
    public static void start(Section author, Activity context) {
        if (UiHelper.canProceed(context)) {
            Intent intent = new Intent(context, AuthorActivity.class);
            intent.putExtra("autp", author);
            context.startActivityForResult(intent, 7000);
        }
    }

    /**
     * Shows a snackbar only when DataManager maps the status to text and the coordinator exists.
     */
    private void showMessage(int stat) {
        String text = DataManager.getErrorText(stat, getApplicationContext());
        if (text != null && coordinator != null) {
            UiHelper.showSnackbar(text, coordinator);
        }
    }

    /**
     * The top inset becomes the coordinator's top margin; the bottom inset is added to the list's
     * bottom padding on top of the small outer padding, so with bottom 48 and dp8 16 the padding
     * is 16 above and 64 below.
     */
    @Override
    protected void applyInsetsHeights(int top, int bottom) {
        super.applyInsetsHeights(top, bottom);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) coordinator.getLayoutParams();
        lp.topMargin = top;
        int dp8 = getResources().getDimensionPixelSize(R.dimen.padding_outer_small);
        recyclerView.setPadding(0, dp8, 0, bottom + dp8);
    }

    /**
     * An empty adapter means no rows have been built yet, so the full-screen panel is shown; once
     * rows exist the list stays visible and only the swipe spinner turns.
     */
    protected void loadArticles() {
        if (adapter.getItemCount() == 0) setLoading(true);
        else {
            setLoading(false);
            setRefreshing(true);
        }
        firstLoadTask = new FirstPageTask(this);
        firstLoadTask.execute(BackgroundTask.executor);
    }

    protected void reload() {
        loadArticles();
    }

    /**
     * With fastScroll, returns true only when the first completely visible row is past 0, i.e. the
     * list is scrolled; returns false when the layout manager is null or no row is completely
     * visible. If the view reaches beyond row 8 it first jumps to row 8 so the smooth scroll is
     * short: viewing rows 40 to 45 jumps to 8, then glides to 0. Without fastScroll it jumps
     * straight to 0 and still returns false.
     */
    @SuppressWarnings("SameParameterValue")
    public boolean scrollToTop(boolean fastScroll) {
        if (fastScroll) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null) {
                int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstVisibleItem > 0) {
                    int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();
                    if (lastVisible > 8) recyclerView.scrollToPosition(8);
                    recyclerView.smoothScrollToPosition(0);
                    return true;
                }
            }
        } else recyclerView.scrollToPosition(0);
        return false;
    }

    public void setEmptyImage(int resId) {
        emptyImage.setImageResource(resId);
    }

    /**
     * Every call clears the error text, icon and retry button, so a new load always hides a
     * previous error.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        errorText.setVisibility(View.GONE);
        emptyImage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        if (loading) {
            loadingLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            loadingLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text hides the whole panel; otherwise the panel shows the text, and the icon
     * only if a drawable has been set.
     */
    public void setErrorText(String text) {
        errorText.setText(text);
        if (TextUtils.isEmpty(text)) {
            errorText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            int visibility = (emptyImage.getDrawable() != null) ? View.VISIBLE : View.GONE;
            emptyImage.setVisibility(visibility);
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setRefreshEnabled(boolean enabled) {
        swipeRefresh.setEnabled(enabled);
    }

    /**
     * Status 0 hides the panel; -3 shows the search icon with no retry button, and any other
     * nonzero status shows the offline icon with retry. The progress bar is hidden first so the
     * panel, which setErrorText makes visible, shows only the message.
     */
    public void showErrorState(int stat) {
        progressBar.setVisibility(View.GONE);
        if (stat != 0) {
            String text = DataManager.getErrorText(stat, progressBar.getContext());
            boolean showButton;
            if (stat == -3) {
                setEmptyImage(R.drawable.ic_search);
                showButton = false;
            } else {
                setEmptyImage(R.drawable.ic_offline);
                showButton = true;
            }
            setErrorText(text);
            retryButton.setVisibility(showButton ? View.VISIBLE : View.GONE);
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Articles, page and more-available flag are restored together, only when a list was
        // saved.
        if (state != null) {
            author = state.getParcelable("autp");
            if (state.containsKey("arts")) {
                articles = state.getParcelableArrayList("arts");
                page = state.getInt("pagi", 1);
                adapter.setMoreAvailable(state.getBoolean("lomo", false));
            }
        }

        // Saved state wins over the intent; with an author from neither, the screen closes before
        // any view is set up.
        if (author == null) author = getIntent().getParcelableExtra("autp");

        if (author == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_author);
        recyclerView = findViewById(R.id.recycler);
        coordinator = findViewById(R.id.coordinator);
        loadingLayout = findViewById(R.id.loading_panel);
        errorText = findViewById(R.id.text);
        emptyImage = findViewById(R.id.icon);
        retryButton = findViewById(R.id.retry_button);
        progressBar = findViewById(R.id.progress_bar);

        setupInsets(findViewById(R.id.app_bar_layout));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        retryButton.setOnClickListener(v -> onRetryClick(v));
        findViewById(R.id.close).setOnClickListener(v -> onCloseClick(v));

        // Starts hidden; loadArticles shows it when the first fetch begins.
        loadingLayout.setVisibility(View.GONE);

        swipeRefresh = findViewById(R.id.refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // Applies the refreshing flag, which is false on a freshly created instance.
        swipeRefresh.setRefreshing(refreshing);
        swipeRefresh.setOnRefreshListener(this::onRefresh);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(this) {
            @Override
            public boolean shouldDrawAt(int adapterPosition) {
                int type = adapter.getItemViewType(adapterPosition);
                // no divider on the load-more row
                if (type == BaseAdapter.LOAD_MORE_TYPE) return false;
                return super.shouldDrawAt(adapterPosition);
            }
        });
        // Swipe stays off until something is listed; rebuildItems turns it on.
        setRefreshEnabled(!articles.isEmpty());
        // Adapter rows are not saved, so after recreation they are rebuilt from the restored
        // articles.
        if (state != null) {
            adapter.rebuildItems();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels in-flight loads; their callbacks also check that the activity is still active
        // before touching it.
        super.onDestroy();
        if (firstLoadTask != null) {
            firstLoadTask.cancel(true);
            firstLoadTask = null;
        }
        if (nextLoadTask != null) {
            nextLoadTask.cancel(true);
            nextLoadTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Row 0 is the banner, rebound on each resume.
        updateAdVisibility();

        if (author != null) {
            AnalyticsTracker.logScreenView("Author: " + author.getName(), this);
            adapter.notifyItemChanged(0);
        }
        // A restored non-empty list is not refetched, and a running first load is not duplicated.
        if (articles.isEmpty() && firstLoadTask == null) {
            loadArticles();
        }
    }

    /**
     * Only the raw articles and paging state are saved; rows are rebuilt from them in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("pagi", page);
        outState.putBoolean("lomo", adapter.isMoreAvailable());
        outState.putParcelableArrayList("arts", articles);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through the same back handling as the system back press.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Reconnecting reloads only when nothing is listed yet and no first page is loading.
        if (connected && articles.isEmpty() && firstLoadTask == null) loadArticles();
    }

    /**
     * Rows are ItemKey entries: kind 25 is the banner bound to the author, kind 2 an article card
     * carrying its Article payload, and LOAD_MORE_TYPE the trailing row handled by BaseAdapter.
     * Card clicks come back through onArticleClick.
     */
    private class ArticlesAdapter extends BaseAdapter implements ArticleClickListener {

        private ArrayList items = new ArrayList();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((ItemKey) items.get(position)).kind;
        }

        /**
         * Only banner and card rows are bound here; other types get no binding from this method.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            ItemKey item = (ItemKey) items.get(position);
            if (type == 25) ((BannerHolder) holder).bind(author);
            else if (type == 2) ((FullCardHolder) holder).bind((Article) item.payload);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 25) {
                return BannerHolder.create(inflater, parent);
            } else if (viewType == 2) {
                return FullCardHolder.create(inflater, parent).setListener(this);
            }
            // Load-more and any other types are created by BaseAdapter.
            return super.onCreateViewHolder(parent, viewType);
        }

        /**
         * Passes the current page; the task fetches the one after it, and keeping it in
         * nextLoadTask lets onDestroy cancel it.
         */
        @Override
        protected void onLoadMore() {
            super.onLoadMore();
            if (author != null) {
                nextLoadTask = new NextPageTask(AuthorActivity.this, page);
                nextLoadTask.execute(BackgroundTask.executor);
            }
        }

        /**
         * With replace, the list is swapped for the task's list, page resets to 1 and rows are
         * rebuilt, with more pages expected only if the list is non-empty. Without replace, each
         * new article is appended unless an article with the same id is already listed, found by
         * scanning backward. New card rows go in at the load-more row's position, so it stays
         * last: rows [banner, a1, a2, more] put two new cards at index 3 and the load-more row
         * moves to 5.
         */
        void updateArticles(ArrayList newArticles, boolean replace) {
            if (author != null) {
                if (!replace) {
                    ArrayList current = articles;
                    ArrayList added = new ArrayList();
                    // skip articles whose id is already listed
                    for (Article a : (ArrayList<Article>) newArticles) {
                        boolean known = false;
                        for (int i = current.size() - 1; i >= 0; i--) {
                            if (((Article) current.get(i)).getArticleId() == a.getArticleId()) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            current.add(a);
                            added.add(new ItemKey(2, a));
                        }
                    }
                    // new rows go before the last load-more row, or at the top if there is none
                    int index = -1;
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (((ItemKey) items.get(i)).kind == LOAD_MORE_TYPE) {
                            index = i;
                            break;
                        }
                    }
                    if (index < 0) index = 0;
                    items.addAll(index, added);
                    notifyItemRangeInserted(index, added.size());

                    // When no article was added, the load-more row, now at index, is removed and
                    // no further pages are requested; this also happens when the page held only
                    // duplicates.
                    if (added.isEmpty()) {
                        hasMore = false;
                        loadingMore = false;
                        items.remove(index+added.size());
                        notifyItemRemoved(index+added.size());
                    } else {
                        hasMore = true;
                        loadingMore = false;
                    }
                    // Counts fetched pages rather than unique rows, so a page of duplicates still
                    // advances it.
                    if (!newArticles.isEmpty()) page++;
                } else {
                    hasMore = !newArticles.isEmpty();
                    articles = newArticles;
                    page = 1;
                    rebuildItems();
                }
            }
        }

        /**
         * Banner first, then one card per article, then a load-more row when more pages are
         * expected. The banner makes keys non-empty, so the size check always passes and swipe is
         * always enabled after a rebuild.
         */
        void rebuildItems() {
            if (author != null) {
                ArrayList<ItemKey> keys = new ArrayList<>();
                keys.add(new ItemKey(25));
                ArrayList rawItems = articles;
                for (int i = 0; i < rawItems.size(); i++) {
                    Article a = (Article) rawItems.get(i);
                    keys.add(new ItemKey(2, a));
                }
                if (!keys.isEmpty() && hasMore) keys.add(new ItemKey(LOAD_MORE_TYPE));
                items = keys;
                notifyDataSetChanged();
                setRefreshEnabled(!keys.isEmpty());
            }
        }

        /**
         * Finds the article by equals and opens ArticleActivity with the whole list and its index;
         * an article not in the list does nothing.
         */
        @Override
        public void onArticleClick(Article article, ImageView target) {
            int index = articles.indexOf(article);
            if (index >= 0) ArticleActivity.openArticle(index, articles, AuthorActivity.this);
        }
    }

    /**
     * Fetches page 1 into its own list off the main thread and hands that list to the adapter as
     * the new contents.
     */
    private static class FirstPageTask extends BackgroundTask {

        private final WeakReference activityRef;
        private final ArrayList articles = new ArrayList();

        FirstPageTask(AuthorActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadPage((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object statObject) {
            onPageLoaded((Integer) statObject);
        }

        /**
         * Returns status -1 without fetching when the activity is gone or the task was cancelled;
         * otherwise DataManager fills the list for the author's id and page 1 and returns its
         * status.
         */
        protected Integer loadPage(Void... params) {
            AuthorActivity activity = (AuthorActivity) activityRef.get();
            return AppUtils.isActive(activity) && !isCancelled() ?
                    DataManager.getInstance().loadAuthorArticles(activity.author.getId(), articles, 1) : -1;
        }

        /**
         * Clears firstLoadTask so later loads may start. An empty result turns off load-more and
         * rebuilds the rows, leaving just the banner; then both spinners stop.
         */
        protected void onPageLoaded(Integer stat) {
            super.onPostExecute(stat);
            AuthorActivity activity = (AuthorActivity) activityRef.get();
            if (AppUtils.isActive(activity)) {
                activity.firstLoadTask = null;
                if (!articles.isEmpty()) {
                    activity.adapter.updateArticles(articles, true);
                } else {
                    activity.adapter.setMoreAvailable(false);
                    activity.adapter.rebuildItems();
                }
                activity.setRefreshing(false);
                activity.setLoading(false);
                // The full-screen error appears only when no articles exist (the banner row is
                // always there). Otherwise the status goes to a snackbar.
                if (activity.articles.isEmpty()) activity.showErrorState(stat);
                else activity.showMessage(stat);
            }
        }
    }

    /**
     * Captures the page number at creation and requests the page after it; its results are
     * appended, not replacing.
     */
    private static class NextPageTask extends BackgroundTask {

        private final WeakReference activityRef;
        private final ArrayList articles = new ArrayList();
        private final int page;

        NextPageTask(AuthorActivity activity, int page) {
            activityRef = new WeakReference(activity);
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadPage((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object statObject) {
            onPageLoaded((Integer) statObject);
        }

        /**
         * Same guard as the first page: -1 without a fetch when the activity is gone or the task
         * was cancelled.
         */
        protected Integer loadPage(Void... params) {
            AuthorActivity activity = (AuthorActivity) activityRef.get();
            return AppUtils.isActive(activity) && !isCancelled() ?
                    DataManager.getInstance().loadAuthorArticles(activity.author.getId(), articles, page + 1) : -1;
        }

        /**
         * Clears nextLoadTask, appends the results, and shows a snackbar only when the page came
         * back empty. It then logs an event with the author's id and name, the requested page and
         * whether the page was empty.
         */
        protected void onPageLoaded(Integer stat) {
            super.onPostExecute(stat);
            AuthorActivity activity = (AuthorActivity) activityRef.get();
            if (AppUtils.isActive(activity)) {
                activity.nextLoadTask = null;
                activity.adapter.updateArticles(articles, false);
                if (articles.isEmpty()) activity.showMessage(stat);
                Section author = activity.author;
                if (author != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", Integer.toString(author.getId()));
                    bundle.putString("name", author.getName());
                    bundle.putString("page", Integer.toString(page + 1));
                    bundle.putString("end", Boolean.toString(articles.isEmpty()));
                    AnalyticsTracker.logEvent("author_load_more", bundle);
                }
            }
        }
    }
}
