/*
 * Shows one home-feed category as a scrolling list of article cards with banner and native ad rows
 * mixed in, and loads further pages on demand. The fragment looks the category up in DataManager
 * by id and hands its cached articles to the inner adapter at once. It then starts a background
 * task that reloads the first page, and when the adapter asks for more, a second task fetches the
 * next page. Both tasks write their results back through the fragment's adapter, which rebuilds
 * its rows from the category's article list. Ad views are built once per fragment instance,
 * detached when the view is destroyed and destroyed in onDestroy.
 */
package app.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.android.gms.ads.AdSize;
import app.ads.AdUtils;
import app.nativead.NativeAdBuilder;
import app.adapter.BaseAdapter;
import cz.dornetix.ads.AdMobView;
import cz.dornetix.auto.ArticleActivity;
import cz.dornetix.auto.R;
import app.article.DataManager;
import app.article.SubscriptionManager;
import app.discussion.Album;
import app.discussion.Article;
import app.discussion.ItemKey;
import app.feed.FullCardHolder;
import app.feed.SpacerViewHolder;
import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.ui.AdEventLogger;
import app.ui.ArticleClickListener;
import app.ui.DividerDecoration;
import app.ui.NativeAdViewFactory;

public class ArticleListFragment extends SwipeListFragment {

    /**
     * Bundle key for categoryId, written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String ARG_CATEGORY_ID = "cid";

    /**
     * One banner view is built per entry, in this order. The adapter maps row kind 100 to index 0
     * and kind 101 to index 1.
     */
    private static final String[] adUnitIds = {
            "/00000000000/example/auto/mobile_rectangle_2/category/ostatni",
            "/00000000000/example/auto/under_article/category/ostatni"
    };

    /**
     * Sizes offered to every banner. The first entry is also used as the fallback size.
     */
    private static final AdSize[] adSizes = {
            AdUtils.PRIMARY_AD_SIZE,
            AdUtils.SECONDARY_AD_SIZE
    };

    /**
     * Kept apart from category so the lookup can be tried again while category is still null.
     */
    private int categoryId;

    /**
     * Shared by the adapter and both load tasks. Its sub-item list is what every adapter rebuild
     * and every article click reads, and its position counts the pages already loaded.
     */
    private Album category;
    private ArticleAdapter adapter;
    /**
     * Kept so onDestroy can cancel the tasks. Each task clears its own field when its result
     * arrives.
     */
    private InitialLoadTask initialLoadTask;
    private PageLoadTask pageLoadTask;

    private NativeAdBuilder nativeAd;
    /**
     * Built in the first onCreateView and reused when the view is recreated. It is null before
     * that and again after onDestroy.
     */
    private ArrayList<AdMobView> adViews;

    @Override
    public void onPause() {
        super.onPause();

        // Pause ads
        if (adViews != null)
            for (AdMobView adMobView : adViews)
                adMobView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuild items when ad visibility changed
        Context context = getContext();
        // containsAds reports whether the last rebuild inserted ad rows. If
        // SubscriptionManager.isSubscriptionAllowed no longer agrees with that, the rows are
        // rebuilt with or without ads to match.
        if (context != null && SubscriptionManager.isSubscriptionAllowed(context) != adapter.containsAds())
            adapter.updateItems();

        // Resume ads
        if (adViews != null)
            for (AdMobView adMobView : adViews)
                adMobView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onCreateView find the category again after recreation when no category was set beforehand.
        outState.putInt(ARG_CATEGORY_ID, categoryId);
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        FragmentActivity activity = getActivity();
        // When no activity is attached, nothing starts, not even the native ad refresh.
        if (activity == null)
            return;

        // getItemCount() is the adapter's item count.
        if (adapter.getItemCount() == 0)
            setLoading(true); // Show loading view only for the first load
        else {
            setLoading(false);
            // The pull-to-refresh spinner appears only when AppUtils allows a refresh for this
            // activity.
            if (AppUtils.isRefreshAllowed(activity))
                setRefreshing(true);
        }

        // This replaces any earlier task reference. onDestroy cancels whichever task this field
        // holds.
        initialLoadTask = new InitialLoadTask(this);
        initialLoadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);

        // Refresh native ads
        if (nativeAd != null)
            nativeAd.refresh();
    }

    @Override
    protected void loadData(boolean fresh) {
        super.loadData(fresh);

        // Jump to top after a fresh load
        FragmentActivity activity = getActivity();
        // Loads that are not fresh keep the current scroll position.
        if (fresh && activity != null && AppUtils.isRefreshAllowed(activity))
            scrollToTop(false);
    }

    public void refreshItems() {
        adapter.updateItems();
    }

    /**
     * Returns true only when a smooth scroll was started: smooth is true and the first fully
     * visible row is past position 0. A non-smooth jump always returns false.
     */
    public boolean scrollToTop(boolean smooth) {
        if (smooth) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {

                // Jump close to the top before smooth scrolling
                if (layoutManager.findLastCompletelyVisibleItemPosition() > 8)
                    recyclerView.scrollToPosition(8);

                // For example, if rows 40 to 45 are fully visible, the list first jumps so that
                // row 8 is shown and then animates only the short way to row 0.
                recyclerView.smoothScrollToPosition(0);
                return true;
            }
        } else
            recyclerView.scrollToPosition(0);
        return false;
    }

    public void setCategoryId(int id) {
        // May run before onCreateView, while adapter is still null. The cached rows are then added
        // later, in onCreateView.
        this.categoryId = id;

        // The same id keeps the current category. getCategoryById may return null for an uncached id,
        // and then onCreateView tries again with categoryId.
        if (category == null || category.getId() != id) {
            category = DataManager.getInstance().getHomeFeed().getCategoryById(id);
            if (category != null) {
                // Display cached items immediately
                if (adapter != null)
                    adapter.addArticles(category.getSubItems(), true);

                // Avoid initial empty view for an empty category
                if (lastUpdateTime != 0 && category.getSubItems().isEmpty())
                    lastUpdateTime = 0;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // recyclerView is used only after the superclass has built the view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();

        // Divider
        adapter = new ArticleAdapter(context);
        // Each view creation makes a new adapter, so rows are rebuilt from the category's cached
        // articles below instead of being carried over.
        DividerDecoration divider = new DividerDecoration(context) {
            @Override
            public boolean shouldDrawAt(int pos) {
                // getItemViewType(pos) is the item kind. No divider is drawn at the trailing placeholder.
                return adapter.getItemViewType(pos) != BaseAdapter.LOAD_MORE_TYPE && super.shouldDrawAt(pos);
            }
        };
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
        // Stays off until updateItems produces at least one row.
        setRefreshEnabled(false);

        // Set initial data immediately
        if (category == null) {
            // Used when setCategoryId was not called on this instance, as after the fragment is
            // recreated. Without saved state the id keeps its current value, which is 0 if never
            // set.
            if (savedInstanceState != null)
                categoryId = savedInstanceState.getInt(ARG_CATEGORY_ID);
            // If this lookup also fails, category stays null. The adapter methods then return
            // early, and the load tasks return -1 without loading.
            category = DataManager.getInstance().getHomeFeed().getCategoryById(categoryId);
        }
        if (category != null) {
            // With reset set to true, the category's list is put back into the category and every
            // row is rebuilt, ad rows included. The page position is reset to 1.
            adapter.addArticles(category.getSubItems(), true);

            // Avoid initial empty view for an empty category
            if (lastUpdateTime != 0 && category.getSubItems().isEmpty())
                lastUpdateTime = 0;
        }

        // Initialize ad data
        AppUtils.initAds(context);

        // Create ads
        if (adViews == null) {
            // The margin is cast to whole pixels by truncation.
            int margin = (int) inflater.getContext().getResources().getDimension(R.dimen.ad_margin_tight);

            // The views outlive the view hierarchy. onDestroyView only detaches them so they can be wrapped
            // again, and onDestroy destroys them.
            adViews = new ArrayList<>();
            for (String adUnit : adUnitIds) {
                // Each banner gets its own AdEventLogger listener and custom parameters derived
                // from its unit id.
                AdMobView adView = (new AdMobView.AdMobViewBuilder(context)
                        .setAdUnitId(adUnit)
                        .setAdSizes(adSizes)
                        .setFallbackAdSize(adSizes[0])
                        .setMargin(margin)
                        .setPlaceholderColor(R.color.background_default)
                        .setCustomParams(AdUtils.getCustomParams(adUnit))
                        .setListener(new AdEventLogger()))
                        .build();
                adViews.add(adView);
            }
        }

        // Create native ad
        if (nativeAd == null) {
            // Like the banners, it is kept when the view is recreated and is only replaced after
            // onDestroy clears it.
            nativeAd = NativeAdViewFactory.inflateNativeAd("/00000000000/example/auto/mobile_rectangle_repeater/category/ostatni", container, context);
        }

        // Refresh native ads
        if (savedInstanceState != null && nativeAd != null)
            nativeAd.refresh();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The tasks hold only weak references, but cancelling them also stops a stale result from
        // arriving after onDestroy.
        if (initialLoadTask != null) {
            initialLoadTask.cancel(true);
            initialLoadTask = null;
        }

        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
            pageLoadTask = null;
        }

        // Destroy ads
        if (adViews != null)
            for (AdMobView adMobView : adViews)
                adMobView.onDestroy();
        // Cleared so that later lifecycle calls and onCreateViewHolder skip the destroyed views.
        adViews = null;

        // Clearing nativeAd makes kind 103 fall back to the base adapter's holder if a holder is
        // requested later.
        if (nativeAd != null)
            nativeAd.onDestroy();
        nativeAd = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detach ad views from their parents
        if (adViews != null)
            for (AdMobView adMobView : adViews) {
                // A view can have only one parent, so it must be removed here before
                // onCreateViewHolder wraps it in a new holder on the next view creation.
                ViewGroup parent = (ViewGroup) adMobView.getParent();
                if (parent != null)
                    parent.removeView(adMobView);

            }

        if (nativeAd != null) {
            // Detached for the same reason as the banners.
            ViewGroup parent = (ViewGroup) nativeAd.getParent();
            if (parent != null)
                parent.removeView(nativeAd);
        }
    }

    /**
     * The row model is a flat list of ItemKey entries whose kind is also the view type:
     * FULL_CARD_TYPE for articles, 100 to 104 counted as ad rows, and the base adapter's
     * LOAD_MORE_TYPE for the trailing row. updateItems replaces the whole list, and addArticles
     * extends it in place. The adapter is also the click listener of every card holder.
     */
    private class ArticleAdapter extends BaseAdapter implements ArticleClickListener {

        private static final int FULL_CARD_TYPE = 2;

        /**
         * Used to check whether ads are allowed on each rebuild.
         */
        private final Context context;
        private ArrayList<ItemKey> items = new ArrayList<>();

        ArticleAdapter(Context context) {
            this.context = context;
        }

        /**
         * An empty list reports false, so onResume rebuilds it whenever ads are allowed.
         */
        private boolean containsAds() {
            ArrayList<ItemKey> items = this.items;
            for (int i = items.size(); --i >= 0; ) {
                ItemKey key = items.get(i);
                if (key.kind == 100 || key.kind == 101 || key.kind == 102 || key.kind == 103 || key.kind == 104)
                    return true;
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The stored kind is returned unchanged, so onCreateViewHolder receives it as the view
            // type.
            return items.get(position).kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int itemType = getItemViewType(position);
            ItemKey key = items.get(position);

            // Other kinds, such as 103 and the load-more row, are not bound here.
            if (itemType == FULL_CARD_TYPE)
                ((FullCardHolder) holder).bind((Article) key.payload);

            else if (itemType >= 100 && itemType <= 102) {
                // Kinds 100 to 102 are expected to come from SpacerViewHolder wrapping an
                // AdMobView in onCreateViewHolder.
                View adContainer = ((SpacerViewHolder) holder).getItemView();
                AdMobView adView = (AdMobView) adContainer;
                adView.loadIfNotLoaded();

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            if (viewType == FULL_CARD_TYPE)
                return FullCardHolder.create(inflater, parent).setListener(this);

            // Without the shared native view, kind 103 falls through to the base adapter's holder.
            if (viewType == 103 && nativeAd != null)
                return SpacerViewHolder.wrap(nativeAd);

            // viewType minus 100 indexes adViews, so kind 100 gets the first banner and kind 101
            // the second.
            if (viewType >= 100 && viewType <= 102 && adViews != null)
                return SpacerViewHolder.wrap(adViews.get(viewType - 100));

            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        protected void onLoadMore() {
            super.onLoadMore();

            if (category != null) {
                // category.getPosition() is the number of pages already loaded, and PageLoadTask
                // asks for position + 1. For example, after a reset the position is 1, so page 2
                // is requested. Each page that returns articles advances the position by one.
                pageLoadTask = new PageLoadTask(ArticleListFragment.this, category.getPosition());
                pageLoadTask.executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
            }
        }

        /**
         * With reset set to false, new articles are added both to the category's list and as card
         * rows just before the load-more row. With reset set to true, the given list becomes the
         * category's list and all rows are rebuilt. Either way, nothing happens while category is
         * null.
         */
        synchronized void addArticles(ArrayList<Article> articles, boolean reset) {
            if (category == null)
                return;

            if (!reset) {
                ArrayList existingArticles = category.getSubItems();
                boolean foundPlaceholder = false;
                ArrayList<ItemKey> addedItems = new ArrayList<>();
                // The duplicate check compares ids against the category's list, which grows inside
                // this loop. A page that lists the same id twice therefore adds it only once.
                nextArticle:
                for (Article article : articles) {
                    // Skip articles that are already listed
                    for (int articleIndex = existingArticles.size(); --articleIndex >= 0; )
                        if (((Article) existingArticles.get(articleIndex)).getArticleId() == article.getArticleId())
                            continue nextArticle;
                    // The category list must grow too, because later rebuilds and onArticleClick
                    // read articles from it, not from the rows.
                    existingArticles.add(article);
                    addedItems.add(new ItemKey(FULL_CARD_TYPE, article));
                }

                // Insert before medium rectangle
                int index = items.size();
                // If there is no load-more row, index stays at the end of the list and the cards
                // are appended there.
                for (int i = items.size(); --i >= 0; )
                    if (items.get(i).kind == LOAD_MORE_TYPE) {
                        index = i;
                        foundPlaceholder = true;
                        break;
                    }
                // For example, with 20 rows, the load-more row at 19 and 3 new articles, the cards
                // take positions 19 to 21 and the load-more row moves to 22.
                items.addAll(index, addedItems);
                notifyItemRangeInserted(index, addedItems.size());

                // Update load state
                hasMore = !addedItems.isEmpty();
                // hasMore follows addedItems, so a page made only of duplicates ends paging. The
                // page position below still advances whenever the page returned any articles.
                loadingMore = false;

                // Remove obsolete medium rectangle since all items were loaded
                if (addedItems.isEmpty() && foundPlaceholder) {
                    // Here addedItems is empty, so index still points at the placeholder.
                    items.remove(index + addedItems.size());
                    notifyItemRemoved(index + addedItems.size());
                }

                // Advance position
                if (!articles.isEmpty())
                    category.setPosition(category.getPosition() + 1);

            } else {
                // This must be set before updateItems, which reads hasMore to decide on the
                // load-more row.
                hasMore = !articles.isEmpty();

                // Reset current (initially loaded or rotated) list
                category.setSubItems(articles);
                // Position 1 marks the first page as loaded, so the next page request asks for
                // page 2.
                category.setPosition(1);

                // Trigger full update including banner
                updateItems();
            }
        }

        /**
         * Builds one card per article and, when ads are allowed, an ad row after the 6th, 12th and
         * 18th article. While more pages are expected, a trailing load-more row is added. For
         * example, 20 articles with ads allowed give 20 cards and 3 ad rows, plus the load-more
         * row if hasMore, which makes 24 rows.
         */
        void updateItems() {
            if (category == null)
                return;

            // Update items
            boolean displayAds = SubscriptionManager.isSubscriptionAllowed(context);
            ArrayList<ItemKey> newItems = new ArrayList<>();
            ArrayList articles = category.getSubItems();
            for (int i = 0; i < articles.size(); i++) {
                Article article = (Article) articles.get(i);
                newItems.add(new ItemKey(FULL_CARD_TYPE, article));

                if (displayAds)
                    if (i == 5)
                        newItems.add(new ItemKey(100));
                    else if (i == 11)
                        newItems.add(new ItemKey(101));
                    else if (i == 17)
                        newItems.add(new ItemKey(103));
            }

            // Update banner
            if (DataManager.getInstance().isBusy())
                hasMore = false;
            // A busy DataManager turns hasMore off for good before this check. An empty list never
            // gets a load-more row.
            if (!newItems.isEmpty() && hasMore)
                newItems.add(new ItemKey(LOAD_MORE_TYPE));

            // Trigger full update
            items = newItems;
            // notifyDataSetChanged() is a full refresh, so no item-level animations run.
            notifyDataSetChanged();

            // Disable pull to refresh in empty lists
            ArticleListFragment.this.setRefreshEnabled(!newItems.isEmpty());
        }

        @Override
        public void onArticleClick(Article article, ImageView view) {
            FragmentActivity activity = ArticleListFragment.this.getActivity();
            if (activity == null || category == null)
                return;

            // Start activity
            ArrayList articles = category.getSubItems();
            // indexOf matches by equals. If the article is no longer in the category's list, for
            // example after a reset replaced it, the click is ignored.
            int position = articles.indexOf(article);
            if (position >= 0)
                ArticleActivity.openArticle(position, articles, activity);
        }
    }

    /**
     * Reloads the category's first page in the background and, on completion, resets the adapter
     * with the result. It holds the fragment only weakly, so once the fragment is gone both steps
     * do nothing.
     */
    private static class InitialLoadTask extends BackgroundTask {

        private final WeakReference<ArticleListFragment> fragment;
        /**
         * Handed to DataManager.loadCategory to receive the articles, and read afterwards in
         * onArticlesLoaded.
         */
        private final ArrayList<Article> loadedArticles = new ArrayList<>();
        InitialLoadTask(ArticleListFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        protected Integer loadArticles(Void... voids) {
            ArticleListFragment f = this.fragment.get();
            // Returns -1 without loading when the fragment or category is gone or the task was
            // cancelled.
            if (f == null || f.category == null)
                return -1;
            if (isCancelled())
                return -1;

            // onArticlesLoaded treats 0 as success and passes any other value on as an error code.
            return DataManager.getInstance().loadCategory(f.category, true, loadedArticles);
        }

        protected void onArticlesLoaded(Integer result) {
            super.onPostExecute(result);

            ArticleListFragment f = this.fragment.get();
            if (f == null)
                return;

            // Cleared first so that onDestroy does not cancel a task that has already finished.
            f.initialLoadTask = null;
            // An empty result keeps the cached rows instead of wiping them.
            if (!loadedArticles.isEmpty())
                f.adapter.addArticles(loadedArticles, true);

            if (result == 0)
                f.lastUpdateTime = System.currentTimeMillis();

            // The loading indicators stop whatever the result. With no rows, showError gets -100
            // when the load succeeded and the raw code otherwise. With rows, reportError gets the
            // raw code, even on success.
            f.setRefreshing(false);
            f.setLoading(false);

            // Show empty view or error
            if (f.adapter.getItemCount() == 0)
                f.showError(result == 0 ? -100 : result);
            else
                f.reportError(result);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return loadArticles((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Routes to onArticlesLoaded, which calls the superclass's onPostExecute itself.
            onArticlesLoaded((Integer) result);
        }
    }

    /**
     * Loads one further page of the category and appends it through addArticles with reset set to
     * false.
     */
    private static class PageLoadTask extends BackgroundTask {

        private final WeakReference<ArticleListFragment> fragment;
        /**
         * The number of pages already loaded when the task was created. The request asks for the
         * next page.
         */
        private final int page;
        private final ArrayList<Article> articles = new ArrayList<>();
        PageLoadTask(ArticleListFragment fragment, int page) {
            this.fragment = new WeakReference<>(fragment);
            this.page = page;
        }

        protected Integer loadPage(Void... voids) {
            ArticleListFragment f = this.fragment.get();
            if (f == null || f.category == null)
                return -1;

            return DataManager.getInstance().loadCategoryPage(f.category, articles, page + 1);
        }

        protected void onPageLoaded(Integer result) {
            super.onPostExecute(result);

            ArticleListFragment f = this.fragment.get();
            if (f == null)
                return;

            f.pageLoadTask = null;
            // Called even with an empty list, because addArticles then ends paging and removes the
            // load-more row.
            f.adapter.addArticles(articles, false);

            // Report an error when nothing was loaded
            if (articles.isEmpty())
                f.reportError(result);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return loadPage((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPageLoaded((Integer) result);
        }
    }
}
