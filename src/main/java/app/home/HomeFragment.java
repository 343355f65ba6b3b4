/*
 * Shows the home news feed in a swipe-to-refresh list that mixes article cards, topic carousels, a
 * banner, a video strip, category chips, a notification promo row and ad rows. When the view is
 * created, the fragment reads the cached feed and builds the list at once. Each later load starts
 * a background task that refreshes the cache. Back on the main thread, that task makes the adapter
 * rebuild its flat list of typed item keys. The adapter maps each key's integer kind to a view
 * holder and sends clicks to article, video, link or tab navigation. Ad views are built once per
 * fragment instance, detached in onDestroyView and destroyed in onDestroy.
 */
package app.home;

import app.ads.AdUtils;

import app.feed.ButtonRowViewHolder;
import app.feed.CarouselViewHolder;
import app.feed.ChipHolder;
import app.feed.FullCardHolder;
import app.feed.HorizontalSectionHolder;
import app.feed.PairCardHolder;
import app.feed.RatedCardHolder;
import app.feed.SimpleCardHolder;
import app.feed.SlideHolder;
import app.feed.SpacerViewHolder;

import app.discussion.Album;
import app.discussion.Article;
import app.discussion.Banner;
import app.discussion.HomeFeed;
import app.discussion.ItemKey;
import app.discussion.TopicBlock;
import app.discussion.VideoItem;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.AppSettings;
import app.article.SubscriptionManager;
import app.article.UiHelper;

import app.ui.AdEventLogger;
import app.ui.ArticleClickListener;
import app.ui.DividerDecoration;
import app.ui.NativeAdViewFactory;
import app.ui.VideoClickListener;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;

import app.nativead.NativeAdBuilder;

import com.google.android.gms.ads.AdSize;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.auto.ArticleActivity;
import cz.dornetix.auto.FCM;
import cz.dornetix.auto.R;
import cz.dornetix.auto.VideoPlayerActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The recyclerView, swipeRefresh, lastUpdateTime and the loading, refresh and error helpers used
 * below come from SwipeListFragment.
 */
public class HomeFragment extends SwipeListFragment {

    /**
     * One ad view is built per id, in this order, and the adapter reaches them by viewType minus
     * 100: kind 100 shows the first id and kind 101 the second.
     */
    private static final String[] adUnitIds = new String[]{"/YOUR_NETWORK_CODE/publisher260/auto/mobile_rectangle_2/category/homepage", "/YOUR_NETWORK_CODE/publisher260/auto/under_article/category/homepage"};
    /**
     * Every ad view accepts both sizes, and the first one is its fallback.
     */
    private static final AdSize[] adSizes = new AdSize[]{AdUtils.PRIMARY_AD_SIZE, AdUtils.SECONDARY_AD_SIZE};
    private FeedAdapter adapter;
    /**
     * Holds AdMobView objects; it is null until the first onCreateView and again after onDestroy.
     */
    private ArrayList adViews;
    /**
     * Native ad shown by item kind 103; it is reloaded on every feed load.
     */
    private NativeAdBuilder repeaterAd;
    /**
     * Held weakly so the fragment does not keep its host listener alive; it stays null until
     * setListener is called.
     */
    private WeakReference listenerRef;
    /**
     * The feed that the adapter reads on every rebuild and bind; it is taken from DataManager in
     * onCreateView.
     */
    private HomeFeed feed;
    private LoadTask loadTask = null;
    /**
     * Set when a LoadTask is constructed and cleared when its result is handled, so onLoad never
     * starts a second load while one is running.
     */
    private boolean feedLoading = false;
    /**
     * Set when the user is sent to the system notification settings; onResume checks it and clears
     * it.
     */
    private boolean notificationsRequested;

    public HomeFragment() {
    }

    @Override
    protected void onLoad() {
        // With an empty list the full loading state is shown. Otherwise the content stays visible,
        // and the refresh spinner appears only when the device is online.
        super.onLoad();
        FragmentActivity activity = getActivity();
        if (activity != null && !this.feedLoading) {
            if (this.adapter.getItemCount() == 0) {
                this.setLoading(true);
            } else {
                this.setLoading(false);
                if (AppUtils.isOnline(activity)) {
                    this.setRefreshing(true);
                }
            }

            this.loadTask = new LoadTask(this);
            // The task runs on the background thread pool; it takes no parameters.
            this.loadTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, new Void[0]);
            // The native ad refreshes together with the feed.
            if (this.repeaterAd != null) {
                this.repeaterAd.reload();
            }
        }
    }

    @Override
    protected void loadData(boolean firstInit) {
        super.loadData(firstInit);
        FragmentActivity context = getActivity();
        // Only the first load while online jumps to the top, and it does so without animation.
        if (context != null && firstInit && AppUtils.isOnline(context)) {
            this.scrollToTop(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ad views get the fragment's pause so they stop work while hidden.
        if (this.adViews != null) {
            for (AdMobView adView : (ArrayList<AdMobView>) this.adViews) {
                adView.onPause();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();
        this.adapter = new FeedAdapter(context);
        // No divider is drawn under rated cards, simple cards, chips or the promo row (kinds 4, 5,
        // 7, 8), nor under the last item.
        this.recyclerView.addItemDecoration(new DividerDecoration(context) {
            @Override
            public boolean shouldDrawAt(int position) {
                int kind = HomeFragment.this.adapter.getItemViewType(position);
                return kind == 4 || kind == 7 || kind == 8 || kind == 5 ? false : (position == HomeFragment.this.adapter.getItemCount() - 1 ? false : super.shouldDrawAt(position));
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        // Pull-to-refresh stays off until rebuildItems finds items, unless a refresh is already
        // running.
        if (!this.swipeRefresh.isRefreshing()) {
            this.setRefreshEnabled(false);
        }

        // The cached feed is shown right away, before any network load.
        this.feed = DataManager.getInstance().getHomeFeed();
        this.adapter.rebuildItems();
        AppUtils.initialize(context);
        // Ad views survive view recreation because onDestroyView only detaches them, so they are
        // created only while the list is null.
        if (this.adViews == null) {
            Resources resources = inflater.getContext().getResources();
            int margin = (int) resources.getDimension(R.dimen.ad_card_margin);
            this.adViews = new ArrayList();
            for (String adUnitId : adUnitIds) {
                AdMobView.AdMobViewBuilder builder = new AdMobView.AdMobViewBuilder(context).setAdUnitId(adUnitId);
                AdMobView adView = builder.setAdSizes(adSizes).setFallbackAdSize(adSizes[0]).setMargin(margin).setPlaceholderColor(R.color.c_ad_placeholder).setCustomParams(AdUtils.getCustomParams(adUnitId)).setListener(new AdEventLogger()).build();
                this.adViews.add(adView);
            }
        }

        if (this.repeaterAd == null) {
            // Created at most once per fragment instance and reused across views.
            this.repeaterAd = NativeAdViewFactory.inflateNativeAd("/YOUR_NETWORK_CODE/publisher260/auto/mobile_rectangle_repeater/category/homepage", container, context);
        }

        // After a state restore the native ad is reloaded so it does not show stale content.
        if (savedInstanceState != null && this.repeaterAd != null) {
            this.repeaterAd.reload();
        }

        return root;
    }

    /**
     * Rebuilds the list from the current feed object without fetching anything.
     */
    public void refreshFeed() {
        this.adapter.rebuildItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = this.getContext();
        if (context != null) {
            boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
            if (this.notificationsRequested && enabled) {
                AppSettings.setNotificationsEnabled(true, context);
                FCM.syncSubscription(context);
            }

            this.notificationsRequested = false;
            // The promo row may need to appear or disappear after the user changed the
            // notification permission outside the app.
            FeedAdapter.refreshPermissionState(this.adapter);
            if (SubscriptionManager.isSubscriptionAllowed(context) != FeedAdapter.hasAdRows(this.adapter)) {
                this.adapter.rebuildItems();
            }
        }

        if (this.adViews != null) {
            for (AdMobView adView : (ArrayList<AdMobView>) this.adViews) {
                adView.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending result from touching the fragment; fetchFeed also checks
        // isCancelled before fetching.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        if (this.adViews != null) {
            for (AdMobView adView : (ArrayList<AdMobView>) this.adViews) {
                adView.onDestroy();
            }
        }

        // Clearing the references lets onCreateView build fresh ad views if it runs again.
        this.adViews = null;
        if (this.repeaterAd != null) {
            this.repeaterAd.onDestroy();
        }

        this.repeaterAd = null;
    }

    @Override
    public void onDestroyView() {
        // A view that still has a parent cannot be added to another ViewGroup, so the shared ad
        // views are detached here. Without this, wrapping them in holders of the next list would
        // throw.
        super.onDestroyView();
        if (this.adViews != null) {
            for (AdMobView adView : (ArrayList<AdMobView>) this.adViews) {
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
            }
        }

        if (this.repeaterAd != null) {
            ViewGroup parent = (ViewGroup) this.repeaterAd.getParent();
            if (parent != null) {
                parent.removeView(this.repeaterAd);
            }
        }
    }

    public void scrollToTop(boolean animated) {
        // The animated scroll runs only when the first fully visible row is not already the top
        // one; a result of -1 (no fully visible row) also skips it. If the last fully visible row
        // is past 5, the list first jumps to row 5, so the smooth scroll covers only a few rows.
        // For example, with rows 20 to 24 visible it jumps to 5 and then animates to 0.
        if (animated) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            if (layoutManager != null && layoutManager.findFirstCompletelyVisibleItemPosition() > 0) {
                if (layoutManager.findLastCompletelyVisibleItemPosition() > 5) {
                    this.recyclerView.scrollToPosition(5);
                }

                this.recyclerView.smoothScrollToPosition(0);
            }
        } else {
            this.recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Kinds in use: 1 banner slide, 2 full card, 4 rated card, 6 video section, 7 category chip, 8
     * notification promo row, 60 and 61 carousels by theme, 100 to 102 ad views, 103 native ad. It
     * implements every holder's listener, so all clicks come back here.
     */
    private class FeedAdapter extends RecyclerView.Adapter implements ArticleClickListener, VideoClickListener, ChipHolder.ChipListener, ButtonRowViewHolder.ButtonRowListener, CarouselViewHolder.CarouselListener {
        private final Context context;
        /**
         * Replaced as a whole by rebuildItems; only updatePromoRow edits it in place, and only at
         * index 0.
         */
        private ArrayList items = new ArrayList();

        FeedAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((ItemKey) this.items.get(position)).kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each branch casts the holder to the class that onCreateViewHolder created for the
            // same kind.
            int kind = this.getItemViewType(position);
            ItemKey key = (ItemKey) this.items.get(position);
            if (kind == 4) {
                ((RatedCardHolder) holder).bind((Article) key.payload);
            } else if (kind == 2) {
                ((FullCardHolder) holder).bind((Article) key.payload);
            } else if (kind == 3) {
                PairCardHolder pairHolder = (PairCardHolder) holder;
                // A pair card expects an array holding at least two articles.
                Article[] articles = (Article[]) key.payload;
                pairHolder.bind(articles[0], articles[1]);
            } else if (kind == 5) {
                ((SimpleCardHolder) holder).bind((Article) key.payload);
            } else if (kind == 7) {
                // Chip keys carry the album's index in the feed categories rather than the album
                // itself, so the album is looked up in the current feed.
                Album album = (Album) HomeFragment.this.feed.getCategories().get(key.index);
                ((ChipHolder) holder).bind(album, key.index);
            } else if (kind == 6) {
                HorizontalSectionHolder horHolder = (HorizontalSectionHolder) holder;
                // The video section has no payload; it always shows the feed's current video list
                // under a fixed title.
                horHolder.setItems(HomeFragment.this.feed.getVideos());
                horHolder.setTitle(HomeFragment.this.getString(R.string.widgets_section_car_information));
                horHolder.setSubtitle(null);
            } else if (kind == 1) {
                SlideHolder slideHolder = (SlideHolder) holder;
                slideHolder.bind((Banner) key.payload);
            } else if (kind != 60 && kind != 61) {
                if (kind >= 100 && kind <= 102) {
                    AdMobView adView = (AdMobView) ((SpacerViewHolder) holder).getItemView();
                    // An ad loads only when its row is first bound, not when the view is built.
                    adView.loadIfNotLoaded();
                }
            } else {
                CarouselViewHolder carouselHolder = (CarouselViewHolder) holder;
                // The payload is the whole topic list, but only its first block is shown; a null
                // or empty list leaves the holder unbound.
                ArrayList sections = (ArrayList) key.payload;
                if (sections != null && !sections.isEmpty()) {
                    TopicBlock section = (TopicBlock) sections.get(0);
                    carouselHolder.bind(section);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Ad kinds wrap the shared ad view objects themselves, so each can sit in only one
            // holder at a time.
            if (viewType == 4) {
                return RatedCardHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 2) {
                return FullCardHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 3) {
                return PairCardHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 5) {
                return SimpleCardHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 6) {
                return HorizontalSectionHolder.create(inflater, parent).setImageListener(this);
            } else if (viewType == 7) {
                return ChipHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 8) {
                return ButtonRowViewHolder.create(inflater, parent).setListener(this);
            } else if (viewType == 1) {
                return SlideHolder.create(inflater, parent);
            } else if (viewType == 60) {
                // The last argument is the style: 0 for kind 60 and 1 for kind 61, which
                // rebuildItems picks for theme-1 blocks.
                return CarouselViewHolder.create(inflater, parent, 0).setListener(this);
            } else if (viewType == 61) {
                return CarouselViewHolder.create(inflater, parent, 1).setListener(this);
            } else if (viewType == 103 && HomeFragment.this.repeaterAd != null) {
                return SpacerViewHolder.wrap(HomeFragment.this.repeaterAd);
            } else {
                // For example, viewType 101 wraps adViews.get(1), built from the second unit id.
                // Any other kind, including 104 and ad kinds after the views were released, gets
                // an empty spacer.
                return viewType >= 100 && viewType <= 102 && HomeFragment.this.adViews != null ? SpacerViewHolder.wrap((View) HomeFragment.this.adViews.get(viewType - 100)) : SpacerViewHolder.createEmptyIn(parent);
            }
        }

        @Override
        public void onOpen(TopicBlock item) {
            // Opens the block's partner link, and does nothing when the link is null or empty.
            if (HomeFragment.this.getActivity() != null) {
                String link = item.getPartnerUrl();
                if (!TextUtils.isEmpty(link)) {
                    AppUtils.openLink(link, HomeFragment.this.getActivity());
                }
            }
        }

        @Override
        public void onAction(Article article, TopicBlock section) {
            if (HomeFragment.this.getActivity() != null) {
                ArrayList combinedArticles;
                Article candidate;
                int index;
                // A click on the main article opens a list made of the main article followed by
                // the top articles, starting at 0, so the user can swipe on. With no top articles
                // the method falls through to the searches below.
                if (section.getMainArticle() != null && article.getArticleId() == section.getMainArticle().getArticleId()) {
                    combinedArticles = new ArrayList();
                    combinedArticles.add(article);
                    if (section.getTopArticles() != null) {
                        combinedArticles.addAll(section.getTopArticles());
                        ArticleActivity.openArticle(0, combinedArticles, HomeFragment.this.getActivity());
                        return;
                    }
                }

                // Other articles are matched by article id, not by equals, first in the top list
                // and then in the bottom list. For example, an id found at top position 2 opens
                // the top list at 2.
                combinedArticles = section.getTopArticles();
                if (combinedArticles != null) {
                    int selectedIndex = -1;
                    for (int i = 0; i < combinedArticles.size(); ++i) {
                        candidate = (Article) combinedArticles.get(i);
                        if (candidate.getArticleId() == article.getArticleId()) {
                            selectedIndex = i;
                            break;
                        }
                    }

                    if (selectedIndex >= 0) {
                        ArticleActivity.openArticle(selectedIndex, combinedArticles, HomeFragment.this.getActivity());
                        return;
                    }
                }

                combinedArticles = section.getBottomArticles();
                if (combinedArticles != null) {
                    index = -1;
                    for (int i = 0; i < combinedArticles.size(); ++i) {
                        candidate = (Article) combinedArticles.get(i);
                        if (candidate.getArticleId() == article.getArticleId()) {
                            index = i;
                            break;
                        }
                    }

                    if (index >= 0) {
                        ArticleActivity.openArticle(index, combinedArticles, HomeFragment.this.getActivity());
                        return;
                    }
                }
            }

            // Reached when no list of the block contains the article, so it opens alone.
            ArticleActivity.openSingleArticle(article, HomeFragment.this.getActivity());
        }

        @Override
        public void onArticleClick(Article article, ImageView imageView) {
            // The article is searched with indexOf in the top news, then the featured list, then
            // each category in feed order, and the first list that holds it opens at that index.
            // If none holds it, nothing opens.
            FragmentActivity activity = HomeFragment.this.getActivity();
            if (activity != null) {
                int index;
                ArrayList topArticles = HomeFragment.this.feed.getTopNews();
                if (topArticles != null) {
                    index = topArticles.indexOf(article);
                    if (index >= 0) {
                        ArticleActivity.openArticle(index, topArticles, activity);
                        return;
                    }
                }

                ArrayList basicArticles = HomeFragment.this.feed.getFeatured();
                if (basicArticles != null) {
                    index = basicArticles.indexOf(article);
                    if (index >= 0) {
                        ArticleActivity.openArticle(index, basicArticles, activity);
                        return;
                    }
                }

                ArrayList albums = HomeFragment.this.feed.getCategories();

                for (int i = 0; i < albums.size(); ++i) {
                    Album album = (Album) albums.get(i);
                    ArrayList articles = album.getItems();
                    index = articles.indexOf(article);
                    if (index >= 0) {
                        ArticleActivity.openArticle(index, articles, activity);
                        return;
                    }
                }

            }
        }

        @Override
        public void onVideoClick(VideoItem item, ImageView imageView) {
            VideoPlayerActivity.startVideoFromItem(item, HomeFragment.this.getActivity());
        }

        @Override
        public void onDetails(TopicBlock item) {
            if (HomeFragment.this.getActivity() != null) {
                String url = item.getCtaUrl();
                if (url != null) {
                    int articleId = UiHelper.parseArticleId(url);
                    if (articleId > 0) {
                        ArticleActivity.openSingleArticle(new Article(articleId), HomeFragment.this.getActivity());
                    } else if (!UiHelper.openDeepLink(url, HomeFragment.this.getActivity())) {
                        UiHelper.openUrlInCustomTab(url, HomeFragment.this.getActivity());
                    }

                }
            }
        }

        @Override
        public void onConfirm() {
            AppSettings.setNotificationPromoEnabled(false, this.context);
            this.updatePromoRow();
            AnalyticsTracker.logNotificationsOption(false);
        }

        @Override
        public void onCancel() {
            AppSettings.setNotificationsEnabled(true, this.context);
            boolean enabled = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
            AnalyticsTracker.logNotificationsOption(true);
            if (!enabled) {
                // Opens the settings and marks the request, so the next onResume can complete the
                // opt-in.
                View.OnClickListener aListener = view -> {
                    this.openNotificationSettings(view);
                };
                UiHelper.buildAndShowDialog(HomeFragment.this.getString(R.string.dialog_enable_notifications_title), HomeFragment.this.getString(R.string.dialog_enable_notifications_description), HomeFragment.this.getString(R.string.dialog_enable_notifications_action), aListener, HomeFragment.this.getString(R.string.dialog_no_thanks), null, this.context);
            } else {
                this.updatePromoRow();
                FCM.syncSubscription(this.context);
            }

        }

        @Override
        public void onOption(TopicBlock item, TopicBlock.MenuEntry option) {
            if (HomeFragment.this.getActivity() != null) {
                String url = option.url;
                int articleId = UiHelper.parseArticleId(url);
                if (articleId > 0) {
                    ArticleActivity.openSingleArticle(new Article(articleId), HomeFragment.this.getActivity());
                } else if (!UiHelper.openDeepLink(url, HomeFragment.this.getActivity())) {
                    UiHelper.openUrlInCustomTab(url, HomeFragment.this.getActivity());
                }

            }
        }

        @Override
        public void onChipClick(int sectionIndex) {
            // sectionIndex is the category index that the chip was bound with.
            Album album = (Album) HomeFragment.this.feed.getCategories().get(sectionIndex);
            // A hidden (selected) album has no tab, so its chip does nothing. The listener gets the
            // album's tab: 1 after the home tab plus its index among the albums not hidden.
            if (!album.isSelected() && HomeFragment.this.listenerRef != null && HomeFragment.this.listenerRef.get() != null) {
                ((HomeListener) HomeFragment.this.listenerRef.get()).onShowTab(this.tabIndexOf(album));
            }

        }

        private int tabIndexOf(Album album) {
            // For example, with categories [A hidden, B, C], the tab for C starts at 1, skips A
            // and counts B, giving 2.
            int tab = 1;
            for (Object item : HomeFragment.this.feed.getCategories()) {
                if (item == album) {
                    break;
                }
                if (!((Album) item).isSelected()) {
                    ++tab;
                }
            }
            return tab;
        }

        /**
         * Static wrappers through which the fragment reaches the adapter's private checks.
         */
        static boolean hasAdRows(FeedAdapter adapter) {
            return adapter.containsAdRow();
        }

        static void refreshPermissionState(FeedAdapter adapter) {
            adapter.updatePromoRow();
        }

        private boolean containsAdRow() {
            // Scans from the end and returns true on the first ad kind (100 to 104); an empty list
            // returns false.
            int index = this.items.size();

            while (true) {
                --index;
                if (index >= 0) {
                    int kind = ((ItemKey) this.items.get(index)).kind;
                    if (kind != 100 && kind != 101 && kind != 102 && kind != 103 && kind != 104) {
                        continue;
                    }

                    return true;
                }

                return false;
            }
        }

        void rebuildItems() {
            // The order is: first topic carousel, banner, top news, video section, second topic
            // carousel, then each category. Ad rows are added only when subscription is allowed.
            // For example, with 8 top articles and ads allowed, the list has a rated card for
            // article 0, full cards 1 to 3, ad 100, full cards 4 to 7, then ad 101.
            boolean subscriptionAllowed = SubscriptionManager.isSubscriptionAllowed(this.context);
            ArrayList items = new ArrayList();
            ArrayList carouselSections = HomeFragment.this.feed.getTopic1();
            int kind;
            if (carouselSections != null && !carouselSections.isEmpty()) {
                kind = 60;
                TopicBlock section = (TopicBlock) carouselSections.get(0);
                // Theme 1 selects the second carousel style (kind 61).
                if (section.getTheme() == 1) {
                    kind = 61;
                }

                // The key carries the whole topic list; only its first block is bound.
                items.add(new ItemKey(kind, carouselSections));
            }

            if (HomeFragment.this.feed.getBanner() != null) {
                items.add(new ItemKey(1, HomeFragment.this.feed.getBanner()));
            }

            ArrayList topArticles = HomeFragment.this.feed.getTopNews();
            if (topArticles != null) {
                if (!topArticles.isEmpty()) {
                    // The first top article gets the larger rated card, and the rest become full
                    // cards.
                    items.add(new ItemKey(4, topArticles.get(0)));
                }

                for (int index = 1; index < topArticles.size(); ++index) {
                    Article article = (Article) topArticles.get(index);
                    items.add(new ItemKey(2, article));
                    // Index 3 places the first ad after the third full card, so at least 4 top
                    // articles are needed.
                    if (index == 3 && subscriptionAllowed) {
                        items.add(new ItemKey(100));
                    }
                }

                // The second ad is added only with at least 8 top articles, after the last of
                // them.
                if (subscriptionAllowed && topArticles.size() >= 8) {
                    items.add(new ItemKey(101));
                }
            }

            // A non-null video list adds the section even when the list is empty.
            if (HomeFragment.this.feed.getVideos() != null) {
                items.add(new ItemKey(6));
            }

            carouselSections = HomeFragment.this.feed.getTopic2();
            if (carouselSections != null && !carouselSections.isEmpty()) {
                kind = 60;
                TopicBlock section = (TopicBlock) carouselSections.get(0);
                if (section.getTheme() == 1) {
                    kind = 61;
                }

                items.add(new ItemKey(kind, carouselSections));
            }

            ArrayList albums = HomeFragment.this.feed.getCategories();

            for (int index = 0; index < albums.size(); ++index) {
                Album album = (Album) albums.get(index);
                ArrayList articles = album.getItems();
                if (!articles.isEmpty()) {
                    // Stores the index, not the album, so the chip's clicks and binding can find
                    // it in the feed.
                    items.add(new ItemKey(7, index));
                    items.add(new ItemKey(4, articles.get(0)));

                    for (int position = 1; position < articles.size(); ++position) {
                        Article article = (Article) articles.get(position);
                        items.add(new ItemKey(2, article));
                    }
                }

                // The native ad follows the second category even when that category had no
                // articles; fewer than two categories means no native ad.
                if (index == 1 && subscriptionAllowed) {
                    items.add(new ItemKey(103));
                }
            }

            // The new list is fully built before it replaces the old one and the adapter is
            // notified.
            this.items = items;
            this.notifyDataSetChanged();
            // Pull-to-refresh is enabled only when there is something to show.
            HomeFragment.this.setRefreshEnabled(!items.isEmpty());
            // The new list never contains the promo row, so it is added back here when needed.
            this.updatePromoRow();
        }

        // Keeps the notification promo row (kind 8) at the top of the list in sync with the settings.
        private void updatePromoRow() {
            // The user counts as opted in only when both the system permission and the app setting
            // are on. Opting in resets the promo flag to true, so the row returns if the user
            // later opts out. Only index 0 is checked, and an empty list never gets the row.
            boolean enabled = NotificationManagerCompat.from(this.context).areNotificationsEnabled();
            boolean active = AppSettings.isNotificationsEnabled(this.context);
            boolean optedIn = enabled && active;
            boolean showPromo = !optedIn && AppSettings.isNotificationPromoEnabled(this.context);
            if (optedIn) {
                AppSettings.setNotificationPromoEnabled(true, this.context);
            }

            if (!this.items.isEmpty()) {
                ItemKey first = (ItemKey) this.items.get(0);
                if (showPromo && first.kind != 8) {
                    this.items.add(0, new ItemKey(8));
                    this.notifyItemInserted(0);
                    AnalyticsTracker.logNotificationsVisible(true);
                }

                if (!showPromo && first.kind == 8) {
                    this.items.remove(0);
                    this.notifyItemRemoved(0);
                    AnalyticsTracker.logNotificationsVisible(false);
                }
            }

        }

        /**
         * The flag makes the next onResume save the setting and sync the subscription if the user
         * enabled notifications.
         */
        private void openNotificationSettings(View button) {
            HomeFragment.this.notificationsRequested = true;
            AppUtils.openNotificationSettings(this.context);
        }
    }

    /**
     * Static, holding only a weak reference, so a running task does not keep a destroyed fragment
     * in memory.
     */
    private static class LoadTask extends BackgroundTask {
        private final WeakReference fragmentRef;

        LoadTask(HomeFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
            fragment.feedLoading = true;
        }

        /**
         * Returns the error code from the cache refresh, or -1 when the fragment is gone or the
         * task was cancelled; onFeedLoaded treats 0 as success.
         */
        protected Integer fetchFeed(Void... params) {
            HomeFragment fragment = (HomeFragment) this.fragmentRef.get();
            return fragment != null && !this.isCancelled() ? DataManager.getInstance().refreshHomeCache(true) : -1;
        }

        protected void onFeedLoaded(Integer error) {
            // The list is rebuilt even when loading failed, so it shows whatever the cache holds.
            super.onPostExecute(error);
            HomeFragment fragment = (HomeFragment) this.fragmentRef.get();
            if (fragment != null) {
                fragment.loadTask = null;
                fragment.adapter.rebuildItems();
                if (error == 0) {
                    // The update time advances only on success (0).
                    fragment.lastUpdateTime = System.currentTimeMillis();
                }

                fragment.setRefreshing(false);
                fragment.setLoading(false);
                fragment.feedLoading = false;
                // With nothing to show, the full error state appears; otherwise the error is only
                // reported over the existing content.
                if (fragment.adapter.getItemCount() == 0) {
                    fragment.showError(error);
                } else {
                    fragment.reportError(error);
                }

                if (fragment.listenerRef != null && fragment.listenerRef.get() != null) {
                    ((HomeListener) fragment.listenerRef.get()).onDataReady();
                }

            }
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            // Bridges the untyped task methods to the typed fetch and result handlers.
            return this.fetchFeed((Void[]) voids);
        }

        @Override
        protected void onPostExecute(Object o) {
            this.onFeedLoaded((Integer) o);
        }
    }

    public void setListener(HomeListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener for as long as it
        // should receive calls.
        this.listenerRef = new WeakReference(listener);
    }

    public interface HomeListener {
        void onDataReady();

        /**
         * Receives the tab index computed by tabIndexOf.
         */
        void onShowTab(int position);
    }
}
