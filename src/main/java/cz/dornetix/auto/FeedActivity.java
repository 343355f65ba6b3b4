/*
 * Shows the comments of one discussion feed as a paged list, filtered by an optional category and
 * subject that the user picks from two selectors and bottom sheets. Each filter change,
 * pull-to-refresh, and reconnect before the first success goes through loadFeed, which starts a
 * LoadFeedTask for the first page; the load-more footer starts a task for a later page through
 * onLoadMore. Tasks run on BackgroundTask.EXECUTOR and hand their rows to showResult, which
 * updates the views and passes the rows to FeedAdapter. The feed's mode value is the page counter
 * shared by all of these: loadFeed sets it to 1, a rebuilt list sets it to 2, and each appended
 * page with new rows raises it by one.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.SubscriptionManager;
import app.article.UiHelper;
import app.discussion.Article;
import app.discussion.Discussion;
import app.discussion.ItemKey;
import app.discussion.PhotoAlbum;
import app.discussion.VideoItem;
import app.feed.PostViewHolder;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.home.ChoiceSheetFragment;
import app.ui.VideoUrlTask;

import app.adapter.BaseAdapter;

import player.PlayerController;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import cz.dornetix.auto.R.color;
import cz.dornetix.auto.R.dimen;
import cz.dornetix.auto.R.id;
import cz.dornetix.auto.R.layout;
import cz.dornetix.auto.R.string;
import cz.dornetix.auto.ui.ItemSelector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Listens to both selectors: onSelected opens the matching picker, and onDeselected clears that
 * filter and reloads.
 */
public class FeedActivity extends BaseActivity implements ItemSelector.ItemSelectorListener {

    /**
     * Loads one page of feed comments off the main thread. A first-page task first refreshes the
     * feed itself through loadReport and goes on to the comments only when that returns 0; a
     * later-page task skips that step. The final code reaches showResult, where 0 means success.
     */
    private static class LoadFeedTask extends BackgroundTask {

        /**
         * Handed to loadReportComments and then delivered as is to showResult; each task has its
         * own list.
         */
        private final ArrayList results = new ArrayList();

        /**
         * Weak, so a running task does not keep a finished activity reachable; both callbacks
         * check AppUtils.isAlive before using it.
         */
        private final WeakReference activityRef;
        private final Discussion feed;
        private final Discussion.Option category;
        /**
         * Captured when the task is made; loadFeed compares them by reference with the current
         * selection to decide whether this task is stale.
         */
        private final Discussion.Filter subject;

        /**
         * True for tasks from loadFeed, false for tasks from onLoadMore.
         */
        private final boolean firstPage;

        LoadFeedTask(Discussion feed, Discussion.Option category, Discussion.Filter subject, FeedActivity activity, boolean firstPage) {
            this.activityRef = new WeakReference<>(activity);
            this.feed = feed;
            this.category = category;
            this.subject = subject;
            this.firstPage = firstPage;
        }

        /**
         * Returns -1 without loading anything when the activity is gone or the task was cancelled.
         * The page requested is feed.getMode() read at run time.
         */
        protected Integer fetchPage(Void... voids) {
            final FeedActivity activity = (FeedActivity) this.activityRef.get();

            if (!AppUtils.isAlive(activity) || this.isCancelled()) {
                return -1;
            }

            Integer result;
            if (this.firstPage) {
                result = DataManager.getInstance().loadReport(this.feed);
            } else {
                result = 0;
            }

            // 0 means the feed step succeeded or was not needed. Any other code is returned
            // unchanged and shown as an error.
            if (result == 0) {
                return DataManager.getInstance().loadReportComments(this.feed, this.feed.getMode(), this.results, this.category, this.subject);
            } else {
                return result;
            }
        }

        /**
         * Runs after fetchPage finishes; if the activity is no longer alive, nothing is shown.
         */
        protected void deliverResult(Integer result) {
            super.onPostExecute(result);

            final FeedActivity activity = (FeedActivity) this.activityRef.get();
            if (!AppUtils.isAlive(activity)) {
                return;
            }

            activity.showResult(this.results, this.firstPage, result);
        }

        /**
         * Bridges the untyped base task to fetchPage and deliverResult; params is the empty Void
         * array passed to executeOnExecutor.
         */
        @Override
        protected Object doInBackground(Object[] params) {return this.fetchPage((Void[]) params);}

        @Override
        protected void onPostExecute(Object result) { this.deliverResult((Integer) result);}
    }

    /**
     * Comments shown so far, without repeated ids. The adapter's own items list holds the ItemKey
     * rows built from it.
     */
    private ArrayList items = new ArrayList();
    private FeedAdapter adapter;

    private Discussion feed;
    /**
     * The pending task, or null. onLoadMore starts a task only while this is null, and loadFeed
     * may cancel and replace it.
     */
    private LoadFeedTask loadTask;
    /**
     * Set once a first page succeeds; until then onConnectivityChanged retries loadFeed.
     */
    private boolean loaded = false;

    private ItemSelector categorySelector;
    private ItemSelector subjectSelector;

    /**
     * null means no filter. The pickers set these, onDeselected clears them, and every new task
     * takes them.
     */
    private Discussion.Option selectedCategory;
    private Discussion.Filter selectedSubject;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private PlayerController playerController;
    private View errorView;
    private View emptyView;

    /**
     * which is the index chosen in the sheet, looked up in the same list the sheet was built from;
     * the current category is kept.
     */
    private void selectSubject(final ArrayList subjects, int which) {
        Discussion.Filter selectedSubject = (Discussion.Filter) subjects.get(which);
        this.subjectSelector.setSelectedItem(selectedSubject.getName());
        changeSelection(this.selectedCategory, selectedSubject);
    }

    /**
     * Reads the option at which from the feed's current options and keeps the current subject.
     */
    private void selectCategory(int which) {
        Discussion.Option selectedForum = (Discussion.Option) this.feed.getOptions().get(which);
        this.categorySelector.setSelectedItem(selectedForum.getText());
        changeSelection(selectedForum, this.selectedSubject);
    }

    /**
     * Does nothing before a feed exists; this sheet shares its tag with the category sheet.
     */
    private void showSubjectPicker() {
        if (this.feed != null) {
            final ArrayList subjects = this.feed.getActiveFilters();

            ChoiceSheetFragment
                .ofIconItems(this.getString(string.subject), subjects, selectedIndex -> this.selectSubject(subjects, selectedIndex))
                .show(this.getSupportFragmentManager(), "fr_slct");
        }
    }

    /**
     * Clears loadTask first so the next load can start. Selector enabled states are refreshed from
     * the feed, which a first-page load may have updated; a selector that already holds a choice
     * is left untouched.
     */
    private void showResult(ArrayList result, boolean firstPage, int resultCode) {
        this.loadTask = null;

        if (this.feed != null) {
            this.setTitle(this.feed.getTitle());

            if (!this.subjectSelector.isSelected()) {
                this.subjectSelector.setEnabled(this.feed.hasActiveFilter());
            }
            if (!this.categorySelector.isSelected()) {
                this.categorySelector.setEnabled(!this.feed.getOptions().isEmpty());
            }
        }

        // On success the list is shown and the rows go to the adapter, which replaces all rows for
        // a first page and appends them for a later one. On failure only the error view appears,
        // and the list keeps whatever visibility it had.
        if (resultCode == 0) {
            if (firstPage) {
                // Only a first-page success counts, so onConnectivityChanged keeps retrying after
                // failed first loads.
                this.loaded = true;
            }

            this.progressBar.setVisibility(View.GONE);
            this.swipeRefresh.setRefreshing(false);
            this.swipeRefresh.setEnabled(true);
            this.errorView.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.VISIBLE);
            this.adapter.appendResults(result, firstPage);
        } else {
            this.progressBar.setVisibility(View.GONE);
            this.swipeRefresh.setRefreshing(false);
            this.swipeRefresh.setEnabled(true);
            this.errorView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores the new filters, hides the list behind the progress bar and scrolls to the top.
     * loadFeed then finds that the filters differ from any pending task and replaces it.
     */
    private void changeSelection(Discussion.Option category, Discussion.Filter subject) {
        this.selectedCategory = category;
        this.selectedSubject = subject;
        this.recyclerView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }

        this.loadFeed();
    }

    private void showCategoryPicker() {
        if (this.feed != null) {
            ChoiceSheetFragment
                .ofTextItems(this.getString(string.category), this.feed.getOptions(), this::selectCategory)
                .show(this.getSupportFragmentManager(), "fr_slct");
        }
    }

    private void loadFeed() {
        // Only one load runs at a time. A call while the first page of the same filters is
        // pending is dropped; any other pending task (a next page, or other filters) is cancelled,
        // so its rows never arrive, and the first page is loaded.
        if (this.loadTask != null && (!this.loadTask.firstPage || this.loadTask.category != this.selectedCategory
                || this.loadTask.subject != this.selectedSubject)) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        if (this.loadTask == null) {
            // Resets paging to the first page before the task reads the mode.
            this.feed.setMode(1);
            this.loadTask = new LoadFeedTask(this.feed, this.selectedCategory, this.selectedSubject, this, true);
            this.loadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }
    }

    private void setTitle(String value) {((TextView) this.findViewById(id.tv_ttl)).setText(value);}

    /**
     * Passes only the topic id and title; onCreate builds the feed from them. Nothing starts when
     * UiHelper.canProceed rejects the activity.
     */
    public static void launch(final Discussion.Topic topic, final Activity activity) {
        if (UiHelper.canProceed(activity)) {
            final Intent launchIntent = new Intent(activity, FeedActivity.class);
            launchIntent.putExtra("fid", topic.id);
            launchIntent.putExtra("fnm", topic.title);
            activity.startActivity(launchIntent);
        }
    }

    @Override
    public void onDeselected(ItemSelector selector) {
        // Both checks run, so a selector that matches neither leaves the filters unchanged but
        // still triggers a reload.
        if (selector.equals(this.categorySelector)) {
            this.selectedCategory = null;
        }

        if (selector.equals(this.subjectSelector)) {
            this.selectedSubject = null;
        }

        // Same view reset as changeSelection, so the reload starts with the list hidden and
        // scrolled to the top.
        this.recyclerView.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }

        this.loadFeed();
    }

    @Override
    protected void applyInsetsHeights(int statusBarHeight, int windowBottomInset) {
        super.applyInsetsHeights(statusBarHeight, windowBottomInset);
        // 32 dp in pixels from the system display density; for example, density 2.0 gives 64 px.
        // It is added to the bottom inset so the last row sits clear of it.
        final int true32dp = (int) (32.0F * Resources.getSystem().getDisplayMetrics().density);

        // The app bar is pushed below the status bar, and the list keeps the default margin at its
        // top.
        final AppBarLayout appBarLayout = this.findViewById(id.appbar);
        ((ViewGroup.MarginLayoutParams) appBarLayout.getLayoutParams()).topMargin = statusBarHeight;

        int listPaddingTop = this.getResources().getDimensionPixelSize(dimen.default_margin);
        this.recyclerView.setPadding(0, listPaddingTop, 0, windowBottomInset + true32dp);
    }

    @Override
    public void onSelected(ItemSelector selector) {
        if (selector.equals(this.categorySelector)) {
            this.showCategoryPicker();
        }

        if (selector.equals(this.subjectSelector)) {
            this.showSubjectPicker();
        }

    }

    @Override
    public void onBackPressed() {
        // The player controller gets the back press first; the activity closes only when the
        // controller does not consume it.
        if (!this.playerController.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(layout.activity_feed);

        this.recyclerView = this.findViewById(id.list);

        this.setupInsets(this.findViewById(id.grid_root));
        this.setSupportActionBar(this.findViewById(id.tlb_top));

        this.setupActionBar(this.getSupportActionBar());

        this.playerController = PlayerController.create(this.findViewById(id.contentContainer), this.findViewById(id.fl_thumbnail), this);

        this.categorySelector = this.findViewById(id.slct_category);
        this.subjectSelector = this.findViewById(id.slct_subject);
        this.progressBar = this.findViewById(id.pb_ld);
        this.errorView = this.findViewById(id.err_ld);
        this.emptyView = this.findViewById(id.err_empty);
        this.errorView.setVisibility(View.GONE);
        this.swipeRefresh = this.findViewById(id.srl_rfrsh);
        this.swipeRefresh.setColorSchemeResources(color.colorAccent);
        // Pull-to-refresh stays off until the first result. showResult then enables it, and
        // rebuildItems turns it off again for an empty list.
        this.swipeRefresh.setEnabled(false);
        // A refresh goes through loadFeed, so it reloads page one with the current filters.
        this.swipeRefresh.setOnRefreshListener(this::loadFeed);
        this.adapter = new FeedAdapter();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);
        this.categorySelector.setup(this.getString(string.category_list), this);
        this.subjectSelector.setup(this.getString(string.all_subjects), this);
        this.emptyView.setVisibility(View.GONE);

        // The feed comes from a parcelled "fed" extra; otherwise it is built from "fid" and "fnm"
        // when the id is positive. A feed in the saved state replaces either.
        final Intent startIntent = this.getIntent();
        this.feed = startIntent.getParcelableExtra("fed");
        if (this.feed == null) {
            final int feedId = startIntent.getIntExtra("fid", 0);
            final String feedTitle = startIntent.getStringExtra("fnm");

            if (feedId > 0) {
                this.feed = Discussion.create(feedId, feedTitle);
            }
        }

        if (savedInstanceState != null) {
            final Discussion feedSavedState = savedInstanceState.getParcelable("fed");
            if (feedSavedState != null) {
                this.feed = feedSavedState;
            }
        }

        // Without a feed there is nothing to load, and the activity closes.
        if (this.feed != null) {
            // The list stays hidden until showResult succeeds.
            this.recyclerView.setVisibility(View.GONE);
            this.setTitle(this.feed.getTitle());
            if (!this.subjectSelector.isSelected()) {
                this.subjectSelector.setEnabled(this.feed.hasActiveFilter());
            }

            if (!this.categorySelector.isSelected()) {
                this.categorySelector.setEnabled(!this.feed.getOptions().isEmpty());
            }

            this.loadFeed();
        } else {
            this.finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps a pending task's rows from reaching the destroyed activity.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.logScreenView("OnlineFeed", this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        super.onConnectivityChanged(connected);
        // Reconnecting reloads only while no first page has loaded; later pages are left to
        // onLoadMore.
        if (!this.loaded) {
            this.loadFeed();
        }

    }

    /**
     * Turns the comment list into rows: kind 31 for each comment and LOAD_MORE_TYPE for the footer
     * that leads to onLoadMore. It also handles the actions posted from each PostViewHolder.
     */
    private class FeedAdapter extends BaseAdapter implements PostViewHolder.PostActionListener {

        /**
         * Rows on screen, as ItemKey values; kept apart from the activity's items field of
         * comments.
         */
        private ArrayList items = new ArrayList();

        @Override
        public void onItemReady(Discussion.Comment item, PostViewHolder holder) {

        }

        /**
         * clearAll is true for a first page: the comments replace everything and the rows are
         * rebuilt. For a later page, each comment whose id is already listed is skipped, and the
         * rest are added to the activity's list and inserted as rows.
         */
        void appendResults(ArrayList comments, boolean clearAll) {
            ArrayList oldItems;
            ArrayList newItems;
            if (!clearAll) {
                oldItems = FeedActivity.this.items;
                newItems = new ArrayList();

                for (final Object o : comments) {
                    final Discussion.Comment newComment = (Discussion.Comment) o;

                    boolean exists = false;
                    // Compares ids only, so a comment repeated on a later page adds nothing.
                    for (int i = oldItems.size() - 1; i >= 0; --i) {
                        final Discussion.Comment currentComment = (Discussion.Comment) oldItems.get(i);
                        if (currentComment.id == newComment.id) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        oldItems.add(newComment);
                        newItems.add(new ItemKey(31, newComment));
                    }
                }

                // Insert before the loading footer, or at the start if there is none
                int insertIndex = 0;
                for (int i = this.items.size() - 1; i >= 0; --i) {
                    final ItemKey key = (ItemKey) this.items.get(i);
                    if (key.kind == LOAD_MORE_TYPE) {
                        insertIndex = i;
                        break;
                    }
                }

                this.items.addAll(insertIndex, newItems);
                this.notifyItemRangeInserted(insertIndex, newItems.size());
                // A page with no new rows, whether empty or all repeats, ends paging. Example:
                // with the footer at 20, five new rows go to 20 to 24 and the footer moves to 25;
                // with zero new rows, the footer found at 20 is removed.
                this.hasMore = !newItems.isEmpty();
                this.loadingMore = false;
                if (!this.hasMore) {
                    this.items.remove(insertIndex + newItems.size());
                    this.notifyItemRemoved(insertIndex + newItems.size());
                }

                if (this.hasMore) {
                    // Only a page that added rows advances the page number, so the next onLoadMore
                    // asks for the following page.
                    FeedActivity.this.feed.setMode(FeedActivity.this.feed.getMode() + 1);
                }
                FeedActivity.this.items = oldItems;
            } else {
                // The list passed in is the task's own results list, and it becomes the activity's
                // comment list.
                FeedActivity.this.items = comments;
                this.hasMore = !FeedActivity.this.items.isEmpty();
                this.rebuildItems();
                // The empty view appears for a first page with no rows.
                if (this.items.isEmpty()) {
                    FeedActivity.this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    FeedActivity.this.emptyView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Rebuilds every row from the activity's comments and sets the mode to 2, the next page to
         * request. A footer is added only when there is more than one comment: 0 or 1 comments
         * give no footer, while 5 give five rows plus a footer.
         */
        public void rebuildItems() {
            ArrayList rows = new ArrayList();
            ArrayList newItems = FeedActivity.this.items;

            for (final Object newItem : newItems) {
                final Discussion.Comment newComment = (Discussion.Comment) newItem;
                rows.add(new ItemKey(31, newComment));
            }

            FeedActivity.this.feed.setMode(2);
            this.hasMore = newItems.size() > 1;
            this.loadingMore = false;
            if (!rows.isEmpty() && this.hasMore) {
                rows.add(new ItemKey(LOAD_MORE_TYPE));
            }

            this.items = rows;
            this.notifyDataSetChanged();

            // An empty list also disables pull-to-refresh, which overrides the enable done in
            // showResult.
            FeedActivity.this.swipeRefresh.setEnabled(!rows.isEmpty());
        }

        @Override
        public int getItemCount() {return this.items.size();}

        @Override
        public int getItemViewType(int position) {
            final ItemKey key = (ItemKey) this.items.get(position);
            return key.kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int viewType = this.getItemViewType(position);
            final ItemKey key = (ItemKey) this.items.get(position);
            // Only comment rows of kind 31 are bound here. Other kinds, such as the load-more footer,
            // get no binding, and their holders come from the base adapter.
            if (viewType == 31) {
                final Discussion.Comment comment = (Discussion.Comment) key.payload;
                ((PostViewHolder) holder).bind(comment, FeedActivity.this.feed);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Comment rows get the player controller as their web chrome client and this adapter
            // as their listener; other kinds come from the base adapter.
            if (type == 31) {
                return PostViewHolder.create(inflater, parent).setWebChromeClient(FeedActivity.this.playerController).setListener(this);
            }

            return super.onCreateViewHolder(parent, type);
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Each comment holder is resumed on attach and paused on detach, pairing the two calls
            // over its time on screen.
            super.onViewAttachedToWindow(holder);
            if (holder instanceof PostViewHolder) {
                ((PostViewHolder) holder).resume();
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            super.onViewDetachedFromWindow(holder);
            if (holder instanceof PostViewHolder) {
                ((PostViewHolder) holder).pause();
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // A snapshot is saved before the holder is reused for another comment.
            super.onViewRecycled(holder);
            if (holder instanceof PostViewHolder) {
                ((PostViewHolder) holder).saveSnapshot();
            }
        }

        @Override
        protected void onLoadMore() {
            super.onLoadMore();

            if (FeedActivity.this.loadTask == null) {
                FeedActivity.this.loadTask = new LoadFeedTask(FeedActivity.this.feed, FeedActivity.this.selectedCategory, FeedActivity.this.selectedSubject, FeedActivity.this, false);
                FeedActivity.this.loadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            }

        }

        @Override
        public void onAttachmentClicked(VideoItem attachment, Discussion.Comment comment) {
            // Paid videos without an active subscription go to purchase. Otherwise, videos already
            // present play at once, and in the remaining case their URLs are resolved by
            // VideoUrlTask.
            if (attachment.isPaid() && !SubscriptionManager.isSubscriptionActive(FeedActivity.this)) {
                PurchaseActivity.start(FeedActivity.this);
            } else if (attachment.hasVideos()) {
                VideoPlayerActivity.startVideoFromItem(attachment, FeedActivity.this);
            } else {
                new VideoUrlTask(attachment, FeedActivity.this).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            }
        }

        @Override
        public void onPhotoClicked(PhotoAlbum attachment, int photoIndex, Discussion.Comment comment) {
            PhotoGalleryActivity.launch(attachment, photoIndex, FeedActivity.this);
        }

        @Override
        public void onUrlClicked(String url, Discussion.Comment comment) {
            // A URL with a positive article id opens that article in the app. Otherwise a deep
            // link is tried, and if openDeepLink returns false the URL opens in a custom tab.
            final int articleId = UiHelper.parseArticleId(url);
            if (articleId > 0) {
                ArticleActivity.openSingleArticle(new Article(articleId), FeedActivity.this);
            } else if (!UiHelper.openDeepLink(url, FeedActivity.this)) {
                UiHelper.openUrlInCustomTab(url, FeedActivity.this);
            }

        }
    }
}
