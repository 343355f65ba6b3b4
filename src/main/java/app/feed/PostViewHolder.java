/*
 * Binds one feed comment to a RecyclerView card: header badges, photo and video lists, a relative
 * time label, and an HTML body rendered in a WebView that is stored on the Comment rather than on
 * the holder. bind creates and loads that WebView once per Comment and tags it with the item.
 * PostWebViewClient sets item.expanded as the page starts and finishes, then finds the holder
 * through item.webRef, which bind points at whichever holder last bound the item. When the page
 * finishes, the WebView is attached to webContainer and faded in, and the listener is told the
 * item is ready. pause, resume and saveSnapshot let the owner move the WebView out and back,
 * keeping a scaled bitmap of it in ImageLoader's memory cache that restoreSnapshot shows again.
 */
package app.feed;

import app.article.UiHelper;
import app.discussion.Discussion;
import app.discussion.Discussion.Comment;
import app.discussion.GalleryImage;
import app.discussion.PhotoAlbum;
import app.discussion.VideoItem;
import app.fetch.AppUtils;
import app.fetch.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.auto.R;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PostViewHolder extends RecyclerView.ViewHolder {

    /**
     * Recomputes the label against the current clock on each call, so bind and resume both refresh
     * it; minute resolution means differences under a minute are not counted in seconds.
     */
    public void updateTime() {
        Comment item = currentItem;
        if (item != null) {
            CharSequence formattedTime = DateUtils.getRelativeTimeSpanString(
                    item.time,
                    System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_NUMERIC_DATE);
            timeText.setText(formattedTime);
        }
    }

    /**
     * Static, so it holds no holder itself; it reaches the holder only through the view tag and
     * the item's weak reference, and skips the work when either is gone.
     */
    private static class PostWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The tag is the Comment that bind set on this WebView right after starting the load.
            Comment item = (Comment) view.getTag();
            if (item != null) {
                Reference reference = item.webRef;
                if (reference != null) {
                    PostViewHolder viewHolder = (PostViewHolder) reference.get();
                    if (viewHolder != null) {
                        PostViewHolder.handleUrlClick(viewHolder, url, item);
                    }
                }
            }
            // Returning true for every URL keeps the WebView on the comment HTML; a tapped link is
            // forwarded only when the holder is still reachable, otherwise the tap is dropped.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Comment item = (Comment) view.getTag();
            if (item != null) {
                // Clearing expanded marks the body as not rendered yet, so restoreSnapshot and
                // saveSnapshot skip the item until the page finishes.
                item.expanded = false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Posting defers the ready handling to a later message on the view's thread, after
            // this callback has returned.
            view.post(() -> markPageLoaded(view));
        }

        private static void markPageLoaded(WebView webView) {
            Comment item = (Comment) webView.getTag();
            if (item != null) {
                // expanded is set before the holder lookup, so the item counts as rendered even
                // when no holder is reachable to show it.
                item.expanded = true;
                Reference reference = item.webRef;
                if (reference != null) {
                    PostViewHolder viewHolder = (PostViewHolder) reference.get();
                    if (viewHolder != null) {
                        PostViewHolder.handleLoaded(viewHolder, item);
                    }
                }
            }
        }
    }

    /**
     * Header badge views, filled or hidden by bind from the discussion filter and the item's
     * flags.
     */
    private final CardView brandCard;
    private final ImageView brandLogo;
    private final TextView brandName;
    private final ImageView featuredIcon;
    private final ImageView sponsoredIcon;

    private final TextView timeText;
    private final View loadingView;
    private final FrameLayout webContainer;
    private final ImageView snapshotView;
    private final ViewGroup photoContainer;
    private final ViewGroup attachmentContainer;
    private PostActionListener listener;
    /**
     * Item last passed to bind; null until the first bind, and updateTime, pause and resume do
     * nothing while it is null.
     */
    private Comment currentItem;

    /**
     * Read only when a WebView is created, so setting it after an item's WebView exists does not
     * change that WebView.
     */
    private WebChromeClient webChromeClient;

    /**
     * Returns this so the setters can be chained after create.
     */
    public PostViewHolder setWebChromeClient(WebChromeClient chromeClient) {
        this.webChromeClient = chromeClient;
        return this;
    }

    public PostViewHolder setListener(PostActionListener listener) {
        this.listener = listener;
        return this;
    }

    private PostViewHolder(View itemView) {
        super(itemView);

        featuredIcon = itemView.findViewById(R.id.feed_post_item__important);
        sponsoredIcon = itemView.findViewById(R.id.feed_post_item__cz_flag);

        brandCard = itemView.findViewById(R.id.feed_post_item___badge_card);
        brandLogo = itemView.findViewById(R.id.photo_item___image);
        loadingView = itemView.findViewById(R.id.feed_post_item___loading);

        brandName = itemView.findViewById(R.id.feed_post_item___badge_text);
        timeText = itemView.findViewById(R.id.feed_post_item__time);

        webContainer = itemView.findViewById(R.id.feed_post_item__web_container);
        snapshotView = itemView.findViewById(R.id.feed_post_item__snapshot);

        photoContainer = itemView.findViewById(R.id.feed_post_item__photos);
        attachmentContainer = itemView.findViewById(R.id.feed_post_item__attachments);
    }
    /**
     * attachToRoot is false because RecyclerView adds the item view to the parent itself.
     */
    public static PostViewHolder create(LayoutInflater inflater, ViewGroup parent) {
        return new PostViewHolder(inflater.inflate(R.layout.activity_feed_post_item, parent, false));
    }

    /**
     * Returns null for a view that has not been laid out (zero width or height). RGB_565 uses two
     * bytes per pixel with no alpha, e.g. 1048 x 1500 px takes about 3.1 MB.
     */
    private static Bitmap captureSnapshot(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        view.draw(canvas);
        return bmp;
    }

    /**
     * Any exception during construction or setup returns null; bind then stores null as the item's
     * WebView, so no page finishes and the loading view stays visible.
     */
    private WebView createWebView(Context context) {
        try {
            WebView view = new WebView(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            view.getSettings().setAllowFileAccess(true);
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setDomStorageEnabled(true);

            // Falls back to a plain WebChromeClient when the owner supplied none.
            view.setWebChromeClient(this.webChromeClient == null ? new WebChromeClient() : this.webChromeClient);
            view.setWebViewClient(new PostWebViewClient());
            view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setLongClickable(false);
            view.setHorizontalScrollBarEnabled(false);
            view.setVerticalScrollBarEnabled(false);
            // consumeLongClick returns true, so a long press is consumed here and goes no further.
            view.setOnLongClickListener(v -> consumeLongClick(v));

            view.setBackgroundColor(ContextCompat.getColor(context, R.color.Root));

            return view;

        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The WebView lives on the Comment and may still sit in another holder's container, so it is
     * first removed from any parent other than webContainer. It is added only while parentless,
     * after removeAllViews, so the container holds one child, and repeated calls do not add it
     * twice.
     */
    private void attachWebView(Comment item) {
        WebView webView = item.webView;
        if (webView != null) {
            if (!webContainer.equals(webView.getParent())
                    && webView.getParent() != null) {
                ViewParent viewParent = webView.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(webView);
                }
            }
            if (webView.getParent() == null) {
                webContainer.removeAllViews();
                webContainer.addView(webView);
            }
            webView.onResume();
        }
    }

    /**
     * Removes the WebView from whatever parent holds it, not only webContainer, then pauses it.
     */
    private void detachWebView(Comment item) {
        WebView webView = item.webView;
        if (webView != null) {
            if (webView.getParent() != null) {
                ViewParent viewParent = webView.getParent();
                if (viewParent instanceof ViewGroup) {
                    ((ViewGroup) viewParent).removeView(webView);
                }
            }
            webView.onPause();
        }
    }

    /**
     * index is the position in the album, not in photoContainer; with no listener the tap does
     * nothing.
     */
    private void onPhotoClick(PhotoAlbum album, int index, Comment feedItem, View itemView) {
        PostActionListener mListener = this.listener;
        if (mListener != null) {
            mListener.onPhotoClicked(album, index, feedItem);
        }
    }

    private void onAttachmentClick(VideoItem attachment, Comment feedItem, View itemView) {
        PostActionListener mListener = this.listener;
        if (mListener != null) {
            mListener.onAttachmentClicked(attachment, feedItem);
        }
    }

    /**
     * Does nothing when a page finishes for an item this holder no longer shows. The end callback
     * checks again because the holder can be rebound during the fade; loading and snapshot views
     * are hidden only when the fade ends, so they cover the container until then.
     */
    private void showWebView(Comment item) {
        if (item.equals(currentItem)) {
            attachWebView(item);
            Animation loadAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
            loadAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    if (item.equals(getCurrentItem(PostViewHolder.this))) {
                        getLoadingView(PostViewHolder.this).setVisibility(View.GONE);
                        getSnapshotView(PostViewHolder.this).setVisibility(View.GONE);
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            // bind left the container INVISIBLE, so it is shown just before the fade starts.
            webContainer.setVisibility(View.VISIBLE);
            webContainer.startAnimation(loadAnimation);
        }
    }

    /**
     * Precondition: currentItem is non-null. It acts only on items whose page has finished,
     * reattaching the live WebView and showing the cached snapshot when one exists in memory.
     */
    private void restoreSnapshot() {
        if (currentItem.expanded) {
            attachWebView(currentItem);
            webContainer.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            WebView webView = currentItem.webView;
            if (webView != null) {
                webView.onPause();
                currentItem.webView.onResume();
            }
            // Must build the same key as saveSnapshot or the cached bitmap is never found.
            String key = "Feed.Post:" + currentItem.id;
            Bitmap mem = ImageLoader.getInstance().getFromMemory(key);
            if (mem != null) {
                snapshotView.setImageBitmap(mem);
                snapshotView.setVisibility(View.VISIBLE);
                snapshotView.requestLayout();
            }
        }
    }

    /**
     * Available width is screen width minus twice the comment margin, e.g. 1080 px with a 16 px
     * margin gives 1048 px; each photo's height is derived from that width.
     */
    private void bindPhotos(Comment item) {
        Context context = itemView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        int margins = (int) (context.getResources().getDimension(R.dimen.feed_comment_margin) * 2.0F);
        int screenWidth = AppUtils.getScreenWidth(context) - margins;
        // Cleared first so rows from the previously bound item never remain; a null or empty album
        // then hides the container.
        photoContainer.removeAllViews();

        final PhotoAlbum album = item.images;
        if (album == null || album.getItemCount() <= 0) {
            photoContainer.setVisibility(View.GONE);
        } else {
            photoContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < album.getItemCount(); i++) {
                GalleryImage galleryImage = album.getItem(i);
                if (galleryImage != null) {
                    final View photoItem = inflater.inflate(R.layout.activity_feed_post__photo, photoContainer, false);
                    final View photoItemBackground = photoItem.findViewById(R.id.photo_item___background);
                    final ImageView photoItemImage = photoItem.findViewById(R.id.photo_item___image);
                    final TextView photoItemText = photoItem.findViewById(R.id.photo_item___text);
                    final View photoItemClick = photoItem.findViewById(R.id.photo_item___click);
                    // With unknown size the placeholder height is 0.59 of the width, e.g. 0.59 x
                    // 1048 = 618 px; when the bitmap arrives it is replaced by the real ratio,
                    // e.g. 800 x 600 gives 0.75 x 1048 = 786 px.
                    if (galleryImage.getWidth() <= 0 || galleryImage.getHeight() <= 0) {
                        // Unknown size: use a default ratio until the bitmap arrives
                        photoItemBackground.getLayoutParams().height = (int) (0.59F * screenWidth);
                        final int photoWidth = screenWidth;
                        ImageLoader
                                .createRequest(galleryImage.getUrl())
                                .withCallback(new ImageLoader.LoadCallback() {
                                    @Override
                                    public void onFailed(ImageView imageView) {
                                    }

                                    @Override
                                    public void onLoaded(Bitmap bitmap, ImageView imageView) {
                                        float photoRatio = bitmap.getHeight() / (float) bitmap.getWidth();
                                        photoItemBackground.getLayoutParams().height = (int) (photoWidth * photoRatio);
                                        photoItemBackground.requestLayout();
                                    }
                                })
                                .into(photoItemImage);
                    } else {
                        // Known size fixes the height before loading, e.g. 1200 x 900 gives 0.75 x
                        // 1048 = 786 px.
                        float photoRatio = galleryImage.getHeight() / (float) galleryImage.getWidth();
                        photoItemBackground.getLayoutParams().height = (int) (screenWidth * photoRatio);
                        ImageLoader
                                .createRequest(galleryImage.getUrl())
                                .into(photoItemImage);
                    }

                    if (!TextUtils.isEmpty(galleryImage.getCaption())) {
                        photoItemText.setVisibility(View.VISIBLE);
                        photoItemText.setText(galleryImage.getCaption());
                        photoItemClick.setContentDescription(galleryImage.getCaption());
                    } else {
                        // Without a caption the click target still gets a generic description for
                        // accessibility.
                        photoItemClick.setContentDescription(itemView.getResources().getString(R.string.photo_open));
                    }

                    // Copied into a final local so the click lambda captures this iteration's
                    // index.
                    final int photoIndex = i;
                    photoItemClick.setOnClickListener(v -> onPhotoClick(album, photoIndex, item, v));

                    photoContainer.addView(photoItem);
                }
            }

        }
    }

    /**
     * Uses the same available width as bindPhotos, but every thumbnail gets the fixed 0.59 ratio
     * because no video size is read.
     */
    private void bindAttachments(Comment item) {
        Context context = itemView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        int margins = (int) (context.getResources().getDimension(R.dimen.feed_comment_margin) * 2.0F);
        int screenWidth = AppUtils.getScreenWidth(context) - margins;

        // Cleared first so attachments of the previous item never remain; a null or empty list
        // hides the container.
        attachmentContainer.removeAllViews();

        final ArrayList<VideoItem> videoList = item.videos;
        if (videoList == null || videoList.isEmpty()) {
            attachmentContainer.setVisibility(View.GONE);
        } else {
            attachmentContainer.setVisibility(View.VISIBLE);
            for (int i = 0; i < item.videos.size(); i++) {
                final VideoItem video = videoList.get(i);

                final View attachItem = inflater.inflate(R.layout.activity_feed_post__attachment, attachmentContainer, false);
                final View attachItemBackground = attachItem.findViewById(R.id.photo_item___background);
                final ImageView attachItemImage = attachItem.findViewById(R.id.photo_item___image);
                final TextView attachItemText = attachItem.findViewById(R.id.photo_item___text);
                final View attachItemIcon = attachItem.findViewById(R.id.photo_item___paid);
                final View attachItemClick = attachItem.findViewById(R.id.photo_item___click);

                attachItemBackground.getLayoutParams().height = (int) (0.59F * screenWidth);

                ImageLoader
                        .createRequest(video.getImg())
                        .into(attachItemImage);

                // Visibility is only ever set to VISIBLE here; an empty text keeps the freshly
                // inflated layout's default.
                if (!TextUtils.isEmpty(video.getText())) {
                    attachItemText.setVisibility(View.VISIBLE);
                    attachItemText.setText(video.getText());
                }

                // The paid icon appears only for paid videos.
                final int iconVisibility = video.isPaid() ? View.VISIBLE : View.GONE;
                attachItemIcon.setVisibility(iconVisibility);
                attachItemClick.setOnClickListener(v -> onAttachmentClick(video, item, v));

                attachmentContainer.addView(attachItem);
            }
        }
    }

    /**
     * Takes the shared WebView out of this row and pauses it; resume puts it back.
     */
    public void pause() {
        Comment item = currentItem;
        if (item != null) {
            detachWebView(item);
        }
    }

    /**
     * attachWebView runs first, then restoreSnapshot may attach again; the second call adds
     * nothing because the view already has a parent.
     */
    public void resume() {
        Comment item = currentItem;
        if (item != null) {
            attachWebView(item);
            updateTime();
            restoreSnapshot();
        }
    }

    /**
     * Precondition: an item has been bound, since currentItem is read without a null check. Only a
     * rendered body (expanded) is captured.
     */
    public void saveSnapshot() {
        Comment item = currentItem;
        WebView webView = item.webView;
        if (webView != null && item.expanded) {
            Bitmap bmp = captureSnapshot(webView);
            if (bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
                // Dividing by density stores the bitmap at dp size, e.g. 1048 x 1500 px at density
                // 2.625 becomes 399 x 571; a tiny view that rounds to zero is not cached.
                float density = itemView.getResources().getDisplayMetrics().density;
                float scale = 1F / density;
                int snapshotWidth = (int) (scale * bmp.getWidth());
                int snapshotHeight = (int) (scale * bmp.getHeight());
                if (snapshotWidth > 0 && snapshotHeight > 0) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                            snapshotWidth,
                            snapshotHeight,
                            true);
                    String key = "Feed.Post:" + currentItem.id;
                    ImageLoader.getInstance().cacheInMemory(key, scaled);
                }
            }
        }
    }

    /**
     * Assumes MarginLayoutParams, which RecyclerView's item layout params extend; the new margins
     * apply at the next layout pass.
     */
    public void setHorizontalMargin(int margin) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        marginLayoutParams.leftMargin = margin;
        marginLayoutParams.rightMargin = margin;
    }

    /**
     * Only a different item (by equals) gets a full rebind; binding the same item again refreshes
     * only the time and snapshot. webRef is pointed at this holder so the web callbacks reach the
     * row that shows the item now.
     */
    public void bind(Comment item, Discussion discussion) {
        if (!item.equals(currentItem)) {
            currentItem = item;
            item.webRef = new WeakReference<>(this);

            bindAttachments(item);
            bindPhotos(item);

            // Without a matching filter the badge text and logo are cleared, so a recycled row
            // never shows the previous item's badge.
            Discussion.Filter filter = discussion.getFilterById(item.commentator);
            if (filter != null) {
                brandName.setVisibility(View.VISIBLE);
                brandCard.setVisibility(View.VISIBLE);
                brandName.setText(filter.getName());

                ImageLoader
                        .createRequest(filter.getIcon())
                        .into(brandLogo);
            } else {
                brandName.setVisibility(View.GONE);
                brandCard.setVisibility(View.GONE);
                brandName.setText(null);
                brandLogo.setImageBitmap(null);
            }

            if (item.hasImportantFlag()) {
                featuredIcon.setVisibility(View.VISIBLE);
            } else {
                featuredIcon.setVisibility(View.GONE);
            }

            if (item.hasCzFlag()) {
                sponsoredIcon.setVisibility(View.VISIBLE);
            } else {
                sponsoredIcon.setVisibility(View.GONE);
            }

            Context context = itemView.getContext();
            // Cancels a fade still running from the previous item; INVISIBLE keeps the container's
            // layout space while the body loads.
            webContainer.clearAnimation();
            webContainer.setVisibility(View.INVISIBLE);
            snapshotView.setImageBitmap(null);
            snapshotView.setVisibility(View.GONE);

            // A WebView is created and loaded once per Comment; an item that already has one
            // reuses it and keeps its expanded state.
            if (item.webView == null) {
                WebView webView = createWebView(context);
                if (webView != null) {
                    webView.loadDataWithBaseURL(
                            "https://www.portal.example/", Discussion.buildCommentHtml(item, context), "text/html", "utf-8", null);
                    webView.setTag(item);
                }
                item.webView = webView;
                item.expanded = false;
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        // Runs on every bind, including a repeat bind of the same item.
        updateTime();
        restoreSnapshot();
    }

    /**
     * Static accessors used by the fade listener in showWebView and by the nested web client.
     */
    static View getLoadingView(PostViewHolder viewHolder) {
        return viewHolder.loadingView;
    }

    static Comment getCurrentItem(PostViewHolder viewHolder) {
        return viewHolder.currentItem;
    }

    static ImageView getSnapshotView(PostViewHolder viewHolder) {
        return viewHolder.snapshotView;
    }

    static void handleLoaded(PostViewHolder viewHolder, Comment item) {
        viewHolder.notifyReady(item);
    }

    static void handleUrlClick(PostViewHolder viewHolder, String url, Comment item) {
        viewHolder.dispatchUrlClick(url, item);
    }

    /**
     * Shows the body first, then passes this holder to the listener.
     */
    private void notifyReady(Comment item) {
        showWebView(item);
        if (listener != null) {
            listener.onItemReady(item, this);
        }
    }

    /**
     * Without a listener a tapped link opens in a Custom Tab.
     */
    private void dispatchUrlClick(String url, Comment item) {
        if (listener != null) {
            listener.onUrlClicked(url, item);
        } else {
            UiHelper.openUrlInCustomTab(url, itemView.getContext());
        }
    }

    private static boolean consumeLongClick(View view) {
        return true;
    }

    /**
     * Callbacks for a finished body load and for taps on links, photos and attachments, each with
     * the Comment they belong to.
     */
    public interface PostActionListener {
        void onItemReady(Comment item, PostViewHolder ui);

        void onUrlClicked(String url, Comment item);

        void onPhotoClicked(PhotoAlbum album, int index, Comment item);

        void onAttachmentClicked(VideoItem item, Comment post);
    }

}
