/*
 * Shows one gallery page: a zoomable PhotoView with a caption bar. setup must be called first. It
 * looks up the child views, records the caption's base padding, and installs double-tap zoom,
 * single-tap and swipe-down handling that report to a GalleryPageListener. showImage sets the
 * caption and starts an ImageLoadTask. On completion, the task hides the progress bar and either
 * shows the bitmap or shows the placeholder and reports onImageMissing. reset cancels a pending
 * load and clears the image, and setBarsVisible slides the caption in or out.
 */
package cz.dornetix.auto.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.discussion.GalleryImage;

import com.github.chrisbanes.photoview.PhotoView;

import cz.dornetix.auto.R;

import app.fetch.AppUtils;
import app.fetch.BackgroundTask;
import app.fetch.ImageLoader;

import java.lang.ref.WeakReference;

public class GalleryPage extends RelativeLayout {
    /**
     * The load in progress, if any. showBitmap and reset clear it.
     */
    private ImageLoadTask loadTask;

    private GalleryPageListener listener;

    private PhotoView photoView;
    private TextView titleView;
    private ProgressBar progressBar;
    private View placeholderView;

    /**
     * The caption's own layout padding, captured once in setup. applyPadding adds insets to these
     * base values, so calling it repeatedly does not make the padding grow.
     */
    private int paddingTop = 0;
    private int paddingLeft = 0;

    public GalleryPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface GalleryPageListener {
        void onSingleTap();

        void onSwipeDown();

        void onImageMissing(GalleryPage galleryPage, GalleryImage galleryImage);
    }

    /**
     * Holds the page and context weakly, so a pending load does not keep them alive. cached
     * records whether the image was already in ImageLoader's cache, which decides whether the
     * image fades in.
     */
    private static class ImageLoadTask extends BackgroundTask {
        private final WeakReference pageRef;
        private final WeakReference contextRef;
        private final GalleryImage image;
        private boolean cached;

        ImageLoadTask(GalleryPage page, GalleryImage image, Context context) {
            pageRef = new WeakReference(page);
            contextRef = new WeakReference(context);
            this.image = image;
        }

        /**
         * Runs off the main thread and returns null once the page or context is gone. The cache is
         * checked before the fetch, so cached reflects the state before this load.
         */
        protected Bitmap loadBitmap(Void... voids) {
            GalleryPage page = (GalleryPage) pageRef.get();
            Context context = (Context) contextRef.get();
            if (page != null && context != null) {
                this.cached = ImageLoader.isCached(this.image.getUrl());
                return ImageLoader.getBitmap(this.image.getUrl());
            } else {
                return null;
            }
        }

        /**
         * A null bitmap shows the placeholder and reports onImageMissing. A freshly fetched bitmap
         * fades in, while a cached one appears at once.
         */
        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            GalleryPage page = (GalleryPage) this.pageRef.get();
            if (page != null) {
                GalleryPage.getProgressBar(page).setVisibility(View.GONE);
                GalleryPage.getPhotoView(page).setImageBitmap(bitmap);
                if (bitmap != null) {
                    if (!this.cached) {
                        GalleryPage.getPhotoView(page).startAnimation(AnimationUtils.loadAnimation(page.getContext(), android.R.anim.fade_in));
                    }
                } else {
                    GalleryPage.getPlaceholderView(page).setVisibility(View.VISIBLE);
                    if (GalleryPage.getListener(page) != null) {
                        GalleryPage.getListener(page).onImageMissing(page, this.image);
                    }
                }

                GalleryPage.setLoadTask(page, null);
            }

        }

        protected Object doInBackground(Object[] o) {
            return loadBitmap((Void[]) o);
        }

        protected void onPostExecute(Object object) {
            showBitmap((Bitmap) object);
        }
    }

    /**
     * These static accessors let the nested task read and write the page's private fields.
     */
    static View getPlaceholderView(GalleryPage galleryPage) {
        return galleryPage.placeholderView;
    }

    static GalleryPageListener getListener(GalleryPage galleryPage) {
        return galleryPage.listener;
    }

    static TextView getTitleView(GalleryPage galleryPage) {
        return galleryPage.titleView;
    }

    static PhotoView getPhotoView(GalleryPage galleryPage) {
        return galleryPage.photoView;
    }

    static ProgressBar getProgressBar(GalleryPage galleryPage) {
        return galleryPage.progressBar;
    }

    static void setLoadTask(GalleryPage galleryPage, ImageLoadTask imageLoadTask) {
        galleryPage.loadTask = imageLoadTask;
    }

    /**
     * Reports a swipe-down only when the image is not zoomed, the gesture starts in the top half
     * of the screen, moves down, and is mostly vertical (dy > 1.5·|dx|). For example, dx 40 and dy
     * 100 qualifies because 100 > 60, but dx 80 and dy 100 does not because 100 < 120.
     */
    private boolean onFling(GalleryPageListener listener, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (photoView.getScale() == 1.0F) {
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            if (e1.getY() < (float) (AppUtils.getScreenHeight(getContext()) / 2) && dy > 0.0F && Math.abs(dy) > 1.5F * Math.abs(dx) && listener != null) {
                listener.onSwipeDown();
            }
        }
        return false;
    }

    /**
     * margins must hold at least four values, used as left, top, right and bottom insets. The
     * caption view and its padding are read before applyPadding, which needs them.
     */
    public void setup(final GalleryPageListener listener, int[] margins) {
        this.listener = listener;
        this.titleView = findViewById(R.id.galleryTitle);
        this.progressBar = findViewById(R.id.progressBar);
        this.placeholderView = findViewById(R.id.emptyView);
        this.paddingLeft = titleView.getPaddingLeft();
        this.paddingTop = titleView.getPaddingTop();
        applyPadding(margins[0], margins[1], margins[2], margins[3]);

        this.photoView = findViewById(R.id.imageView);
        // Zoom levels are minimum 1, medium 4 and maximum 5. A double tap toggles between 1 and 4,
        // centered on the tap point.
        this.photoView.setScaleLevels(1.0F, 4.0F, 5.0F);
        this.photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            public boolean onDoubleTap(MotionEvent event) {
                if (GalleryPage.this.photoView.getScale() > 1.0F) {
                    GalleryPage.this.photoView.setScale(1.0F, event.getX(), event.getY(), true);
                } else {
                    GalleryPage.this.photoView.setScale(4.0F, event.getX(), event.getY(), true);
                }

                return true;
            }

            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }

            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (listener != null) {
                    listener.onSingleTap();
                }
                return true;
            }
        });
        this.photoView.setOnSingleFlingListener((e1, e2, velocityX, velocityY) -> {
            return onFling(listener, e1, e2, velocityX, velocityY);
        });
    }

    /**
     * The larger of the left and right insets is used on both sides so the caption stays centered,
     * and the bottom inset adds to the base top padding. For example, insets 0 and 48 with a base
     * left of 16 give 64 on each side.
     */
    public void applyPadding(int paddingStart, int paddingTop, int paddingRight, int paddingBottom) {
        int safePadding = Math.max(paddingStart, paddingRight) + paddingLeft;
        titleView.setPadding(safePadding, this.paddingTop, safePadding, this.paddingTop + paddingBottom);
    }

    public void reset() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        photoView.setImageBitmap(null);
    }

    /**
     * The caption shows only when it is non-empty and visible is true. INVISIBLE keeps its space
     * in the layout. The task gets the application context.
     */
    public void showImage(GalleryImage image, boolean visible) {
        titleView.setText(image.getCaption());
        titleView.setVisibility(!TextUtils.isEmpty(image.getCaption()) && visible ? View.VISIBLE : View.INVISIBLE);
        loadTask = new ImageLoadTask(this, image, getContext().getApplicationContext());
        loadTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
    }

    /**
     * Does nothing when the caption is empty. The caption is measured at exactly the screen width
     * to get its height before layout. That height is the slide distance: showing slides up from
     * height to 0, hiding slides down from 0 to height.
     */
    public void setBarsVisible(final boolean visible) {
        if (this.titleView.getText() != null && this.titleView.getText().length() > 0) {
            this.titleView.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.getScreenWidth(this.getContext()), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            int height = this.titleView.getMeasuredHeight();
            float startValue = visible ? (float) height : 0.0F;
            float endValue = visible ? 0.0F : (float) height;
            Animation animation = new TranslateAnimation(0.0F, 0.0F, startValue, endValue);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setDuration(250L);
            // Because the end position is not kept, the final state comes from the visibility set
            // in onAnimationEnd.
            animation.setFillAfter(false);
            this.titleView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // The caption must be visible during the slide in both directions, including
                    // while it hides.
                    GalleryPage.this.titleView.setVisibility(View.VISIBLE);
                }

                public void onAnimationEnd(Animation animation) {
                    GalleryPage.this.titleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                }

                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

    }
}
