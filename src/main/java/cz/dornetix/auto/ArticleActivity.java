/*
 * Hosts a ViewPager of article pages built from the Parcelable list and index passed in the intent
 * under "arts" and "idx". The index survives recreation through the saved state and follows the
 * selected page. The pager adapter inflates a page per position, gives it the shared
 * PlayerController and this activity as action and purchase listener, and keeps currentPage on the
 * page in front. Visibility, ads and font size of the pages follow the activity lifecycle. Page
 * actions and links tapped in the body are routed from here to other screens, and the options menu
 * toggles whether the shown article is saved.
 */
package cz.dornetix.auto;

import app.article.AnalyticsTracker;
import app.article.AppSettings;
import app.article.DataManager;
import app.article.SubscriptionManager;
import app.article.UiHelper;

import app.discussion.Article;
import app.discussion.Discussion;
import app.discussion.PhotoAlbum;
import app.discussion.Section;
import app.discussion.VideoItem;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;

import app.ui.VideoUrlTask;

import player.PlayerController;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dornetix.auto.ui.ArticleLock;
import cz.dornetix.auto.ui.ArticlePageView;
import cz.dornetix.login.LoginSdk;

import java.util.ArrayList;

/**
 * The article reader: one ArticlePageView page per article of the list it was opened with,
 * starting at the given index; swiping moves to the neighbours. Every action of a page comes back
 * here and opens its screen.
 */
public class ArticleActivity extends BaseActivity implements ArticlePageView.ArticleActionListener, ArticleLock.PurchaseListener {

    /**
     * Pseudo links that DataManager.buildHtml writes into the article body.
     */
    private static final String LINK_ARTICLE = "cnc-article:";
    private static final String LINK_VIDEO = "cnc-video:";
    private static final String LINK_YOUTUBE = "youtube:";

    /**
     * Raw list read from the intent; every cast to Article below relies on it holding only
     * articles.
     */
    private ArrayList articles;
    /**
     * Position of the shown article, brought into range by onCreate and updated on each page
     * change.
     */
    private int index;

    private ViewPager pager;
    private PlayerController playerController;
    private ArticlePageView currentPage;
    /**
     * True between onResume and onPause; setPrimaryItem checks it so a page that comes to the
     * front while paused is not marked visible.
     */
    private boolean resumed = false;

    /**
     * Opens the reader on articles[index]; the other articles of the list are a swipe away.
     */
    public static void openArticle(int index, ArrayList articles, Activity activity) {
        // UiHelper.canProceed gates the start; when it refuses, nothing opens.
        if (UiHelper.canProceed(activity)) {
            activity.startActivity(createIntent(index, articles, activity));
        }
    }

    /**
     * Opens the reader on one article alone.
     */
    public static void openSingleArticle(Article article, Activity activity) {
        ArrayList articles = new ArrayList();
        articles.add(article);
        openArticle(0, articles, activity);
    }

    /**
     * Opens one article without the double-tap guard, for starts that are not a tap (a
     * notification).
     */
    public static void start(Article article, Activity activity) {
        if (AppUtils.isActivityUsable(activity)) {
            ArrayList articles = new ArrayList();
            articles.add(article);
            activity.startActivity(createIntent(0, articles, activity));
        }
    }

    private static Intent createIntent(int index, ArrayList articles, Activity activity) {
        Intent intent = new Intent(activity, ArticleActivity.class);
        // The extra keys must match the ones onCreate reads.
        intent.putParcelableArrayListExtra("arts", articles);
        intent.putExtra("idx", index);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        articles = getIntent().getParcelableArrayListExtra("arts");
        index = getIntent().getIntExtra("idx", 0);
        if (savedInstanceState != null) {
            // After recreation the saved page wins over the intent's starting index.
            index = savedInstanceState.getInt("idx", index);
        }
        // Without articles there is nothing to show.
        if (articles == null || articles.isEmpty()) {
            finish();
            return;
        }
        // An index out of range, such as 5 for a list of three, falls back to the first article.
        if (index < 0 || index >= articles.size()) {
            index = 0;
        }

        setContentView(R.layout.activity_article);
        setupInsets(findViewById(R.id.article_root));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());

        // Full-screen HTML5 video of the article's WebView plays over the whole screen.
        playerController = PlayerController.create(findViewById(R.id.contentContainer), findViewById(R.id.fl_thumbnail), this);

        pager = findViewById(R.id.pager);
        pager.setAdapter(new ArticlePagerAdapter());
        // The current item is set before the listener is added, so the first position fires no
        // onPageSelected, and updateTitle is called by hand below.
        pager.setCurrentItem(index);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                index = position;
                updateTitle();
                // The title of the save item depends on the new article, so the menu is rebuilt.
                invalidateOptionsMenu();
            }
        });
        updateTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        App.setCurrentActivityName(getClass().getName());
        AnalyticsTracker.logScreenView("Article", this);
        updateAdVisibility();
        // The font size may have changed in the settings meanwhile.
        int textSize = AppSettings.getFontSize(this);
        // Only pages the pager currently holds as children (the one in front and its kept
        // neighbours) get the new size and resumed ads.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ArticlePageView page = (ArticlePageView) pager.getChildAt(i);
            page.setTextSize(textSize);
            page.resumeAds();
        }
        if (currentPage != null) {
            currentPage.setVisible(true);
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ((ArticlePageView) pager.getChildAt(i)).pauseAds();
        }
        if (currentPage != null) {
            currentPage.setVisible(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // pager is still null when onCreate finished early for an empty list, and onDestroy runs
        // even then.
        if (pager != null) {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ((ArticlePageView) pager.getChildAt(i)).release();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("idx", index);
    }

    @Override
    public void onBackPressed() {
        // A video playing full screen is closed first.
        if (!playerController.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_article, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(R.id.action_save);
        Article article = getCurrentArticle();
        if (save != null && article != null) {
            // isCached being true means the article is currently saved, so the item offers
            // removal.
            save.setTitle(DataManager.getInstance().isCached(article) ? R.string.action_remove_saved : R.string.action_save_article);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            toggleSaved();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the shown article into the saved files, or back into the cache when it is saved.
     */
    private void toggleSaved() {
        Article article = getCurrentArticle();
        if (article == null) {
            return;
        }
        DataManager dataManager = DataManager.getInstance();
        if (dataManager.isCached(article)) {
            dataManager.moveToCache(article, this);
            logSaveEvent(article, false);
            Toast.makeText(this, R.string.message_saved_removed, Toast.LENGTH_SHORT).show();
        } else if (dataManager.saveToFiles(article, this)) {
            logSaveEvent(article, true);
            Toast.makeText(this, R.string.message_saved, Toast.LENGTH_SHORT).show();
        }
        invalidateOptionsMenu();
    }

    private void logSaveEvent(Article article, boolean add) {
        Bundle bundle = new Bundle();
        bundle.putString("id", article.getIdString());
        bundle.putString("category", article.getCategoryName());
        bundle.putString("title", UiHelper.truncateTo100(article.getTitle()));
        // The premium flag is sent as the text "true" or "false".
        bundle.putString("premium", Boolean.toString(article.isHighlighted()));
        bundle.putString("screen", "article");
        AnalyticsTracker.logEvent(add ? "article_save" : "article_remove", bundle);
    }

    private Article getCurrentArticle() {
        // Null when the list is missing or the index is out of range, so callers check the result
        // first.
        return articles != null && index >= 0 && index < articles.size() ? (Article) articles.get(index) : null;
    }

    private void updateTitle() {
        Article article = getCurrentArticle();
        // The bar shows the category name, not the headline; without an article the title is
        // cleared.
        setTitle(article != null ? article.getCategoryName() : null);
    }

    /**
     * An article link opens in the reader, a link the app knows opens its screen, and any other
     * link opens in a custom tab.
     */
    private void openLink(String url) {
        int articleId = UiHelper.parseArticleId(url);
        // parseArticleId gives a positive id for an article link, and zero or less for anything
        // else.
        if (articleId > 0) {
            openSingleArticle(new Article(articleId), this);
        } else if (!UiHelper.openDeepLink(url, this)) {
            UiHelper.openUrlInCustomTab(url, this);
        }
    }

    /**
     * A paid video without a subscription opens the purchase screen; a video with files plays at
     * once; otherwise its files are looked up first.
     */
    private void playVideo(VideoItem video) {
        Article article = getCurrentArticle();
        String articleId = article != null ? article.getIdString() : null;
        if (video.isPaid() && !SubscriptionManager.isSubscriptionActive(this)) {
            PurchaseActivity.start(this);
        } else if (video.hasVideos()) {
            VideoPlayerActivity.startVideo(video, false, articleId, this);
        } else {
            // Started on BackgroundTask.EXECUTOR with no parameters; the task gets the video and
            // article id through its constructor.
            new VideoUrlTask(video, articleId, this).executeOnExecutor(BackgroundTask.EXECUTOR, new Void[0]);
        }
    }

    // --- ArticlePageView.ArticleActionListener ---

    @Override
    public void onArticleSelected(int position, ArrayList articles) {
        openArticle(position, articles, this);
    }

    @Override
    public void onSponsorClicked(Section section) {
        AuthorActivity.start(section, this);
    }

    @Override
    public void onArticleChanged(Article article) {
        // An identity comparison: only a change to the article in front updates the title and
        // menu, and changes on neighbouring pages are ignored.
        if (article == getCurrentArticle()) {
            updateTitle();
            invalidateOptionsMenu();
        }
    }

    /**
     * The page's reply-count buttons report here; they lead to the article's discussion, whose
     * thread id the article holds as its comment count ("forum").
     */
    @Override
    public void onRatingChanged(Article article, boolean isLiked) {
        DiscussionActivity.startDiscussion(article.getCommentCount(), this);
    }

    @Override
    public void onPhotoClicked(PhotoAlbum gallery, int index) {
        Article article = getCurrentArticle();
        // Without a current article, id 0 is passed.
        PhotoGalleryActivity.launchWithArticle(gallery, index, article != null ? article.getArticleId() : 0, this);
    }

    /**
     * The header's link is the article's top video URL (topvideo_url): it plays in the web video
     * screen.
     */
    @Override
    public void onLinkOpened(String url) {
        WebVideoActivity.startWebVideo(url, this);
    }

    @Override
    public void onPremiumLinkClicked(VideoItem part) {
        playVideo(part);
    }

    @Override
    public void onSourceInfoClicked(Discussion.Topic topic) {
        FeedActivity.launch(topic, this);
    }

    /**
     * Every link tapped in the article body is handled here, so the page never navigates away.
     */
    @Override
    public boolean onUrlClicked(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Article article = getCurrentArticle();
        if (url.startsWith(LINK_ARTICLE)) {
            // For example, "cnc-article:1234" gives the id "1234"; the current article's linked
            // articles are searched first, then a new Article is built from the id.
            String id = url.substring(LINK_ARTICLE.length());
            Article linked = article != null ? article.findLinkedArticle(id) : null;
            if (linked == null) {
                try {
                    // An id that is not a number throws here; the tap still counts as handled, so
                    // the page stays where it is.
                    linked = new Article(id);
                } catch (NumberFormatException e) {
                    return true;
                }
            }
            openSingleArticle(linked, this);
        } else if (url.startsWith(LINK_VIDEO)) {
            // A video link with no matching part is consumed without any reaction.
            VideoItem part = article != null ? article.findPart(url.substring(LINK_VIDEO.length())) : null;
            if (part != null) {
                playVideo(part);
            }
        } else if (url.startsWith(LINK_YOUTUBE)) {
            // Everything after "youtube:" is passed on as it is.
            YouTubeActivity.startYouTube(url.substring(LINK_YOUTUBE.length()), this);
        } else {
            openLink(url);
        }
        // Every non-empty URL counts as handled; only an empty one returns false above.
        return true;
    }

    @Override
    public void onArticleListChanged(int fromIndex, ArrayList articles) {
        openArticle(fromIndex, articles, this);
    }

    @Override
    public void onArticleImageClicked(Article article) {
        openSingleArticle(article, this);
    }

    // --- ArticleLock.PurchaseListener ---

    /**
     * The subscription lock leads to the purchase screen; the login lock of an article that only
     * needs a login leads to the login.
     */
    @Override
    public void onPurchase() {
        Article article = getCurrentArticle();
        // For example, a non-highlighted, login-locked article with nobody logged in leads to the
        // login; a highlighted article, or a logged-in user, leads to the purchase screen.
        if (article != null && !article.isHighlighted() && article.isLoginLocked() && !LoginSdk.isLoggedIn()) {
            SubscriptionManager.startLogin(this);
        } else {
            PurchaseActivity.start(this);
        }
    }

    @Override
    public void onDismiss() {
        // Dismissing the lock closes the whole reader, not just the page.
        finish();
    }

    private class ArticlePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // articles is non-null here, because onCreate finishes before setting the adapter when
            // the list is missing or empty.
            return articles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, since instantiateItem returns the view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ArticlePageView page = (ArticlePageView) getLayoutInflater().inflate(R.layout.page_article, container, false);
            // Every page shares the activity's one PlayerController and reports its actions and
            // purchases to this activity.
            page.setupViews(playerController, ArticleActivity.this, ArticleActivity.this);
            page.setArticle((Article) articles.get(position));
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ArticlePageView page = (ArticlePageView) object;
            // Clearing the reference keeps onResume, onPause and setPrimaryItem from touching a
            // released page.
            if (page == currentPage) {
                currentPage = null;
            }
            page.release();
            container.removeView(page);
        }

        /**
         * The page in front counts as visible (for its article_open event) while the reader is
         * resumed.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem is called again and again for the same page; this check flips
            // visibility only when the page in front really changes.
            if (object != currentPage) {
                if (currentPage != null) {
                    currentPage.setVisible(false);
                }
                currentPage = (ArticlePageView) object;
                if (resumed) {
                    currentPage.setVisible(true);
                }
            }
        }
    }
}
