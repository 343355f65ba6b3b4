/*
 * Builds an article screen as one RecyclerView whose rows are a shared header view, a footer
 * holding the article WebView and link chips, an optional paywall or login prompt, a premium feed,
 * banner and native ads, related article cards and a tall bottom spacer. setupViews must run
 * first: it inflates and wires the views, the ad views and the adapter. setArticle binds the
 * header and starts a LoadArticleTask, whose onPreExecute sets loading so the adapter drops most
 * rows. When the task finishes it rebinds and loads HTML into the WebView, and showArticle,
 * reached from page-finished or the first visible draw, clears loading and rebuilds the rows. User
 * actions go to an ArticleActionListener, and release tears down the task, ads and WebView.
 */
package cz.dornetix.auto.ui;

import app.ads.AdUtils;

import app.nativead.NativeAdBuilder;

import com.google.android.gms.ads.AdSize;

import app.article.AnalyticsTracker;
import app.article.DataManager;
import app.article.RemoteConfigHelper;
import app.article.AppSettings;
import app.article.SubscriptionManager;

import app.discussion.Article;
import app.discussion.Discussion;
import app.discussion.ItemKey;
import app.discussion.LinkItem;
import app.discussion.PhotoAlbum;
import app.discussion.Section;
import app.discussion.VideoItem;

import app.feed.BannerCardHolder;
import app.feed.FullCardHolder;
import app.feed.SpacerViewHolder;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.ImageLoader;

import app.ui.AdEventLogger;
import app.ui.ArticleClickListener;
import app.ui.DividerDecoration;
import app.ui.NativeAdViewFactory;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import cz.dornetix.ads.AdMobView;
import cz.dornetix.auto.App;
import cz.dornetix.auto.R;
import cz.dornetix.login.LoginSdk;
import cz.dornetix.webview.VideoWebView;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Article page: header, web content, locks, premium feed, related articles and ad slots
 * shown in one RecyclerView.
 */
public class ArticlePageView extends FrameLayout
        implements AdUtils, ArticleLock.LockListener, FeedView.FeedClickListener {

    // --- Header card views ---
    private TextView titleView;
    private TextView infoView;
    private TextView perexView;
    private TextView tagsView;

    // --- Comment buttons ---
    private Button likeButton;
    private Button commentButton;

    // --- Section panel ---
    private View sponsorContainer;
    private TextView sponsorName;
    private ImageView sponsorImage;

    // --- Feed panel (premium) ---
    private View sourceContainer;
    private TextView sourceTitle;
    private View sourceView;

    // --- Header media ---
    private View contentView;
    private ImageView topImageView;
    private ImageView bottomImageView;
    private ImageView badgeIcon;
    private View lockBadge;
    private PhotoGalleryView photoGalleryView;
    private LinearLayout ratingBar;
    private View galleryDivider;

    // --- Feed ---
    private FeedView feedView;

    // --- Footer ---
    private FrameLayout contentFrame;
    private ChipGroup chipGroup;
    private ProgressBar progressBar;
    private View loadingPlaceholder;
    private ArticleLock articleLock;
    private View loginPromptView;

    // --- WebView ---
    private VideoWebView webView;

    // --- Ad spots ---
    private ArrayList adViews;                     // banner ads
    private NativeAdBuilder repeaterAd;            // native repeater ad

    // --- Adapter & RecyclerView ---
    private ArticleAdapter adapter;
    /**
     * The single header instance that onCreateViewHolder wraps for every type 20 row.
     */
    private android.view.View headerView;
    /**
     * The single footer instance (WebView frame, chips, comment button) that onCreateViewHolder
     * wraps for every type 21 row.
     */
    private android.view.View footerView;

    // --- External controllers ---
    private ArticleActionListener listener;
    /**
     * Non-null while a load is in flight; onRefresh refuses to start a second load while it is
     * set, and handleResult clears it.
     */
    private LoadArticleTask loadTask;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView articleList;

    // --- State ---
    private float fontScale = 1f;
    /**
     * Set only by setVisible; trackArticleOpen logs nothing while it is false.
     */
    private boolean visible = false;
    /**
     * True from a load's onPreExecute until showArticle runs.
     */
    private boolean loading = false;
    /**
     * Reset by setArticle and set by handleResult only when the loaded article has body text;
     * gates the footer comment button and the open event.
     */
    private boolean dataReady = false;
    /**
     * Keeps article_open to one event per visible period; setVisible(false) clears it.
     */
    private boolean openTracked = false;
    /**
     * Keeps the lock-scroll event to one per shown load; showArticle clears it.
     */
    private boolean lockTracked = false;
    /**
     * Non-null only when a WebView exists; onPageFinished uses its presence to decide between
     * waiting for a draw and showing the article at once.
     */
    private ViewTreeObserver.OnDrawListener drawListener;

    private Article article;

    // Ad sizes offered to the banner slots
    private static final AdSize[] adSizes = {AdUtils.PRIMARY_AD_SIZE, AdUtils.SECONDARY_AD_SIZE, AdUtils.TERTIARY_AD_SIZE};
    // Ad unit paths of the banner slots
    private static final String[] adUnitPaths = {
            "/AD_NETWORK_CODE/publisher/motoring/mobile_rectangle_2/article",
            "/AD_NETWORK_CODE/publisher/motoring/under_article/article"
    };
    /**
     * Indexed by the font size setting, 0 to 4, with index 2 as the unscaled size; an index
     * outside that range throws.
     */
    private static final float[] textScales = {0.7f, 0.85f, 1.0f, 1.15f, 1.3f};

    public ArticlePageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once after inflation and before setArticle, since it assigns every view field
     * and the adapter that the other methods dereference without null checks.
     */
    public void setupViews(WebChromeClient webChromeClient, ArticleActionListener listener,
                           ArticleLock.PurchaseListener purchaseListener) {
        this.listener = listener;
        Context ctx = getContext();

        // --- RecyclerView ---
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx);
        articleList = findViewById(R.id.article_list);
        articleList.setLayoutManager(layoutManager);
        // The anonymous decoration reads adapter at draw time, which is assigned just below;
        // drawing only happens after setArticle attaches the adapter.
        articleList.addItemDecoration(new DividerDecoration(articleList.getContext()) {
            @Override
            public boolean shouldDrawAt(int position) {
                // No divider below header, content, lock, feed, ad and bottom spacer rows
                int v = adapter.getItemViewType(position);
                // Header, web content, related header, lock, login lock, section card, feed, both
                // banners and the bottom spacer never get a divider under them.
                if (v == 20 || v == 21 || v == 22 || v == 23 || v == 24 || v == 25 || v == 30
                        || v == 100 || v == 101 || v == 102 || v == 1000) {
                    return false;
                }
                // The row just above the spacer gets no divider either; with 8 rows whose last is
                // type 1000, position 6 is skipped.
                if (position == adapter.getItemCount() - 2) {
                    if (adapter.getItemViewType(adapter.getItemCount() - 1) == 1000) {
                        return false;
                    }
                }
                return super.shouldDrawAt(position);
            }
        });
        adapter = new ArticleAdapter();
        // With no article yet this builds only the header, web content, possibly the second
        // banner, and the spacer rows.
        adapter.refresh();

        // --- SwipeRefresh ---
        refreshLayout = findViewById(R.id.article_list_refresh);
        refreshLayout.setColorSchemeResources(R.color.gray14);
        // Pull to refresh stays off until showArticle enables it after the first load.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(this::onRefresh);

        // --- Header ---
        android.view.View header = LayoutInflater.from(ctx).inflate(R.layout.layout_article_header, this, false);
        titleView = header.findViewById(R.id.article_title);
        infoView = header.findViewById(R.id.article_info);
        likeButton = header.findViewById(R.id.source_content_like);
        tagsView = header.findViewById(R.id.tags_tag);
        perexView = header.findViewById(R.id.article_perex);
        contentView = header.findViewById(R.id.content_image_view_container);
        topImageView = header.findViewById(R.id.content_image_view);
        bottomImageView = header.findViewById(R.id.content_image_view_photo);
        badgeIcon = header.findViewById(R.id.content_type_view);
        lockBadge = header.findViewById(R.id.lock_badge1);
        photoGalleryView = header.findViewById(R.id.photo_gallery_view);
        ratingBar = header.findViewById(R.id.article_list_item_rating_bar);
        galleryDivider = header.findViewById(R.id.divider2);
        sponsorContainer = header.findViewById(R.id.tagsLayout);
        sponsorName = header.findViewById(R.id.sponsored_tag);
        sponsorImage = header.findViewById(R.id.partner_tag);
        sourceContainer = header.findViewById(R.id.tagsLayout_tag);
        sourceTitle = header.findViewById(R.id.sponsored_tag_tag);
        sourceView = sourceContainer.findViewById(R.id.partner_tag_tag);
        // The source panel's clickable view fills its container's height so the whole panel reacts
        // to taps.
        sourceView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        sourceView.setOnClickListener(this::onSourceClick);
        headerView = header;

        // --- Footer (WebView + ChipGroup + comment button) ---
        android.view.View footer = LayoutInflater.from(ctx).inflate(R.layout.layout_article_footer, this, false);
        progressBar = footer.findViewById(R.id.progressBar);
        contentFrame = footer.findViewById(R.id.content_frame);
        chipGroup = footer.findViewById(R.id.chipGroup);
        commentButton = footer.findViewById(R.id.source_content_like);
        footerView = footer;

        likeButton.setOnClickListener(this::onLikeClick);
        commentButton.setOnClickListener(this::onDislikeClick);
        sponsorContainer.setOnClickListener(this::onSponsorClick);
        tagsView.setOnClickListener(this::onTagsClick);

        // The paywall view exists only when no subscription was active at setup; a later type 23
        // row then falls through to an empty holder in onCreateViewHolder.
        if (!SubscriptionManager.isSubscriptionActive(getContext())) {
            articleLock = (ArticleLock) LayoutInflater.from(ctx).inflate(R.layout.layout_article_locked, this, false);
            articleLock.setupViews();
            articleLock.setPurchaseListener(purchaseListener);
            articleLock.setLockListener(this);
        }

        // The login prompt exists only when logged out at setup; otherwise a type 24 row gets an
        // empty holder.
        if (!LoginSdk.isLoggedIn()) {
            loginPromptView = LayoutInflater.from(ctx).inflate(R.layout.layout_article_login_locked, this, false);
            Button loginPromptButton = loginPromptView.findViewById(R.id.login_prompt_button);
            loginPromptButton.setOnClickListener(v -> onPurchaseClick(purchaseListener, v));

            // Remote config may override the prompt's title, text and button label; each missing
            // key keeps the layout text, and malformed JSON leaves all three as they were.
            try {
                String json = RemoteConfigHelper.getArticleLoginLock();
                if (!TextUtils.isEmpty(json)) {
                    JSONObject loginLockJson = new JSONObject(json);
                    TextView loginTitle = loginPromptView.findViewById(R.id.login_prompt_title);
                    loginTitle.setText(loginLockJson.optString("title", loginTitle.getText().toString()));
                    TextView loginDesc = loginPromptView.findViewById(R.id.login_prompt_description);
                    loginDesc.setText(loginLockJson.optString("text", loginDesc.getText().toString()));
                    loginPromptButton.setText(loginLockJson.optString("button", loginPromptButton.getText().toString()));
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // Header image height keeps a 480:306 ratio of the padded width; a 1080 px screen with 48
        // px padding on each side gives 984 * 306 / 480 = 627 px.
        int screenWidth = AppUtils.getScreenWidth(ctx);
        int padding = (int) (ctx.getResources().getDimension(R.dimen.article_page_side_padding) * 2);
        int contentWidth = screenWidth - padding;
        contentView.getLayoutParams().height = contentWidth * 306 / 480;

        contentView.setOnClickListener(this::onContentClick);

        photoGalleryView.initViews();
        photoGalleryView.setListener(this::onPhotoSelected);

        // Capture system font scale for WebView text zoom
        try {
            // Reading the setting by name can throw when it is absent, in which case fontScale
            // keeps its default of 1.
            fontScale = Settings.System.getFloat(ctx.getContentResolver(), "font_scale");
        } catch (Exception e) {
            // ignore
        }

        // --- WebView ---
        Configuration savedConfig = new Configuration(getContext().getResources().getConfiguration());
        try {
            // If this layout fails to inflate, the plain embed layout is used, webView and
            // loadingPlaceholder stay null, text zoom is skipped and loadWebContent shows the
            // article without HTML.
            android.view.View.inflate(ctx, R.layout.layout_embed_web_article, contentFrame);
            webView = contentFrame.findViewById(R.id.webview);
            android.view.View.inflate(ctx, R.layout.layout_article_loading_placeholder, contentFrame);
            loadingPlaceholder = contentFrame.findViewById(R.id.loadingPlaceholder);
            loadingPlaceholder.setVisibility(View.GONE);
        } catch (Exception e) {
            android.view.View.inflate(ctx, R.layout.layout_embed_web, contentFrame);
        }
        if (webView != null) {
            // File access, JavaScript, DOM storage and third-party cookies are enabled for the
            // embedded article HTML and its embeds; mixed content is allowed in compatibility
            // mode.
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            webView.setWebChromeClient(webChromeClient);
            webView.setWebViewClient(new ArticleWebViewClient());
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webView.setFocusable(false);
            webView.setFocusableInTouchMode(false);
            webView.setLongClickable(false);
            webView.setVerticalScrollBarEnabled(false);
            // Consuming every long press keeps the WebView from starting text selection.
            webView.setOnLongClickListener(v -> onWebLongClick(v));
            webView.setBackgroundColor(ContextCompat.getColor(ctx, R.color.gray9));
            // The draw listener lets showArticle wait until the WebView has actually been laid out
            // with content.
            drawListener = () -> onWebDrawn();
            webView.getViewTreeObserver().addOnDrawListener(drawListener);
        }

        // --- Feed view ---
        feedView = FeedView.create(ctx, this);
        feedView.setListener(this);

        // Applies the saved font size now, which needs the header text views and WebView assigned
        // above.
        setTextSize(AppSettings.getFontSize(ctx));

        // --- Create ad spots ---
        if (adViews == null) {
            adViews = new ArrayList();
            for (String adUnit : adUnitPaths) {
                AdMobView adView = new AdMobView.AdMobViewBuilder(getContext())
                        .setAdUnitId(adUnit)
                        .setAdSizes(adSizes)
                        .setFallbackAdSize(adSizes[0])
                        .setPlaceholderColor(R.color.gray10)
                        .setCustomParams(AdUtils.getCustomParams(adUnit))
                        .setListener(new AdEventLogger())
                        .build();
                adViews.add(adView);
            }
        }

        // --- Repeater ad ---
        if (repeaterAd == null) {
            repeaterAd = NativeAdViewFactory.inflateNativeAd("/AD_NETWORK_CODE/publisher/motoring/mobile_rectangle_repeater/article", this, ctx);
        }

        getContext().getResources().updateConfiguration(savedConfig, null);
    }

    private void onSourceClick(android.view.View view) {
        onFeedClick();
    }

    private void onLikeClick(android.view.View view) {
        submitRating(true);
    }

    private void onDislikeClick(android.view.View view) {
        submitRating(false);
    }

    private void onSponsorClick(android.view.View view) {
        openSponsor();
    }

    private void onTagsClick(android.view.View view) {
        openSponsor();
    }

    /**
     * Static so the lambda captures only the purchase listener; a null listener makes the tap do
     * nothing.
     */
    private static void onPurchaseClick(ArticleLock.PurchaseListener purchaseListener, android.view.View view) {
        if (purchaseListener != null) {
            purchaseListener.onPurchase();
        }
    }

    private void onContentClick(android.view.View view) {
        openArticleTarget();
    }

    /**
     * Returning true marks every long press as handled.
     */
    private static boolean onWebLongClick(android.view.View view) {
        return true;
    }

    /**
     * Shows the article on the first draw after a load in which the content frame is visible and
     * the WebView has a nonzero height. showArticle clears loading, so later draws do nothing until
     * the next load.
     */
    private void onWebDrawn() {
        if (webView != null && loading && contentFrame.getVisibility() == View.VISIBLE
                && webView.getHeight() > 0) {
            showArticle();
        }
    }

    private void onChipChecked(Chip chip, LinkItem link, CompoundButton button, boolean isChecked) {
        // Unchecking right after (posted: the ChipGroup re-checks a chip unchecked inside its own
        // check) makes the chip act like a button. The listener then fires again with
        // isChecked false, which opens nothing.
        chip.post(() -> chip.setChecked(false));
        if (isChecked && listener != null) {
            listener.onUrlClicked(link.getUrl());
        }
    }

    private void showArticle() {
        // Clearing loading before the refresh lets buildItems add back the lock, feed, banner and
        // related rows that were dropped while loading. lockTracked is reset so the lock-scroll
        // event can fire once for each shown load.
        loading = false;
        lockTracked = false;

        // The paywall card shows the article's footer note as its title.
        if (articleLock != null) {
            articleLock.setTitle(article.getFooterNote());
        }

        // Rebuilds the rows now that loading is false, so the lock, feed, banner and related rows
        // appear.
        adapter.refresh();

        refreshLayout.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        contentFrame.setVisibility(View.VISIBLE);
        // The author link is only ever made visible here, never hidden.
        if (!TextUtils.isEmpty(article.getAuthor())) {
            tagsView.setVisibility(View.VISIBLE);
        }

        // Same condition buildItems uses to add a lock row: a highlighted article without
        // subscription, or a login-locked article while logged out.
        boolean showLock = (article.isHighlighted() && !SubscriptionManager.isSubscriptionActive(getContext()))
                || (article.isLoginLocked() && !LoginSdk.isLoggedIn());
        if (showLock) {
            chipGroup.setVisibility(View.GONE);
            commentButton.setVisibility(View.GONE);
            if (loadingPlaceholder != null) {
                // Under a lock, non-sticky articles show the loading placeholder over the cut-off
                // content; sticky ones hide it.
                if (!article.isSticky()) {
                    loadingPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    loadingPlaceholder.setVisibility(View.GONE);
                }
            }
        } else {
            // Without a lock the footer comment button shows the reply count, only when comments
            // are enabled.
            if (article.hasComments()) {
                commentButton.setVisibility(View.VISIBLE);
                commentButton.setText(getResources().getString(R.string.btn_replaycount, article.getReplyCount()));
            } else {
                commentButton.setVisibility(View.GONE);
            }
            if (loadingPlaceholder != null) {
                loadingPlaceholder.setVisibility(View.GONE);
            }
            chipGroup.setVisibility(View.VISIBLE);
        }

        if (listener != null) {
            listener.onArticleChanged(article);
        }
    }

    /**
     * Each load gets a new task on the shared background executor; onRefresh relies on loadTask to
     * prevent overlapping loads.
     */
    private void startLoading(boolean forceRefresh) {
        loadTask = new LoadArticleTask(this, forceRefresh);
        loadTask.executeOn(BackgroundTask.executor, new Void[0]);
    }

    /**
     * Resets dataReady and the gallery before binding so stale state from the previous article is
     * not shown, starts a normal load, then attaches the adapter.
     */
    public void setArticle(Article article) {
        this.article = article;
        this.dataReady = false;
        this.photoGalleryView.setPhotoGallery(null);
        bindArticleData();
        startLoading(false);

        articleList.setAdapter(adapter);
    }

    /**
     * Runs twice per article, from setArticle with the list data and again from handleResult after
     * loading, so every branch also resets what an earlier bind may have shown.
     */
    private void bindArticleData() {
        titleView.setText(article.getTitle());
        infoView.setText(article.formatDate(getContext()));
        setArticlePerex(AppSettings.getFontSize(getContext()));
        setArticleRating(article.getVotes());

        String author = article.getAuthor();
        if (!TextUtils.isEmpty(author)) {
            // Authors separated by ", " become underlined lines; "A, B" renders as underlined A, a
            // comma and line break, then underlined B.
            String[] authors = author.split(", ");
            StringBuilder authorHtml = new StringBuilder();
            for (int i = 0; i < authors.length; i++) {
                if (i > 0) {
                    authorHtml.append(",<br>");
                }
                authorHtml.append("<u>");
                authorHtml.append(authors[i].trim());
                authorHtml.append("</u>");
            }
            tagsView.setText(Html.fromHtml(authorHtml.toString()));
            tagsView.setContentDescription(getResources().getString(R.string.descr_article_author, article.getAuthor()));
        }

        // With no section the sponsor text and image are cleared so a previous article's sponsor
        // does not remain.
        Section sponsor = article.getSection();
        if (sponsor != null) {
            sponsorContainer.setVisibility(View.VISIBLE);
            sponsorName.setText(sponsor.getDisplayName());
            ImageLoader.createRequest(sponsor.getPhoto()).into(sponsorImage);
        } else {
            sponsorContainer.setVisibility(View.GONE);
            sponsorName.setText(null);
            sponsorImage.setImageBitmap(null);
        }

        String imageUrl = article.getImageUrl();
        String thumbnail = article.getThumbnailUrl();
        // The thumbnail wins and goes into the bottom image view; only without it is the main
        // image loaded into the top one, and with neither the media container is hidden.
        if (!TextUtils.isEmpty(thumbnail)) {
            contentView.setVisibility(View.VISIBLE);
            ImageLoader.createRequest(thumbnail).into(bottomImageView);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            contentView.setVisibility(View.VISIBLE);
            ImageLoader.createRequest(imageUrl).into(topImageView);
        } else {
            contentView.setVisibility(View.GONE);
        }

        // The header button always shows the reply count when comments exist; the footer button
        // waits until a load finished with body text.
        if (article.hasComments()) {
            likeButton.setVisibility(View.VISIBLE);
            likeButton.setText(Integer.toString(article.getReplyCount()));
            if (!loading && dataReady) {
                commentButton.setVisibility(View.VISIBLE);
                commentButton.setText(getResources().getString(R.string.btn_replaycount, article.getReplyCount()));
            } else {
                commentButton.setVisibility(View.GONE);
            }
        } else {
            likeButton.setVisibility(View.INVISIBLE);
            commentButton.setVisibility(View.GONE);
        }

        if (article.hasMedia()) {
            PhotoAlbum gallery = article.getGallery();
            // A loaded gallery of two or more photos is shown in full; otherwise a photo count
            // above one only sets the counter to the first of that many.
            if (gallery != null && gallery.getPhotoCount() > 1) {
                photoGalleryView.setPhotoGallery(gallery);
                photoGalleryView.setVisibility(View.VISIBLE);
                galleryDivider.setVisibility(View.VISIBLE);
            } else if (article.getPhotoCount() > 1) {
                photoGalleryView.updateState(article.getPhotoCount(), 0);
                photoGalleryView.setVisibility(View.VISIBLE);
                galleryDivider.setVisibility(View.GONE);
            } else {
                photoGalleryView.setVisibility(View.GONE);
                galleryDivider.setVisibility(View.GONE);
            }
        } else {
            photoGalleryView.setVisibility(View.GONE);
            galleryDivider.setVisibility(View.GONE);
        }

        // A link article shows the type badge and forces the divider visible even when the gallery
        // branch hid it.
        if (article.hasLink()) {
            badgeIcon.setVisibility(View.VISIBLE);
            galleryDivider.setContentDescription(getContext().getString(R.string.descr_article_type_link));
            galleryDivider.setVisibility(View.VISIBLE);
        } else {
            badgeIcon.setVisibility(View.GONE);
            galleryDivider.setContentDescription(getContext().getString(R.string.descr_article_type_text));
        }

        lockBadge.setVisibility(article.isHighlighted() ? View.VISIBLE : View.GONE);

        // Premium articles show the source panel; its title and the feed come from the poll, and
        // without a poll the title is cleared.
        if (article.isPremium()) {
            sourceContainer.setVisibility(View.VISIBLE);
            Discussion.Topic poll = article.getPoll();
            if (poll != null) {
                sourceTitle.setText(poll.title);
                feedView.onFeedUpdated(poll);
                sourceView.setContentDescription(getContext().getString(R.string.descr_article_source_panel, poll.title));
            } else {
                sourceTitle.setText(null);
            }
        } else {
            sourceContainer.setVisibility(View.GONE);
        }

        // Chips are rebuilt from scratch on every bind, so the second bind after loading does not
        // duplicate them; they are only made visible by showArticle.
        ArrayList attachments = article.getAttachments();
        if (attachments != null && !attachments.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            chipGroup.removeAllViews();
            for (int i = 0; i < attachments.size(); i++) {
                LinkItem link = (LinkItem) attachments.get(i);
                Chip chip = (Chip) inflater.inflate(R.layout.layout_chip_item, chipGroup, false);
                chip.setText(link.getName());
                chip.setOnCheckedChangeListener((buttonView, isChecked) -> onChipChecked(chip, link, buttonView, isChecked));
                chipGroup.addView(chip);
            }
        } else {
            chipGroup.removeAllViews();
            chipGroup.setVisibility(View.GONE);
        }

        trackArticleOpen();
    }

    private void openSponsor() {
        Section sponsor = article.getSection();
        if (sponsor != null && listener != null) {
            listener.onSponsorClicked(sponsor);
        }
    }

    /**
     * Tapping the header image prefers the article URL, then the default video part, and finally
     * opens the gallery at its first photo.
     */
    private void openArticleTarget() {
        String url = article.getUrl();
        VideoItem defaultPart = article.getDefaultPart();
        if (!TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onLinkOpened(url);
            }
        } else if (defaultPart != null) {
            if (listener != null) {
                listener.onPremiumLinkClicked(defaultPart);
            }
        } else {
            onPhotoSelected(0);
        }
    }

    /**
     * Does nothing while no article is set; fontSizeIndex must be a valid index into textScales.
     */
    private void setArticlePerex(int fontSizeIndex) {
        String perex;
        SpannableStringBuilder styledPerex;
        BulletSpan[] bulletSpans;
        if (article != null) {
            perex = article.getPerex();
            if (perex == null) {
                perex = "";
            }

            // List items are separated by single line breaks.
            Spanned html = Html.fromHtml(perex, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM);
            styledPerex = new SpannableStringBuilder(html);
            // Hanging indent of 10 dp scaled by the text size; at density 3 and index 2 it is 3 *
            // 10 * 1.0 = 30 px.
            int bulletGap = (int) (Resources.getSystem().getDisplayMetrics().density * 10.0f * textScales[fontSizeIndex]);
            if (styledPerex.getSpans(0, styledPerex.length(), BulletSpan.class).length > 0) {
                int searchStart = 0;
                // Replace bullet spans with a plain bullet character and a hanging indent
                do {
                    bulletSpans = styledPerex.getSpans(searchStart, styledPerex.length(), BulletSpan.class);
                    if (bulletSpans.length > 0) {
                        BulletSpan span = bulletSpans[0];
                        int spanStart = styledPerex.getSpanStart(span);
                        int spanEnd = styledPerex.getSpanEnd(span);
                        styledPerex.removeSpan(span);
                        styledPerex.setSpan(new LeadingMarginSpan.Standard(0, bulletGap), spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        styledPerex.insert(spanStart, "\u2022 ");
                        searchStart = spanEnd + 3;
                    }
                } while (bulletSpans.length != 0 && searchStart < styledPerex.length());
            }
            perexView.setText(styledPerex);
        }
    }

    /**
     * Votes count half stars: star i is empty at votes up to 2i, half at 2i + 1, full from 2i + 2.
     * Votes 7 give three full stars, a half fourth and an empty fifth. Assumes the bar has at
     * least five image children; zero or fewer votes hide it.
     */
    private void setArticleRating(int votes) {
        if (votes > 0) {
            for (int i = 0; i < 5; i++) {
                ImageView star = (ImageView) ratingBar.getChildAt(i);
                int threshold = i * 2;
                if (votes <= threshold) {
                    star.setImageResource(R.drawable.icon_star_no);
                } else if (votes == threshold + 1) {
                    star.setImageResource(R.drawable.icon_star_half_secondary);
                } else if (votes >= threshold + 2) {
                    star.setImageResource(R.drawable.icon_star_yes);
                }
            }
            ratingBar.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only forwarded for articles with comments enabled.
     */
    public void submitRating(boolean positive) {
        if (listener != null && article.hasComments()) {
            listener.onRatingChanged(article, positive);
        }
    }

    /**
     * Called by the paywall view; logs the scroll-to-lock event once per shown load.
     */
    @Override
    public void onLockShown() {
        if (!lockTracked) {
            lockTracked = true;
            AnalyticsTracker.logEvent("scrollTo_article_premium_lock", AnalyticsTracker.articleBundle(article));
        }
    }

    /**
     * Called from both bindArticleData and setVisible, so the event is logged by whichever comes
     * last once data is ready and the page is visible. Authors are sent pipe-separated, "A, B"
     * becoming "A|B".
     */
    private void trackArticleOpen() {
        if (!dataReady || !visible || openTracked) {
            return;
        }
        openTracked = true;
        Bundle params = AnalyticsTracker.articleBundle(article);
        String author = article.getAuthor();
        if (author != null) {
            params.putString("article_author", author.replace(", ", "|"));
        }
        AnalyticsTracker.logEvent("article_open", params);
    }

    /**
     * Web text zoom is the resource percentage times the chosen scale times the system font scale,
     * truncated; with 100, index 2 and a system scale of 1.5 it is 150. Header text sizes are
     * scaled from their dimensions, and the perex is rebuilt because its bullet indent depends on
     * the index.
     */
    public void setTextSize(int index) {
        float scale = textScales[index];
        if (webView != null) {
            int webTextSize = getResources().getInteger(R.integer.web_viewer_font_size);
            int newSize = (int) (webTextSize * scale * fontScale);
            webView.getSettings().setTextZoom(newSize);
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_heading) * scale);
        perexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_perex) * scale);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_info) * scale);
        tagsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_tags) * scale);
        setArticlePerex(index);
        requestLayout();
    }

    /**
     * Opens the source info only when the article has a poll.
     */
    @Override
    public void onFeedClick() {
        Discussion.Topic poll = article.getPoll();
        if (listener != null && poll != null) {
            listener.onSourceInfoClicked(poll);
        }
    }

    /**
     * Hiding resets openTracked, so the next time the page becomes visible with data ready, the
     * open is logged again.
     */
    public void setVisible(boolean isVisible) {
        this.visible = isVisible;
        if (!isVisible) {
            openTracked = false;
        }
        trackArticleOpen();
    }

    /**
     * Pauses the WebView and every banner; the native repeater ad is not paused here.
     */
    public void pauseAds() {
        if (webView != null) {
            webView.onPause();
        }
        if (adViews != null) {
            Iterator iterator = adViews.iterator();
            while (iterator.hasNext()) {
                ((AdMobView) iterator.next()).onPause();
            }
        }
    }

    /**
     * Ignored unless the article has a gallery with at least one photo.
     */
    public void onPhotoSelected(int index) {
        PhotoAlbum gallery = article.getGallery();
        if (listener != null && gallery != null && gallery.getPhotoCount() > 0) {
            listener.onPhotoClicked(gallery, index);
        }
    }

    /**
     * Resumes the WebView and banners, then rehides lock sections in case login happened
     * meanwhile, refreshes the paywall's login state and reloads when the access state changed.
     */
    public void resumeAds() {
        if (webView != null) {
            webView.onResume();
            hideLockedSections();
        }
        if (adViews != null) {
            Iterator iterator = adViews.iterator();
            while (iterator.hasNext()) {
                ((AdMobView) iterator.next()).onResume();
            }
        }
        resumeLock();
        reloadIfNeeded();
    }

    public void resumeLock() {
        if (articleLock != null) {
            articleLock.updateLoginState();
        }
    }

    /**
     * Clearing the listener first turns later callbacks into no-ops. The task is cancelled so
     * handleResult skips the view, and the ads are destroyed. The WebView is detached from its
     * frame, blanked and destroyed. After this, adViews and webView are null, so banner rows get
     * empty holders and the WebView steps are skipped.
     */
    public void release() {
        listener = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;

        if (adViews != null) {
            Iterator iterator = adViews.iterator();
            while (iterator.hasNext()) {
                AdMobView adView = (AdMobView) iterator.next();
                adView.onDestroy();
            }
        }

        adViews = null;

        if (repeaterAd != null) {
            repeaterAd.onDestroy();
        }
        repeaterAd = null;

        if (drawListener != null && webView != null) {
            webView.getViewTreeObserver().removeOnDrawListener(drawListener);
        }
        drawListener = null;

        if (webView != null) {
            contentFrame.removeAllViews();
            webView.stopLoading();
            webView.loadUrl("javascript:document.open();document.close();");
            webView.destroy();
        }
        webView = null;
    }

    /**
     * A pull starts a forced reload only when no load is running; otherwise the spinner is stopped
     * at once.
     */
    public void onRefresh() {
        if (loadTask == null) {
            startLoading(true);
        } else {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reloads a highlighted article when subscription activity differs from its isLocked flag, for
     * example isLocked false with an active subscription, or a login-locked article once the user
     * is logged in.
     */
    public void reloadIfNeeded() {
        if (article == null) {
            return;
        }
        boolean needsReload = (article.isHighlighted()
                && SubscriptionManager.isSubscriptionActive(getContext()) != article.isLocked())
                || (article.isLoginLocked() && LoginSdk.isLoggedIn());
        if (needsReload) {
            onRefresh();
        }
    }

    public void hideLockedSections() {
        // When logged in, the script hides every element of class embed-lock and lets every
        // embed-hidden-login element grow to its natural height.
        if (LoginSdk.isLoggedIn() && webView != null) {
            webView.evaluateJavascript("    var e1 = document.getElementsByClassName('embed-lock');\n    for(i = 0; i < e1.length; i++) {\n        e1[i].style.display = 'none';\n    }    var e2 = document.getElementsByClassName('embed-hidden-login');\n    for(i = 0; i < e2.length; i++) {\n        e2[i].style.height = 'auto';\n    }\n", null);
        }
    }

    /**
     * The fixed base URL resolves relative links and assets in the generated HTML; without a
     * WebView the article is shown at once.
     */
    private void loadWebContent() {
        if (webView != null) {
            String html = DataManager.getInstance().buildHtml(article, getContext());
            webView.loadDataWithBaseURL(
                    "https://www.motoring.example/", html, "text/html",
                    StandardCharsets.UTF_8.name(), null);
        } else {
            showArticle();
        }
    }

    public interface ArticleActionListener {
        void onArticleSelected(int position, ArrayList articles);
        void onSponsorClicked(Section section);
        void onArticleChanged(Article article);
        void onRatingChanged(Article article, boolean isLiked);
        void onPhotoClicked(PhotoAlbum gallery, int index);
        void onLinkOpened(String url);
        void onPremiumLinkClicked(VideoItem part);
        void onSourceInfoClicked(Discussion.Topic poll);
        boolean onUrlClicked(String url);
        void onArticleListChanged(int fromIndex, ArrayList articles);
        void onArticleImageClicked(Article article);
    }

    /**
     * Rows are ItemKey entries whose kind is the view type; header, footer, lock, feed and ad rows
     * wrap long-lived views owned by the page rather than inflated ones.
     */
    private class ArticleAdapter extends RecyclerView.Adapter
            implements ArticleClickListener, BannerCardHolder.BannerListener {
        private ArrayList items = new ArrayList();

        ArticleAdapter() {
        }

        public void refresh() {
            buildItems();
        }

        // Item types: 20 header, 21 web content, 23 article lock, 24 login lock, 25 section card,
        // 30 feed, 22 related header, 2 related article, 100-102 banners, 103 repeater, 1000 bottom spacer
        private void buildItems() {
            // Gates every ad row, 100, 101 and 103; the header and web content rows are always
            // present.
            boolean needsSpacer = SubscriptionManager.isSubscriptionAllowed(getContext());
            ArrayList builtItems = new ArrayList();
            builtItems.add(new ItemKey(20));
            // The top banner is skipped while loading and for sticky articles.
            if (needsSpacer && !loading && article != null && !article.isSticky()) {
                builtItems.add(new ItemKey(100));
            }
            builtItems.add(new ItemKey(21));
            // At most one lock row, the paywall taking precedence over the login prompt.
            if (!loading && article != null) {
                if (article.isHighlighted() && !SubscriptionManager.isSubscriptionActive(getContext())) {
                    builtItems.add(new ItemKey(23));
                } else if (article.isLoginLocked() && !LoginSdk.isLoggedIn()) {
                    builtItems.add(new ItemKey(24));
                }
            }
            if (!loading && feedView != null && feedView.hasFeed()) {
                builtItems.add(new ItemKey(30));
            }
            if (needsSpacer && !loading) {
                builtItems.add(new ItemKey(101));
            }
            if (article != null) {
                ArrayList subArticles = article.getSubArticles();
                // Related cards carry their index and article; with three related articles and ads
                // allowed the rows are 22, 2, 2, 103, 2, the repeater following the second card.
                if (!loading && subArticles != null && !subArticles.isEmpty()) {
                    builtItems.add(new ItemKey(22));
                    int count = subArticles.size();
                    for (int i = 0; i < count; i++) {
                        builtItems.add(new ItemKey(2, i, subArticles.get(i)));
                        if (i == 1 && needsSpacer) {
                            builtItems.add(new ItemKey(103));
                        }
                    }
                }
            }
            // The spacer is always last, which the divider decoration checks for.
            builtItems.add(new ItemKey(1000));
            // The list is replaced whole before notifying, so no partial list is ever visible to
            // the RecyclerView.
            items = builtItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((ItemKey) items.get(position)).kind;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only related cards, section cards, banners and the feed need binding; wrapped views
            // are already filled by the page.
            int type = getItemViewType(position);
            if (type == 2) {
                ItemKey item = (ItemKey) items.get(position);
                ((FullCardHolder) holder).bind((Article) item.payload);
            }
            if (type == 25) {
                ((BannerCardHolder) holder).bind(article);
            }
            // Banners request their ad the first time they are bound.
            if (type >= 100 && type <= 102) {
                SpacerViewHolder sh = (SpacerViewHolder) holder;
                AdMobView adView = (AdMobView) sh.getItemView();
                adView.loadIfNotLoaded();
            }
            if (type == 30 && feedView != null) {
                feedView.refreshIfStale();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Some branches fall through when their view is missing: a type 24 without a login
            // prompt reaches the empty holder at the end.
            if (type == 20) {
                return SpacerViewHolder.wrap(headerView);
            } else if (type == 21) {
                return SpacerViewHolder.wrap(footerView);
            } else if (type == 23 && articleLock != null) {
                return SpacerViewHolder.wrap(articleLock);
            } else if (type == 24) {
                if (loginPromptView != null) {
                    return SpacerViewHolder.wrap(loginPromptView);
                }
            } else if (type == 25) {
                return BannerCardHolder.create(inflater, parent).setListener(this);
            }
            if (type == 22) {
                return SpacerViewHolder.wrap(inflater.inflate(R.layout.layout_source_article_card, parent, false));
            } else if (type == 2) {
                return FullCardHolder.create(inflater, parent).setListener(this);
            } else if (type == 30 && feedView != null) {
                return SpacerViewHolder.wrap(feedView);
            } else if (type >= 100 && type <= 102 && adViews != null) {
                // Type 100 takes the first banner view and 101 the second.
                return SpacerViewHolder.wrap((android.view.View) adViews.get(type - 100));
            } else if (type == 103 && repeaterAd != null) {
                return SpacerViewHolder.wrap(repeaterAd);
            } else if (type == 1000) {
                // The spacer is a screen size plus list padding tall, leaving room to scroll the
                // last content to the top.
                int bottomPadding = App.getScreenSize() + (int) getResources().getDimension(R.dimen.video_list_padding);
                return SpacerViewHolder.createWithHeightIn(parent, bottomPadding);
            } else {
                return SpacerViewHolder.createEmptyIn(parent);
            }
        }

        @Override
        public void onBannerClick(Section section) {
            openSponsor();
        }

        /**
         * Finds the tapped card in the follow-ups by article id; nothing happens without a
         * listener, without follow-ups or when no id matches.
         */
        @Override
        public void onCardClick(Article article) {
            ArrayList followUps = ArticlePageView.this.article.getFollowUps();
            if (listener == null || followUps == null) {
                return;
            }
            int index = -1;
            for (int i = 0; i < followUps.size(); i++) {
                if (((Article) followUps.get(i)).getArticleId() == article.getArticleId()) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                ArticlePageView.this.listener.onArticleSelected(index, followUps);
            }
        }

        /**
         * A related article found in the sub-articles opens that list at its index; otherwise only
         * its image click is reported.
         */
        @Override
        public void onArticleClick(Article article, ImageView imageView) {
            if (listener == null) {
                return;
            }
            ArrayList followUps = null;
            if (ArticlePageView.this.article != null) {
                followUps = ArticlePageView.this.article.getSubArticles();
            }
            if (followUps != null) {
                int index = followUps.indexOf(article);
                if (index >= 0) {
                    listener.onArticleListChanged(index, followUps);
                    return;
                }
            }
            listener.onArticleImageClicked(article);
        }
    }

    private class ArticleWebViewClient extends WebViewClient {

        /**
         * Returning null lets the WebView fetch the resource itself; one CDN host is always left
         * to the WebView.
         */
        private WebResourceResponse interceptRequest(String url, String path) {
            if (url.contains("scontent.cdninstagram.com")) {
                return null;
            }
            try {
                String lpath = path.toLowerCase();
                // Favicon requests get an empty response with no body.
                if (lpath.endsWith("/favicon.ico")) {
                    return new WebResourceResponse("image/png", null, null);
                }
                // Serve article images from the image cache
                if (url.toLowerCase().startsWith("http") && (lpath.endsWith(".jpg") || lpath.endsWith(".jpeg") || lpath.endsWith(".png"))) {
                    String imagePath = ImageLoader.getInstance().getFilePath(url);
                    if (imagePath == null) {
                        ImageLoader.downloadBitmapNoSize(url);
                        imagePath = ImageLoader.getInstance().getFilePath(url);
                    }
                    if (imagePath != null) {
                        return new WebResourceResponse("image/jpeg", StandardCharsets.UTF_8.name(), Files.newInputStream(Paths.get(imagePath)));
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // With a draw listener the frame is made visible so onWebDrawn can see a visible
            // WebView with height and show the article; without one the article is shown now.
            if (loading) {
                if (drawListener != null) {
                    contentFrame.setVisibility(View.VISIBLE);
                } else {
                    showArticle();
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // URLs with no path are never intercepted.
            return request.getUrl().getPath() != null ? interceptRequest(request.getUrl().toString(), request.getUrl().getPath()) : null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The listener decides whether a link leaves the page; with no listener the WebView
            // loads it itself.
            return listener != null && listener.onUrlClicked(url);
        }
    }

    /**
     * Weak references keep the task from holding the view or context alive; a collected view makes
     * the load return -1 and skip all UI work.
     */
    private static class LoadArticleTask extends BackgroundTask {
        private final WeakReference contextRef;
        private final boolean forceRefresh;
        private final WeakReference viewRef;

        LoadArticleTask(ArticlePageView view, boolean forceRefresh) {
            viewRef = new WeakReference(view);
            contextRef = new WeakReference(view.getContext().getApplicationContext());
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchArticle((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Integer) result);
        }

        /**
         * Runs on the executor; the returned code is passed to handleResult on completion.
         */
        protected Integer fetchArticle(Void... params) {
            Context context = (Context) contextRef.get();
            ArticlePageView view = (ArticlePageView) viewRef.get();
            return context != null && view != null
                    ? DataManager.getInstance().loadArticle(view.article, forceRefresh, context) : -1;
        }

        /**
         * dataReady is set before bindArticleData so the comment button and open tracking see the
         * loaded state; loadTask is cleared so a refresh can start again, and the web content load
         * eventually leads to showArticle.
         */
        protected void handleResult(Integer result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                ArticlePageView view = (ArticlePageView) viewRef.get();
                if (view != null) {
                    if (view.article.getBodyText() != null) {
                        view.dataReady = true;
                    }
                    view.refreshLayout.setRefreshing(false);
                    view.loadTask = null;
                    view.bindArticleData();
                    view.loadWebContent();
                    if (view.repeaterAd != null) {
                        view.repeaterAd.loadAd();
                    }
                    DataManager.getErrorText(result, view.getContext());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ArticlePageView view = (ArticlePageView) viewRef.get();

            if (view != null) {
                // Here loading means a load is in flight. While it is true, buildItems drops the
                // lock, feed, banner and related rows, and showArticle clears it once the web
                // content is ready.
                view.loading = true;
                view.adapter.refresh();
                // The spinner replaces the content while the web frame, footer button, chips and
                // placeholder are hidden until showArticle.
                view.progressBar.setVisibility(View.VISIBLE);
                view.contentFrame.setVisibility(View.GONE);
                view.commentButton.setVisibility(View.GONE);
                view.chipGroup.setVisibility(View.GONE);
                if (view.loadingPlaceholder != null) {
                    view.loadingPlaceholder.setVisibility(View.GONE);
                }
            }
        }
    }
}
